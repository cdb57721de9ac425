/*
 * Checks the preferences screen when it is opened from the list's options menu and from the
 * episode screen's menu. Its single row shows the default play mode, and a choice in its dialog
 * updates both that summary and the stored mode while the screen stays open. After Download is
 * chosen, an episode's Play fills the AudioCacheService instead of loading a track into
 * AudioService. A recreated screen must again show exactly one entry.
 */
package cloud.lornevia.quransudaisalshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;

import cloud.lornevia.quransudaisalshuraim.host.Device;
import cloud.lornevia.quransudaisalshuraim.host.ServiceHost;
import cloud.lornevia.quransudaisalshuraim.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The default play mode chosen in the preferences screen, opened from the list's options menu,
 * shows as the summary at once and makes the episode screen's Play download.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Row 0's enclosure on the local server, the exact key passed to isCached.
     */
    private static final String EPISODE1 = "http://localhost:8724/episode1.wav";

    /**
     * Kept as a controller, not as the activity, so the first test can pause, stop and later
     * restart the list around the preferences screen.
     */
    private ActivityController<Podcast24224> list;

    @Before
    public void setUp() {
        Device.setUp();
        list = Robolectric.buildActivity(Podcast24224.class).setup();
        ListView episodes = list.get().findViewById(R.id.recycler);
        // Waits until the adapter holds all three episodes, so the row clicks at positions 0 and 1
        // find views.
        assertTrue(Device.runUntil(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 3));
    }

    @Test
    public void choosingDownloadInPreferencesMakesTheEpisodeScreenDownload() {
        list.get().onOptionsItemSelected(optionsItem(list.get(), R.id.preferences));
        // The list only starts the preferences screen. It is paused and stopped by hand, as a
        // device does when another screen covers it.
        list.pause().stop();
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(
                PodcastPreferences.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        PodcastPreferences preferences = screen.get();
        assertTrue(Device.runUntil(() -> !rows(preferences).isEmpty()));
        Toolbar toolbar = preferences.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertEquals(List.of("Default play mode | Stream"), rows(preferences));
        // Stream is the mode read back before any choice has been made.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        ListView settings = preferences.findViewById(android.R.id.list);
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        // The choice dialog is a dialog, not an activity, so it is picked up from ShadowDialog
        // rather than from started intents.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertTrue(Device.runUntil(() -> choices.getChildCount() == 2));
        assertEquals(List.of("Stream", "Download"), List.of(shadowOf(dialog).getItems()));
        // Position 1 is Download, following the item order asserted just above.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));

        assertTrue(Device.runUntil(() -> rows(preferences).equals(List.of("Default play mode | Download"))));
        assertFalse(dialog.isShowing());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        // Clicking the toolbar's up arrow must finish the screen. The list then comes back through
        // restart, start and resume.
        upArrow(toolbar).performClick();
        assertTrue(preferences.isFinishing());
        screen.pause().stop().destroy();
        list.restart().start().resume();

        ListView episodes = list.get().findViewById(R.id.recycler);
        episodes.getChildAt(0).performClick();
        Podcast24224_Episode episode = Robolectric.buildActivity(Podcast24224_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        Device.runUntil(() -> ServiceHost.get(AudioCacheService.class) != null);
        episode.findViewById(R.id.play).performClick();

        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        assertTrue(Device.runUntil(() -> cache.isCached(EPISODE1)));
        // In Download mode, Play loads no track into AudioService.
        assertFalse(ServiceHost.get(AudioService.class).hasCurrentTrack());
    }

    @Test
    public void theEpisodeScreensMenuOpensPreferencesAndARecreatedScreenShowsOneEntry() {
        ListView episodes = list.get().findViewById(R.id.recycler);
        episodes.getChildAt(1).performClick();
        Podcast24224_Episode episode = Robolectric.buildActivity(Podcast24224_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // An always-true condition makes runUntil run a single 20 ms looper step, which lets
        // pending work finish before the menu is used.
        Device.runUntil(() -> true);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.preferences));
        Intent started = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        ActivityController<PodcastPreferences> screen =
                Robolectric.buildActivity(PodcastPreferences.class, started).setup();
        assertTrue(Device.runUntil(() -> rows(screen.get()).size() == 1));
        // recreate rebuilds the activity in place, and its list must refill to one entry without
        // repeating it.
        screen.recreate();
        assertTrue(Device.runUntil(() -> !rows(screen.get()).isEmpty()));
        assertEquals(List.of("Default play mode | Stream"), rows(screen.get()));
    }

    private static List<String> rows(Activity activity) {
        return Start.rows(activity.getWindow().getDecorView());
    }

    private static MenuItem optionsItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /**
     * Takes the toolbar's first ImageButton child as the up arrow.
     */
    private static View upArrow(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no up arrow");
    }
}
