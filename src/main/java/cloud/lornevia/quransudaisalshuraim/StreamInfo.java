package cloud.lornevia.quransudaisalshuraim;

/**
 * What a lookup found about an item: online flag, listener counts, bitrate in kbit/s and a
 * description (the stream's current song, or a file's own title).
 */
final class StreamInfo {
    /**
     * Shared by every empty() call, so no caller may write to its fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int online;

    int currentListeners;

    int uniqueListeners;

    int peakListeners;

    int maxListeners;

    int bitrate;

    String description = "";

    /**
     * The one shared "no stream data" instance; Podcast24224.setTrackInfo compares it by
     * reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
