package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the download cache: its state, whether its file is downloaded, the file's name
 * (relative to the cache directory) and the playback position in ms.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so entries serialized earlier still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A labelId of 0 marks a state that shows no status text.
     */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(0),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(0),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status text shown for this state; empty for the states that show none.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Starts empty rather than null.
     */
    public String fileName = "";
    public int progress;

    /**
     * A new item on every call: state NONE, not downloaded, empty file name, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
