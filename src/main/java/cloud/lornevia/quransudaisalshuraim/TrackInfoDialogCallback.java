/*
 * Title and description always come from the item, while artist, album and year come from the
 * lookup result or become empty when it is null; the shoutcast field is always empty.
 */
package cloud.lornevia.quransudaisalshuraim;

/**
 * Fills the track-info fields from a lookup result, then swaps the waiting dialog for the info
 * dialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Podcast24224 podcast;
    final AudioItem item;

    TrackInfoDialogCallback(Podcast24224 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(Podcast24224.DIALOG_GETTING_TRACK_INFO);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        if (info == null) {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        } else {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.trackInfoShowing = true;
        // Unlike ShowItemTrackInfo, the UI update comes after the fields are filled and the view
        // refreshed.
        this.podcast.updateTrackInfoUi();
        this.podcast.showDialog(Podcast24224.DIALOG_TRACK_INFO);
    }
}
