package cloud.lornevia.quransudaisalshuraim;

/**
 * Shows the info dialog with only the item's own title and description, leaving every looked-up
 * field empty.
 */
final class Podcast24224$17 implements Runnable {
    final Podcast24224 podcast;
    final AudioItem item;

    Podcast24224$17(Podcast24224 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        // Unlike the callback version, the UI is updated before the fields are filled, so that
        // update sees the reset values.
        this.podcast.updateTrackInfoUi();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
    this.podcast.refreshTrackInfoView();
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
    }
}
