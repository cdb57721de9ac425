package cloud.lornevia.quransudaisalshuraim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the info of one item in the background and hands the result to the callback on the
 * main thread. A cancelled task does not call back.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    interface Callback {
        void onResult(StreamInfo streamInfo);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Gives the retriever the source to read; used by readMetadata.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params source) {
        // Subclasses must override this. This version throws a RuntimeException, which
        // readMetadata turns into StreamInfo.empty().
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the title and bitrate a file carries. A file is always "online"; a source that cannot
     * be read gives {@link StreamInfo#empty()}.
     */
    StreamInfo readMetadata(Params source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            StreamInfo info = new StreamInfo();
            // Set before any tag is read, so every successful read reports the source as online.
            info.online = 1;
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.description = title != null ? title : "";
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever gives bits per second, so 128000 becomes 128. Text that is not a
            // number throws and is caught below, like an unreadable source.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                // Runs on success and on failure alike; release is declared to throw IOException.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // AsyncTask skips onPostExecute once the task is cancelled, so the callback never sees a
        // cancelled lookup.
        callback.onResult(streamInfo);
    }
}
