/*
 * Runnable that swaps the waiting dialog for the track-info dialog for one item, taking title and
 * description from the item and leaving artist, album, year and shoutcast empty before refreshing
 * the view and showing it.
 */
package cloud.lornevia.quransudaisalshuraim;

final class ShowItemTrackInfo implements Runnable {
    final Podcast24224 podcast;
    final AudioItem item;

    ShowItemTrackInfo(Podcast24224 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24224.DIALOG_GETTING_TRACK_INFO);
        this.podcast.resetTrackInfo();
        this.podcast.updateTrackInfoUi();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(Podcast24224.DIALOG_TRACK_INFO);
    }
}
