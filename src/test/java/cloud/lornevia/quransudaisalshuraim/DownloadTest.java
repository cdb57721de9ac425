/*
 * Drives the download and cache code through the list and episode screens under Robolectric,
 * against the test podcast server from the host helpers. Most tests open an episode with
 * openEpisode, which also keeps the list screen's controller in list. They then click views and
 * wait with Device.runUntil until the cache service's state, the status text or a broadcast
 * changes. The received helper registers its receivers before the action, so only broadcasts sent
 * after that are counted. The last two tests use AudioCacheMap and FileDownloader directly, with
 * no screen.
 */
package cloud.lornevia.quransudaisalshuraim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.lornevia.quransudaisalshuraim.host.Device;
import cloud.lornevia.quransudaisalshuraim.host.PodcastServer;
import cloud.lornevia.quransudaisalshuraim.host.ServiceHost;

/**
 * With the default play mode "download", Play on the episode screen downloads the episode into
 * the cache and the next Play plays the file; Cancel download and Delete from the context menus;
 * the cache file keeps states and positions over a restart; a failed download ends in ERROR. Then the cache map's eviction and the downloader's refusal of a MIME type.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Base of every episode URI in these tests; the cache service is always queried with the full
     * URI, such as this prefix plus "episode1.wav".
     */
    private static final String SERVER = "http://localhost:8724/";
    /**
     * Cache file that the screens switch the cache service to; the restart test clears its static
     * map and reloads it, and the save test reads it back from the app's files directory.
     */
    private static final String CACHE_FILE = "Podcast24224_cache.dat";
    /**
     * Prefix of the extra names read from and put on the cache and downloader intents, as in EXTRA
     * + "ERROR_MESSAGE".
     */
    private static final String EXTRA = "cloud.lornevia.quransudaisalshuraim.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Controller of the list screen opened last by openEpisode; tests restart or destroy it and
     * read its rows.
     */
    private ActivityController<Podcast24224> list;

    @Before
    public void setUp() {
        Device.setUp();
        // As the preferences screen stores the choice "download, then play".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @Test
    public void playDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        // Index 0 is episode1.wav, as the uri below shows.
        Podcast24224_Episode episode = openEpisode(0).get();
        // The watcher is added before Play, so the "Downloading" text is recorded before
        // "Downloaded" replaces it.
        List<String> shown = statusTexts(episode);
        String uri = SERVER + "episode1.wav";

        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        assertTrue(Device.runUntil(() -> "Downloaded".equals(status(episode))));

        File file = new File(cache.getFilePath(uri));
        // The cached file lies directly in the cache service's directory, and its bytes must equal
        // the stub the server sends.
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(file.toPath()));
        // Both texts must be recorded, in this order; a missing "Downloading" gives indexOf -1 and
        // fails. The recorded list becomes the failure message.
        assertTrue(shown.toString(), shown.indexOf("Downloading") >= 0
                && shown.indexOf("Downloading") < shown.indexOf("Downloaded"));

        // The list screen, coming back to the front, checks the cache's files against its map.
        list.pause().stop().restart().resume();
        settle();
        // The same button now finds the episode cached and plays it instead of downloading it.
        episode.findViewById(R.id.play).performClick();
        AudioService audio = ServiceHost.get(AudioService.class);
        assertTrue(Device.runUntil(() -> audio != null && audio.isPlaying()));
        // Reads the service's private player field; a data source equal to the local path shows
        // that playback came from the file and not from the URI.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void cancelDownloadFromTheEpisodeContextMenu() {
        Podcast24224_Episode episode = openEpisode(1).get();
        String uri = SERVER + "episode2.wav";
        View play = episode.findViewById(R.id.play);

        // The server holds back the episode's bytes until the cancel is marked, so the download
        // is under way when it reads them.
        PodcastServer.hold();
        play.performClick();
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        // Waits for DOWNLOADING before cancelling, so the cancel reaches a download that is
        // running and not one still queued.
        assertTrue(Device.runUntil(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING));
        // Selects the item from the menu that a long press on Play would open; contextItem fails
        // the test if the item is absent.
        episode.onContextItemSelected(contextItem(play, "Cancel download"));
        settle();
        // Released only after settle, so the held bytes arrive after the cancel has been handled.
        PodcastServer.release();
        assertTrue(Device.runUntil(() -> cache.getState(uri) == CacheItem.CacheState.CANCELLED
                && "Download cancelled".equals(status(episode))));

        // A cancelled download leaves nothing behind: the URI is not cached and the cache
        // directory is empty.
        assertFalse(cache.isCached(uri));
        assertEquals(0, new File(cache.getDirectory()).list().length);
    }

    @Test
    public void deleteFromTheListContextMenu_offlineToo() {
        Podcast24224_Episode episode = openEpisode(1).get();
        String uri = SERVER + "episode2.wav";
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        assertTrue(Device.runUntil(() -> cache.isCached(uri)));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Offline: the delete needs no network, and a Play that cannot download leaves no
        // download notification behind.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Row 1 of the list is the same episode2.wav that was opened above.
        ListView rows = list.get().findViewById(R.id.recycler);
        list.get().onContextItemSelected(contextItem(rows.getChildAt(1), "Delete"));
        assertTrue(Device.runUntil(() -> !cache.isCached(uri)));

        assertFalse(file.exists());
        // The delete removes the file but keeps the entry, which is back in READY.
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
        assertTrue(Device.runUntil(() -> "Deleted".equals(status(episode))));
        episode.findViewById(R.id.play).performClick();
        // With no network, Play shows the unable-to-start toast instead of starting a download.
        assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        assertNull(downloadNotification());
    }

    @Test
    public void statesAndPositionsSurviveARestart() {
        // The controller is kept so the episode screen can be destroyed later.
        ActivityController<Podcast24224_Episode> controller = openEpisode(0);
        Podcast24224_Episode episode = controller.get();
        String uri = SERVER + "episode1.wav";
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        assertTrue(Device.runUntil(() -> cache.isCached(uri)));
        String path = cache.getFilePath(uri);
        episode.findViewById(R.id.play).performClick();
        AudioService audio = ServiceHost.get(AudioService.class);
        // More than a second in before pausing, so the stored position is clearly not zero.
        assertTrue(Device.runUntil(() -> audio != null && audio.getCurrentPosition() > 1000));
        episode.findViewById(R.id.pause).performClick();
        assertTrue(Device.runUntil(() -> cache.getProgress(uri) > 1000));
        // Read once, to compare with what the restarted service loads.
        int position = cache.getProgress(uri);

        // Registered before the screens are torn down, so the SAVED broadcast that follows is
        // caught.
        List<Intent> saved = received("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.SAVED");
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        // Waits for at least one save, so the file holds the paused state before the maps are
        // cleared.
        assertTrue(Device.runUntil(() -> !saved.isEmpty()));

        // The process ends: its service and cache maps are gone. The next one starts a new cache
        // service, which the screens point at their cache files when they connect.
        cache.onDestroy();
        // Clearing both static maps leaves only what is on disk.
        AudioCacheService.putMap(CACHE_FILE, null);
        AudioCacheService.putMap("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Load first, then switch, as the screens do when they connect; the state can come only
        // from the saved file.
        restarted.loadFile("audio_cache.dat");
        restarted.switchFile(CACHE_FILE);
        // PAUSED is the state saved by the pause above.
        assertTrue(Device.runUntil(() -> restarted.getState(uri) == CacheItem.CacheState.PAUSED));

        assertEquals(position, restarted.getProgress(uri));
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getFilePath(uri));
    }

    @Test
    public void aDownloadAnswered404EndsInError() {
        openEpisode(0);
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        String uri = SERVER + "missing.wav";
        List<Intent> errors = received("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR");

        // download returns true when it accepts the request; the server answers missing.wav with
        // 404.
        assertTrue(cache.download(uri, true));
        assertTrue(Device.runUntil(() -> cache.getState(uri) == CacheItem.CacheState.ERROR));

        assertTrue(Device.runUntil(() -> !errors.isEmpty()));
        // The cache's ERROR broadcast carries the HTTP status in its message.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isCached(uri));
        assertEquals(0, new File(cache.getDirectory()).list().length);

        // One that fails after the cache file is switched ends its notification all the same.
        List<Intent> failed = received("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR");
        assertTrue(cache.download(uri, true));
        // Switching right after the request means the failure belongs to an entry outside the
        // active map.
        cache.switchFile("other_cache.dat");
        assertTrue(Device.runUntil(() -> !failed.isEmpty()));
        assertNull(downloadNotification());
    }

    @Test
    public void aStateChangedWhileTheCacheIsBeingWrittenIsSavedNextTime() throws Exception {
        openEpisode(0);
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        String uri = SERVER + "episode1.wav";
        File saved = app.getFileStreamPath(CACHE_FILE);
        cache.setState(uri, CacheItem.CacheState.PAUSED);
        AudioCacheService.requestSave(app, cache);

        // The saver writes on its own thread; its SAVED reply waits for the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Polls up to 1000 times at 10 ms, about ten seconds, until the first save shows PAUSED;
        // savedState gives null while the file is missing or unreadable.
        for (int i = 0; i < 1000 && savedState(saved, uri) != CacheItem.CacheState.PAUSED; i++) {
            Thread.sleep(10);
        }
        // Changed while the first save's reply is still waiting on the main thread.
        cache.setState(uri, CacheItem.CacheState.STOPPED);
        settle();

        // This second request must write STOPPED; the test fails if the request is dropped or the
        // older state is written.
        AudioCacheService.requestSave(app, cache);
        assertTrue(Device.runUntil(() -> savedState(saved, uri) == CacheItem.CacheState.STOPPED));
    }

    @Test
    public void theMapPastItsCapacityDropsTheLeastRecentlyUsedEntryAndDeletesItsFile()
            throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deletion as key, path and success flag.
        AudioCacheMap map = new AudioCacheMap(2,
                (key, filePath, successful) -> deleted.add(key + " " + filePath + " " + successful));
        File a = downloaded(map, SERVER + "a.wav");
        File b = downloaded(map, SERVER + "b.wav");
        // Reading a makes it the most recently used, so b, added after a, becomes the least
        // recently used.
        map.getState(SERVER + "a.wav");

        // A third entry goes past capacity 2, so b is dropped and its file deleted, the listener
        // gets "…b.wav <path> true", and a stays.
        map.setState(SERVER + "c.wav", CacheItem.CacheState.QUEUED);

        assertFalse(b.exists());
        assertFalse(map.isTracked(SERVER + "b.wav"));
        assertEquals(List.of(SERVER + "b.wav " + b.getPath() + " true"), deleted);
        assertTrue(a.exists());
        assertTrue(map.isCached(SERVER + "a.wav"));
    }

    @Test
    public void theDownloaderRefusesAnUnacceptableMimeType() {
        List<Intent> errors = received("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR");
        File to = new File(app.getFilesDir(), "feed.xml");
        // Accepts audio and lists types to refuse; the error message must name
        // application/rss+xml, the type the feed is refused for.
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", SERVER + "feed.xml")
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(List.of("text/html", "application/rss+xml")));

        app.startService(download);
        assertTrue(Device.runUntil(() -> !errors.isEmpty()));

        assertEquals(SERVER + "feed.xml", errors.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("application/rss+xml"));
        // The refused download leaves neither the target nor its ".part" file.
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    /** Opens the episode at the index from the list screen, as a tap on its row does. */
    private ActivityController<Podcast24224_Episode> openEpisode(int index) {
        // Keeps the list screen's controller in list for the test's later steps.
        list = Robolectric.buildActivity(Podcast24224.class).setup();
        ListView rows = list.get().findViewById(R.id.recycler);
        // Rows appear only after the episodes load, so the click waits for the row at index.
        assertTrue(Device.runUntil(() -> rows.getChildCount() > index));
        rows.getChildAt(index).performClick();
        // Robolectric records the started intent instead of launching it; the episode screen is
        // built from that same intent.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        ActivityController<Podcast24224_Episode> episode =
                Robolectric.buildActivity(Podcast24224_Episode.class, intent).setup();
        // Until both screens have connected to the cache service and it has read its files.
        settle();
        return episode;
    }

    /** Lets the app run for half a second. */
    private static void settle() {
        // Wall-clock time: the condition turns true after 500 ms, and runUntil's result is not
        // checked.
        long end = System.currentTimeMillis() + 500;
        Device.runUntil(() -> System.currentTimeMillis() > end);
    }

    /** The item with the title in the context menu that a long press on the view opens. */
    private static MenuItem contextItem(View view, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu fills the menu as a long press would; titles are compared as strings.
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // fail throws, so the return after it never runs.
        fail("no " + title + " in the context menu");
        return null;
    }

    private static List<String> statusTexts(Podcast24224_Episode episode) {
        // Records every text the status view shows from now on, in order, from afterTextChanged.
        List<String> texts = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static String status(Podcast24224_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** The broadcasts with the action that the app sends from now on. */
    private List<Intent> received(String action) {
        // Collects each matching local broadcast sent after this call; the receiver stays
        // registered for the rest of the test.
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    private Object downloadNotification() {
        // Null when no notification with the audio download id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
    }

    /** The state the cache file holds for the URI, or null while it cannot be read. */
    private static CacheItem.CacheState savedState(File file, String uri) {
        try {
            // Any exception, such as a missing or half-written file, gives null, which the waiting
            // loops treat as not yet saved.
            return AudioCacheLoader.read(file).getState(uri);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] served(String name) throws Exception {
        // Read relative to the working directory; these are the bytes the test server sends.
        return Files.readAllBytes(Paths.get("stubs/podcast", name));
    }

    /** An entry of the map marked downloaded, with a file at its own path. */
    private File downloaded(AudioCacheMap map, String uri) throws Exception {
        // A real file in the app's cache directory, so the test can see eviction delete it.
        File file = File.createTempFile("cached", ".wav", app.getCacheDir());
        map.setPath(uri, file.getPath());
        map.setSaved(uri, true);
        // With a path, saved set and DOWNLOADED, the entry counts as cached, as map.isCached on a
        // shows later.
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        return file;
    }
}
