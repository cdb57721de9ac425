package cloud.lornevia.quransudaisalshuraim;

/**
 * Receives the tags found for a track; info is null when none could be read.
 */
interface TrackInfoCallback {
    /**
     * Implementations must accept a null info, as well as a filled one.
     */
    void onTrackInfo(TrackInfo info);
}
