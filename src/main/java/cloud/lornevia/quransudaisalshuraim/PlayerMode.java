package cloud.lornevia.quransudaisalshuraim;

/**
 * How an episode is played by default: streamed from its URL, or downloaded first. The
 * preference DEFAULT_PLAY_MODE stores these names.
 */
public enum PlayerMode {
    /**
     * These names are stored in preferences; renaming a value stops the stored name from being
     * read back as it.
     */
    STREAM,
    DOWNLOAD
}
