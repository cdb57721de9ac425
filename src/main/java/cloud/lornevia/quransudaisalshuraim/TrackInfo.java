package cloud.lornevia.quransudaisalshuraim;

/**
 * Tags of a track shown in the info dialog.
 */
final class TrackInfo {
    /**
     * Fields are copied into the dialog unchanged, so a null here stays null there.
     */
    String artist;

    String album;

    String year;
}
