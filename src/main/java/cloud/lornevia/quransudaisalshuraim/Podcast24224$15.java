package cloud.lornevia.quransudaisalshuraim;

/**
 * Listener for a remote track-info lookup; stream info goes to the activity, and error codes -1
 * and -3 keep the returned HTML.
 */
final class Podcast24224$15 implements RemoteTrackInfoTask.PlaybackErrorListener {
    final Podcast24224 podcast;
    final AudioItem item;

    Podcast24224$15(Podcast24224 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; every other code is ignored and leaves lastBadHtml
        // unchanged.
        switch(code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
            default:
        }
    }
}
