/*
 * Runnable that closes the track-info waiting dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
    final Podcast24224 podcast;

    ShowTrackInfoFailure(Podcast24224 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24224.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
