/*
 * Drives the list and episode screens through Robolectric and checks how the AudioService responds
 * to play, pause, resume, stop, seek-bar drags, rewind, repeat modes at the end of the last track,
 * a failing data source and the list's long-press menu. Each test starts from Device.setUp and
 * then waits with Device.runUntil, which advances the main looper in 20 ms steps against the real
 * clock for up to twenty seconds. Because of that, position checks are lower bounds or ranges, not
 * exact values.
 */
package cloud.lornevia.quransudaisalshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import cloud.lornevia.quransudaisalshuraim.host.Device;
import cloud.lornevia.quransudaisalshuraim.host.ServiceHost;
import cloud.lornevia.quransudaisalshuraim.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough for all three rows
public class PlaybackTest {
    /**
     * The loopback address and port that PodcastServer.PORT serves on, so the expected URIs match
     * what getCurrentItem reports.
     */
    private static final String SERVER = "http://localhost:8724/";

    private Podcast24224 list;

    @Before
    public void setUp() {
        // Runs before the activity is built, because it clears the static state the app's classes
        // keep from earlier tests.
        Device.setUp();
        list = Robolectric.buildActivity(Podcast24224.class).setup().get();
        // Also waits for ServiceHost to hold the AudioService, since the context-menu test calls
        // methods on it without playing first and would fail on null.
        assertTrue(Device.runUntil(() -> Start.rows(list.getWindow().getDecorView()).size() == 3
                && ServiceHost.get(AudioService.class) != null));
    }

