package cloud.lornevia.quransudaisalshuraim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the info of a playlist item that is not an asset: a remote episode over HTTP, or a file
 * by its path.
 */
class PlaylistAssetTask extends TrackInfoTask<String> {

    PlaylistAssetTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // A uri starting with http, which includes https, goes through the overload that takes
        // headers and reads over the network. Any other uri is opened as a file path.
        if (uri.startsWith("http")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        return readMetadata(uris[0]);
    }
}
