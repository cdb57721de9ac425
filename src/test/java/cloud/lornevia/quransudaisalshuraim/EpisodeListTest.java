/*
 * Checks the episode list screen from launch to playback: loading the feed and saving it as a JSON
 * playlist, reusing or fetching again the saved list, refreshing, the playlist manager's errors
 * and cancels, opening an episode, and the play, next and stop buttons. Tests launch Podcast24224
 * through launchList, which waits until three rows show, and read the rows with Start.rows. The
 * listen helper catches playlist manager broadcasts and records each one's STATUS extra.
 * Playlist's repeat rules and DateParser are tested directly, with no screen.
 */
package cloud.lornevia.quransudaisalshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import cloud.lornevia.quransudaisalshuraim.host.Device;
import cloud.lornevia.quransudaisalshuraim.host.PodcastServer;
import cloud.lornevia.quransudaisalshuraim.host.ServiceHost;
import cloud.lornevia.quransudaisalshuraim.host.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The episode list: the list screen loads, expands and saves the podcast's
 * episodes, refreshes them, opens an episode and drives playback. The screen is tall enough for
 * the list to show all three rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EpisodeListTest {
    /**
     * Playlist file that the list screen writes on first launch and reads on later ones.
     */
    private static final String SAVED = "Podcast24224_playlist.json";

    /**
     * Titles in feed order; each row starts with its title followed by " | ".
     */
    private static final List<String> TITLES =
            Arrays.asList("Surah Al-Fatiha", "Surah Al-Ikhlas", "Surah An-Nas");

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void firstLaunchShowsFeedAndSavesIt_laterLaunchShowsSavedListWithoutFeed() {
        ActivityController<Podcast24224> first = launchList();
        List<String> rows = rows(first.get());
        for (int i = 0; i < TITLES.size(); i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith(TITLES.get(i) + " | "));
        }
        // The save comes after the rows show, so the test waits for the file.
        assertTrue(Device.runUntil(() -> app.getFileStreamPath(SAVED).exists()));
        first.pause().stop().destroy();

        // With the server stopped, the second launch can only show the saved list, and it must
        // match row for row.
        PodcastServer.stop();
        assertEquals(rows, rows(launchList().get()));
    }

    @Test
    public void stoppingTheListCancelsEveryCacheRefreshItStarted() {
        List<Runnable> refreshes = new ArrayList<>();
        // The executor only collects each AsyncTask runnable, so no refresh ever runs; each stays
        // pending until it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
        ActivityController<Podcast24224> list = launchList();
        // Back at the front with its episodes, the list refreshes as each service connects.
        list.pause().stop().restart().start().resume();
        // More than two refreshes must have started before the stop.
        assertTrue(Device.runUntil(() -> refreshes.size() > 2));
        list.pause().stop();

        for (Runnable refresh : refreshes) {
            // Each collected runnable is a Future; stopping the list must have cancelled every
            // one.
            assertTrue(((Future<?>) refresh).isCancelled());
        }
    }

    @Test
    public void savedListOlderThanADayIsExpandedAgain() throws Exception {
        Playlist old = new Playlist.PlaylistBuilder(app).build();
        AudioItem item = new AudioItem();
        item.title = "Old episode";
        item.uri = "http://localhost:8724/old.wav";
        old.items.add(item);
        new Playlist.PlaylistLoader(old).save(app, SAVED);
        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath(SAVED).toPath()),
                StandardCharsets.UTF_8));
        // 25 hours before now is more than a day old, so the launch fetches the feed again and row
        // 0 shows the feed's first title, not "Old episode".
        json.put("timestamp", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
        try (FileOutputStream out = app.openFileOutput(SAVED, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        List<String> rows = rows(launchList().get());
        assertTrue(rows.get(0), rows.get(0).startsWith(TITLES.get(0) + " | "));
    }

    @Test
    public void unreachableFeedEndsInErrorAndStopsTheSpinner() {
        PodcastServer.stop();
        List<String> errors = listen("broadcast.ERROR");
        Podcast24224 list = Robolectric.buildActivity(Podcast24224.class).setup().get();
        assertTrue(Device.runUntil(() -> !errors.isEmpty()));
        // The first error carries the ERROR_EXPANDING status.
        assertEquals(ExpansionStatus.ERROR_EXPANDING.name(), errors.get(0));
        assertTrue(Device.runUntil(() -> refreshItem(list) != null));
        // The refresh item has an action view while it refreshes, as refreshFetchesTheFeedAgain
        // shows; null means the spinner is gone.
        assertNull(refreshItem(list).getActionView());
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelAlone() {
        List<String> errors = listen("broadcast.ERROR");
        Podcast24224_PlaylistManager manager =
                Robolectric.buildService(Podcast24224_PlaylistManager.class).create().get();
        String action = Podcast24224_PlaylistManager.getActionPrefix() + "action.";
        // CANCEL goes through onStartCommand before EXPAND is passed to onHandleIntent directly on
        // this thread.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
        Podcast24224_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());

        manager.onHandleIntent(new Intent(action + "EXPAND"));
        // Delivers the broadcasts posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel is reported; the expand adds no status of its own.
        assertEquals(List.of(ExpansionStatus.CANCELLED_EXPANDING.name()), errors);
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast24224 list = launchList().get();
        // Registered after the launch, so only the refresh's expansion is counted.
        List<String> expanded = listen("broadcast.PLAYLIST_EXPANDED");
        MenuItem refresh = refreshItem(list);
        assertTrue(list.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        // Exactly one PLAYLIST_EXPANDED, and the spinner removed.
        assertTrue(Device.runUntil(() -> expanded.size() == 1 && refresh.getActionView() == null));
        assertEquals(TITLES.size(), rows(list).size());
    }

    @Test
    public void tappingARowOpensThatEpisode_upArrowReturnsToTheList() {
        Podcast24224 list = launchList().get();
        // Row 1 is the second episode, so the track text reads "2 of 3".
        listView(list).getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast24224_Episode episode =
                Robolectric.buildActivity(Podcast24224_Episode.class, intent).setup().get();

        assertEquals("Surah Al-Ikhlas", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The publish time the second episode must show, formatted relative to now in minutes with
        // abbreviated month and units.
        long published = ZonedDateTime.parse("2026-12-08T08:00:00Z").toInstant().toEpochMilli();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
                .toString(), text(episode, R.id.date_text));
        assertEquals("Sincerity, recited by Sheikh Shuraim.", text(episode, R.id.description_text));

        // upButton returns the toolbar's first ImageButton child.
        upButton(episode).performClick();
        assertEquals(Podcast24224.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // Up starts the list screen and finishes the episode screen.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playNextAndStopButtonsDriveTheAudioService() {
        Podcast24224 list = launchList().get();
        assertTrue(Device.runUntil(() -> ServiceHost.get(AudioService.class) != null));
        AudioService audio = ServiceHost.get(AudioService.class);

        list.findViewById(R.id.play).performClick();
        assertTrue(Device.runUntil(() -> audio.isPlaying() && audio.trackIndex == 0));
        list.findViewById(R.id.next).performClick();
        assertTrue(Device.runUntil(() -> audio.isPlaying() && audio.trackIndex == 1));
        // The playing row gains " | Streaming" at its end.
        assertTrue(Device.runUntil(() -> rows(list).get(1).endsWith(" | Streaming")));
        // Row 0, not playing now, still splits into three fields.
        assertEquals(3, rows(list).get(0).split(" \\| ").length);
        list.findViewById(R.id.stop).performClick();
        assertTrue(Device.runUntil(audio::isStopped));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistBuilder(app).build();
        // With no items, neither step moves.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.previous());
        for (String title : TITLES) {
            AudioItem item = new AudioItem();
            item.title = title;
            playlist.items.add(item);
        }

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // OFF: a finished last track stays put, a manual next wraps to 0, and previous from 0
        // wraps back to 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: a finished track keeps the same index.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS: a finished last track wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOthers() {
        long published = ZonedDateTime.parse("2026-12-08T08:00:00Z").toInstant().toEpochMilli();
        assertEquals(published, DateParser.parse("Tue, 08 Dec 2026 08:00:00 GMT").getTime());
        // 09:00 at +0100 is 08:00 UTC, the same instant as the GMT form, even with no weekday and
        // no leading zero on the day.
        assertEquals(published, DateParser.parse("8 Dec 2026 09:00:00 +0100").getTime());
        assertNull(DateParser.parse("next Tuesday"));
    }

    /** Launches the list screen and waits until it shows the episodes. */
    private ActivityController<Podcast24224> launchList() {
        ActivityController<Podcast24224> controller = Robolectric.buildActivity(Podcast24224.class).setup();
        // Waits until the list shows as many rows as TITLES holds.
        assertTrue(Device.runUntil(() -> rows(controller.get()).size() == TITLES.size()));
        return controller;
    }

    /** The STATUS extra (or the action) of each playlist manager broadcast with this action. */
    private List<String> listen(String action) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Podcast24224_PlaylistManager.getActionPrefix() + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(
                        "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.STATUS");
                // PLAYLIST_EXPANDED carries no STATUS, so it is recorded under its action name.
                received.add(status != null ? status : intent.getAction());
            }
        }, filter);
        return received;
    }

    private static List<String> rows(Podcast24224 list) {
        return Start.rows(listView(list));
    }

    private static ListView listView(Podcast24224 list) {
        return list.findViewById(R.id.recycler);
    }

    private static MenuItem refreshItem(Podcast24224 list) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    private static View upButton(Podcast24224_Episode episode) {
        ViewGroup toolbar = episode.findViewById(R.id.toolbar);
        // Returns the first ImageButton among the toolbar's children; with none the test fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no up arrow");
    }

    private static String text(Podcast24224_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }
}