    /**
     * Row 1 is the second episode, so trackIndex is 1 and the URI ends in episode2.wav. The last
     * wait shows that the position really advances, not only that the playing flag is set.
     */
    @Test
    public void playOnEpisodeScreenStartsThatEpisodeAndShowsPause() {
        Podcast24224_Episode episode = openEpisode(1);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();

        AudioService service = ServiceHost.get(AudioService.class);
        assertTrue(Device.runUntil(() -> service.isPlaying() && pause.getVisibility() == View.VISIBLE));
        assertEquals(1, service.trackIndex);
        assertEquals(SERVER + "episode2.wav", service.getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() > 300));
    }

    /**
     * Pausing must freeze the position while a second passes, and the status line goes streaming,
     * paused, streaming. After stop the service has no loaded track, which it reports as position
     * -1, and the bar is back at 0.
     */
    @Test
    public void pauseHoldsThePositionPlayResumesAndStopUnloadsTheTrack() {
        Podcast24224_Episode episode = openEpisode(1);
        TextView status = episode.findViewById(R.id.status_text);
        AudioService service = play(episode);
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() > 500));
        assertEquals(episode.getString(R.string.cache_state_streaming), status.getText().toString());

        episode.findViewById(R.id.pause).performClick();
        assertTrue(Device.runUntil(service::isPaused));
        int pausedAt = service.getCurrentPosition();
        letTimePass(1000);
        assertEquals(pausedAt, service.getCurrentPosition());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(episode.getString(R.string.cache_state_paused), status.getText().toString());

        play(episode);
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() > pausedAt + 300));
        assertEquals(episode.getString(R.string.cache_state_streaming), status.getText().toString());

        // Stop lives in the toolbar's options menu, so its item is passed straight to
        // onOptionsItemSelected instead of being clicked.
        episode.onOptionsItemSelected(optionsItem(episode, R.id.stop));
        assertTrue(Device.runUntil(service::isStopped));
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        // Polled, because the status may clear only after isStopped is already true.
        assertTrue(Device.runUntil(() -> status.getText().length() == 0));
    }

    /**
     * A drag before Play sets the start point, so the first position is already at least 3000 ms.
     * A drag during playback moves the player into the 1000 to 2000 ms window, and rewind resets
     * the bar to 0 without stopping playback.
     */
    @Test
    public void seekBarDragSetsWherePlayStartsAndMovesThePlayerAndRewindGoesBackToTheStart() {
        Podcast24224_Episode episode = openEpisode(1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 3000);
        AudioService service = play(episode);
        assertTrue(service.getCurrentPosition() >= 3000);

        drag(bar, 1000);
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() >= 1000
                && service.getCurrentPosition() < 2000));

        episode.onOptionsItemSelected(optionsItem(episode, R.id.rewind));
        assertEquals(0, bar.getProgress());
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() < 500));
        assertTrue(service.isPlaying());
    }

    /**
     * Under repeat off, row 2, the last track, plays to its end and stops with trackIndex still 2.
     * Under repeat all, the same episode starts again at index 2 and then wraps to index 0,
     * episode1.wav. The repeat mode is set from the list's menu while the episode screen is open.
     */
    @Test
    public void endOfTheLastTrackStopsUnderOffAndWrapsUnderAllTracks() {
        list.onOptionsItemSelected(optionsItem(list, R.id.repeat_mode_off));
        Podcast24224_Episode episode = openEpisode(2);
        AudioService service = play(episode);
        assertTrue(Device.runUntil(service::isStopped));
        assertEquals(2, service.trackIndex);

        list.onOptionsItemSelected(optionsItem(list, R.id.repeat_mode_all));
        play(episode);
        assertEquals(2, service.trackIndex);
        assertTrue(Device.runUntil(() -> service.trackIndex == 0 && service.isPlaying()));
        assertEquals(SERVER + "episode1.wav", service.getCurrentItem().uri);
    }

    /**
     * addException makes setDataSource throw for episode2's URI, so Play on row 1 must end in an
     * ERROR broadcast with a non-empty message, the error status text and a stopped service. The
     * receiver is registered before the click so that the broadcast cannot come first.
     */
    @Test
    public void failingDataSourceEndsInErrorShownOnTheEpisodeScreen() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SERVER + "episode2.wav"), new IOException("no"));
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        errors.add(intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE"));
                    }
                }, filter);
        Podcast24224_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();

        TextView status = episode.findViewById(R.id.status_text);
        assertTrue(Device.runUntil(() -> !errors.isEmpty()));
        assertTrue(errors.get(0) != null && !errors.get(0).isEmpty());
        assertTrue(Device.runUntil(() -> episode.getString(R.string.cache_state_error).contentEquals(status.getText())));
        assertTrue(ServiceHost.get(AudioService.class).isStopped());
    }

    /**
     * Uses row 0's long-press items with no episode screen open: stream loads episode1.wav, pause
     * holds it, rewind returns to 0 while paused, and stop ends playback.
     */
    @Test
    public void listContextMenuPlaysPausesRewindsAndStops() {
        AudioService service = ServiceHost.get(AudioService.class);
        list.onContextItemSelected(contextItem(0, R.string.audio_context_menu_stream));
        assertTrue(Device.runUntil(() -> service.isPlaying() && service.getCurrentPosition() > 500));
        assertEquals(SERVER + "episode1.wav", service.getCurrentItem().uri);

        list.onContextItemSelected(contextItem(0, R.string.audio_context_menu_pause));
        assertTrue(Device.runUntil(service::isPaused));

        list.onContextItemSelected(contextItem(0, R.string.audio_context_menu_rewind));
        assertTrue(Device.runUntil(() -> service.getCurrentPosition() == 0));

        list.onContextItemSelected(contextItem(0, R.string.audio_context_menu_stop));
        assertTrue(Device.runUntil(service::isStopped));
    }

    /**
     * Robolectric records started activities but does not launch them, so the episode screen is
     * built from the intent the row click produced. The index counts the ListView's visible
     * children.
     */
    private Podcast24224_Episode openEpisode(int index) {
        ListView rows = list.findViewById(R.id.recycler);
        rows.getChildAt(index).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        Podcast24224_Episode episode = Robolectric.buildActivity(Podcast24224_Episode.class, started)
                .setup().get();
        // The bar's drag listener is set once the screen has its AudioService.
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertTrue(Device.runUntil(() -> shadowOf(bar).getOnSeekBarChangeListener() != null));
        return episode;
    }

    /**
     * Tests call this again to resume or replay. ServiceHost keeps one AudioService per class, so
     * the returned instance is the same each time.
     */
    private static AudioService play(Podcast24224_Episode episode) {
        episode.findViewById(R.id.play).performClick();
        AudioService service = ServiceHost.get(AudioService.class);
        assertTrue(Device.runUntil(service::isPlaying));
        return service;
    }

    /** As a user's drag of the bar reaches its listener. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // setProgress on its own reports fromUser as false, so the listener is also called
        // directly with true, between the start and stop of tracking, as a touch would do.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Looper time moves only as runUntil idles the looper, so this spends about ms of both looper
     * and real time. The result is ignored because short waits stay well under the twenty-second
     * limit.
     */
    private static void letTimePass(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        Device.runUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /** The item of the activity's options menu, which its toolbar holds. */
    private static MenuItem optionsItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /** The item of the context menu that a long press on the row opens. */
    private MenuItem contextItem(int row, int titleId) {
        ListView rows = list.findViewById(R.id.recycler);
        // Builds the menu a long press would show by calling createContextMenu on the row with a
        // new ContextMenuBuilder. Items are then matched by title, because the test knows their
        // string ids, not their item ids.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows.getChildAt(row).createContextMenu(menu);
        String title = list.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context item " + title);
    }
}
