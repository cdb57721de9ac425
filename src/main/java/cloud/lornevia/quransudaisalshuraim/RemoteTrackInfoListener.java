package cloud.lornevia.quransudaisalshuraim;

/**
 * Listener for a remote track-info lookup; stream info goes to the activity, and error codes -1
 * and -3 keep the stream uri whose status page failed.
 */
final class RemoteTrackInfoListener implements RemoteTrackInfoTask.StreamInfoListener {
    final Podcast24224 podcast;
    final AudioItem item;

    RemoteTrackInfoListener(Podcast24224 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // When this is set on a RemoteTrackInfoTask, it runs on the task's worker thread.
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri; every other code is ignored and leaves
        // lastFailedStreamUri unchanged.
        switch(code) {
            case -3:
            case -1:
                // A later -1 or -3 overwrites the stored uri, and a success never clears it.
                this.podcast.lastFailedStreamUri = uri;
            default:
        }
    }
}
