/*
 * Tests the list screen's options menu against the running audio service: the three repeat mode
 * items, go to current track and stop. setUp launches the screen and waits until its adapter holds
 * three rows and the audio service has a playlist, then keeps that service in a field. Each repeat
 * item's effect is checked both on the service's playlist and in the stored preference. The track
 * changes come from the TRACK_CHANGED broadcasts.
 */
package cloud.lornevia.quransudaisalshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import cloud.lornevia.quransudaisalshuraim.host.Device;
import cloud.lornevia.quransudaisalshuraim.host.ServiceHost;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screen's options menu: the repeat mode items, go to current track and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {
    private ActivityController<Podcast24224> list;

    private AudioService service;

    @Before
    public void setUp() {
        Device.setUp();
        list = Robolectric.buildActivity(Podcast24224.class).setup();
        ListView rows = list.get().findViewById(R.id.recycler);
        // Waits for both rows and a service playlist; without them the menu items have nothing to
        // act on.
        assertTrue(Device.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3
                && ServiceHost.get(AudioService.class) != null
                && ServiceHost.get(AudioService.class).getPlaylist() != null));
        service = ServiceHost.get(AudioService.class);
    }

    @Test
    public void repeatItemsSetThePlayingListsModeAndStoreIt() {
        // Registered before Play, so both track starts are recorded.
        List<Integer> trackChanges = trackChanges();
        assertTrue(list.get().onOptionsItemSelected(item(R.id.repeat_mode_single)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // The chosen mode is also stored under REPEAT_MODE.
        assertEquals("ONE_TRACK", storedRepeatMode());

        // Under ONE_TRACK the first episode (3 s) starts again when it ends, instead of the next.
        list.get().findViewById(R.id.play).performClick();
        // Two changes, both index 0: the first start and the restart after the track ends.
        assertTrue(Device.runUntil(() -> trackChanges.size() == 2));
        assertEquals(List.of(0, 0), trackChanges);

        assertTrue(list.get().onOptionsItemSelected(item(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", storedRepeatMode());
        assertTrue(list.get().onOptionsItemSelected(item(R.id.repeat_mode_off)));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals("OFF", storedRepeatMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeAndStopEndsPlayback() {
        // Opening the overflow prepares the menu again, as on a device.
        Toolbar toolbar = list.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.showOverflowMenu());
        // A condition met at once, so pending work runs before the item is checked.
        Device.runUntil(() -> true);
        // With nothing playing the item is hidden.
        assertFalse(item(R.id.goto_current_track).isVisible());
        // Chosen from a menu prepared earlier, it only says so.
        assertTrue(list.get().onOptionsItemSelected(item(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // No screen was started.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        toolbar.hideOverflowMenu();

        // Streaming row 1 plays the second episode.
        list.get().onContextItemSelected(streamItemOfRow(1));
        assertTrue(Device.runUntil(service::isPlaying));
        assertTrue(toolbar.showOverflowMenu());
        // Once a track plays, the menu prepared again shows the item.
        assertTrue(Device.runUntil(() -> item(R.id.goto_current_track).isVisible()));

        assertTrue(list.get().onOptionsItemSelected(item(R.id.goto_current_track)));
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        // The started intent carries the playing index, 1.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        Podcast24224_Episode current =
                Robolectric.buildActivity(Podcast24224_Episode.class, started).setup().get();
        assertEquals("Surah Al-Ikhlas", ((TextView) current.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) current.findViewById(R.id.track_text)).getText().toString());

        assertTrue(list.get().onOptionsItemSelected(item(R.id.stop)));
        assertTrue(Device.runUntil(service::isStopped));
        // After stop the current position is -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    private MenuItem item(int id) {
        Toolbar toolbar = list.get().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    private MenuItem streamItemOfRow(int row) {
        ListView rows = list.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.get());
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title's text whatever its CharSequence type.
            if ("Stream".contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no Stream item");
    }

    private static String storedRepeatMode() {
        // Null when no mode has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "cloud.lornevia.quransudaisalshuraim.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }

    private static List<Integer> trackChanges() {
        List<Integer> changes = new ArrayList<>();
        IntentFilter filter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // -1 when a broadcast lacks the index extra.
                        changes.add(intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", -1));
                    }
                }, filter);
        return changes;
    }
}
