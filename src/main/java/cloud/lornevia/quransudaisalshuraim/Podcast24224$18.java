package cloud.lornevia.quransudaisalshuraim;

import android.widget.Toast;

/**
 * Closes the waiting dialog and tells the user the track info could not be fetched.
 */
final class Podcast24224$18 implements Runnable {
    final Podcast24224 podcast;

    Podcast24224$18(Podcast24224 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
