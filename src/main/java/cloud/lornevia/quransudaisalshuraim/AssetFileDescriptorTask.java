package cloud.lornevia.quransudaisalshuraim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the info of a bundled asset through its file descriptor, which it closes afterwards.
 */
class AssetFileDescriptorTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetFileDescriptorTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // Offset and length mark the asset's bytes inside the file the descriptor points at.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... fds) {
        try {
            // Only the first descriptor is read; it is closed in finally, even when reading
            // throws.
            return readMetadata(fds[0]);
        } finally {
            try {
                fds[0].close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
