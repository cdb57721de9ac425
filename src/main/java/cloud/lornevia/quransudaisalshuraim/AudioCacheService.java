/*
 * Keeps track of which audio URIs have local copies, in one map per named cache file, and drives
 * four helper services by starting them with intents and listening to their local broadcasts.
 * Public calls such as download, cancelDownload and deleteCached change item states in cacheMap,
 * and FileDownloader reports then move those states forward. Every state change goes through
 * cacheStatusCallback, which stamps lastChange and rebroadcasts it; saveIfChanged later hands the
 * current map to AudioCacheSaver through a static table keyed by file name. Each started download
 * raises foregroundCount and shows the download notification; each completion, cancel or error
 * lowers it, and at zero the service saves and leaves the foreground. savingFile and loadingFile
 * hold the save or load in flight and filter out reports for other files.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this class directly through ServiceBinder, and other components reach it
 * with the ACTION_* intents. onCreate builds the map and registers the receivers; onDestroy
 * unregisters them, saves any changes and detaches the map. getProgress and getState serve the
 * CacheStatusProvider interface.
 */
public class AudioCacheService extends Service implements CacheStatusProvider {

    /**
     * Intent actions that onStartCommand dispatches on.
     */
    private static final String ACTION_START            = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE       = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE       = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM         = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD         = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE           = "cloud.lornevia.quransudaisalshuraim.AudioCache.action.DELETE";
    /**
     * Actions this service sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers inside the app process get them.
     */
    private static final String BROADCAST_LOADED        = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADING   = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED    = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED       = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR         = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED     = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_STATUS_CHANGE = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_SAVED         = "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.SAVED";

    /**
     * The cancel action is sent to FileDownloader by cancelDownload; the broadcast actions come
     * back from it and are handled by FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_ACTION_CANCEL    = "cloud.lornevia.quransudaisalshuraim.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED       = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING      = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS         = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED        = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR            = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR";

    /**
     * Reports from AudioCacheSaver, handled by AudioCacheSaverReceiver and matched against
     * savingFile.
     */
    private static final String SAVER_SAVED                 = "cloud.lornevia.quransudaisalshuraim.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED             = "cloud.lornevia.quransudaisalshuraim.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR                 = "cloud.lornevia.quransudaisalshuraim.AudioCacheSaver.broadcast.ERROR";

    /**
     * Reports from AudioCacheLoader, for both a normal load and a merge-and-delete load.
     */
    private static final String LOADER_LOADED               = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND       = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED            = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR                = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.ERROR";

    /**
     * The action starts AudioCacheUpdater for a download that finished under a cache file other
     * than the current one; the broadcasts are its reports.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED               = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED           = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR               = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Private preferences where PREF_NOTFOUND_PREFIX plus a cache file name records a file that
     * requestMerge must not ask to load again.
     */
    private static final String PREFERENCES             = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX    = "notfound_";

    /**
     * Channel for the download notification, created in onCreate on Android O and later, where
     * startForeground needs an existing channel.
     */
    private static final String CHANNEL_ID_AUDIO_CACHE  = "audio_cache";

    /**
     * Extra keys read and written both here and in the helper services, so a value must match on
     * both sides for the data to arrive.
     */
    private static final String EXTRA_ONLY_IF_CHANGED   = "cloud.lornevia.quransudaisalshuraim.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILENAME          = "cloud.lornevia.quransudaisalshuraim.extra.FILENAME";
    private static final String EXTRA_FILE              = "cloud.lornevia.quransudaisalshuraim.extra.FILE";
    private static final String EXTRA_STATUS            = "cloud.lornevia.quransudaisalshuraim.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE     = "cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI          = "cloud.lornevia.quransudaisalshuraim.extra.FROM_URI";
    private static final String EXTRA_TO_PATH           = "cloud.lornevia.quransudaisalshuraim.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.lornevia.quransudaisalshuraim.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY          = "cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT   = "cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE         = "cloud.lornevia.quransudaisalshuraim.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP         = "cloud.lornevia.quransudaisalshuraim.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER     = "cloud.lornevia.quransudaisalshuraim.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.lornevia.quransudaisalshuraim.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES    = "cloud.lornevia.quransudaisalshuraim.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES       = "cloud.lornevia.quransudaisalshuraim.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY               = "cloud.lornevia.quransudaisalshuraim.extra.KEY";
    private static final String EXTRA_PATH              = "cloud.lornevia.quransudaisalshuraim.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE  = "cloud.lornevia.quransudaisalshuraim.extra.MERGE_AND_DELETE";

    /**
     * Capacity given to every AudioCacheMap this class constructs.
     */
    private static final int maxCacheFiles  = 1024;

    /**
     * Package-level accessor for the capacity, also used by the field initializer of cacheMap.
     */
    static int cacheCapacity() {
        return maxCacheFiles;
    }

    /**
     * Set in onCreate; all broadcasts and receiver registrations go through it, so it must exist
     * before any receiver runs or any state changes.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * lastChange is stamped by the status callback and by loads and merges; saveStarted is stamped
     * by startSave and copied into lastSave when the saver reports SAVED; hasChanges compares
     * lastChange with lastSave.
     */
    private long lastChange, lastSave, saveStarted;

    /**
     * Name of the cache file whose map is cacheMap; empty until a file is chosen. It is the
     * default for save and load actions and is put on every download intent, so reports can be
     * matched back to the file that was current when they started.
     */
    private String currentFile = "";
    /**
     * File to load once the save in flight reports back; the saver receiver starts that load and
     * clears it.
     */
    private String pendingFile = "";

    /**
     * Created and registered once in onCreate, and set back to null in onDestroy after
     * unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates change the same notification that
     * startForeground showed.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads this service started that have not yet finished, been cancelled or failed.
     * It is null rather than empty when nothing is pending, so every use checks for null first.
     */
    private Set<String> pending;

    /**
     * Names of the cache files currently being saved and loaded, or empty when idle; a request for
     * the same file is skipped, and a report whose file does not match is ignored.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Number of outstanding showForeground calls; each end report lowers it, and on reaching zero
     * (clamped there) the service saves and calls stopForeground(true).
     */
    private int foregroundCount;

    /**
     * Handles FileDownloader reports. A report changes item state only when its cache file is
     * still current or the current map tracks its URI, and it lowers the foreground count only
     * when the download was started here (current file or pending).
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The downloader echoes back the currentFile value that download put on the intent, so
            // inCurrentFile turns false once switchFile has moved to another file.
            final String file   = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean inCurrentFile = file != null && file.equals(currentFile);

            // Marks the item as downloading and adds it to pending, so that the later end report
            // lowers the foreground count; an ArraySet ignores the duplicate if download already
            // added the URI.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || cacheMap.isTracked(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || cacheMap.isTracked(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged as saved before its state becomes DOWNLOADED, so a
                        // status listener reacting to DOWNLOADED finds the saved flag already set.
                        cacheMap.setSaved(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's autoplay PendingIntent, which download forwarded to
                        // the downloader; a cancelled PendingIntent is ignored and the rest of the
                        // bookkeeping goes on.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e ) {
                                }
                            }
                        }
                        // belongsHere must be read before the URI is removed from pending, because
                        // isPending would be false afterwards.
                        boolean belongsHere = inCurrentFile || isPending(uri);
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        // Sent for any matching report, whether or not the download was started
                        // here.
                        broadcastDownloaded(uri, path);

                        // Only downloads that raised foregroundCount in showForeground may lower
                        // it; a matching but foreign report leaves the count alone.
                        if (belongsHere) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download finished under a cache file that is no longer current, so
                    // AudioCacheUpdater is asked to mark it in that file. For example, if a
                    // download starts under "a" and switchFile moves to "b", a DOWNLOADED report
                    // tagged "a" updates the current map only if it tracks the URI, and it always
                    // starts the updater for "a".
                    if (! inCurrentFile) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater gets all three values, so the hand-off is skipped if any of
                        // them is missing or empty.
                        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // PendingIntent, before the three explicit values are set on top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, file);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_PROGRESS.equals(action)) {
                // Progress only updates the notification; the map is not touched, so lastChange
                // does not move.
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || cacheMap.isTracked(uri)) {
                        final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        // Takes the last path segment as the text, e.g. "/x/cache/001.mp3" gives
                        // "001.mp3"; the backslash is only tried when there is no forward slash,
                        // and a path with neither is shown whole.
                        if (path != null) {
                            filename = path;
                            int p = filename.lastIndexOf('/');
                            if (p < 0) {
                                p = filename.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                filename = filename.substring(p + 1);
                            }
                        }
                        final Notification n = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id that showForeground passed to startForeground, so this
                        // replaces the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if (DOWNLOADER_CANCELLED.equals(action)) {
                // A cancel sets the item to CANCELLED but sends no broadcast of its own; listeners
                // learn of it through the status change broadcast from the map callback.
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // The state is set for any tracked URI, but the foreground count only drops
                    // for downloads this service started (current file or pending), tracked by the
                    // current map or not. This keeps the count matched with the increments in
                    // showForeground.
                    if (inCurrentFile || isPending(uri)) {
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (DOWNLOADER_ERROR.equals(action)) {
                // On failure the item goes to ERROR and an error broadcast follows, with the
                // downloader's message when it gave a non-empty one and with an empty file
                // otherwise.
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (msg != null && msg.length() > 0) {
                            broadcastError(uri, msg);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same foreground release as for a cancel, so a failed download also ends its
                    // share of the foreground.
                    if (inCurrentFile || isPending(uri)) {
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater reports for downloads that finished under a non-current cache
     * file. These reports carry the URI under EXTRA_KEY, and only URIs still in pending lower the
     * foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    // Fires autoplay here as well, since the hand-off path does not run the
                    // autoplay code in FileDownloaderReceiver.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Whether pending or not, listeners get a downloaded broadcast; only the
                    // pending case also releases the foreground.
                    if (isPending(uri)) {
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if (UPDATER_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pending != null) {
                            pending.remove(uri);
                            if (pending.isEmpty()) {
                                pending = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports. Only the file named in savingFile counts, and every outcome
     * clears savingFile and starts the deferred load in pendingFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // Stamping lastSave with the time the save started makes hasChanges false
                    // until a state change moves lastChange past it, including one made while the
                    // saver was writing.
                    lastSave = saveStarted;
                    broadcastSaved(file);
                    savingFile = "";
                    // loadFile clears pendingFile itself when it starts the load; the reset here
                    // also covers the case where loadFile skips because that file is already
                    // loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if (SAVER_CANCELLED.equals(action)) {
                // A cancelled save leaves lastSave unchanged, so hasChanges stays true and the
                // next saveIfChanged tries again.
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if (SAVER_ERROR.equals(action)) {
                // A failed save likewise keeps the changes marked as unsaved.
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports in two modes: a normal load of the current file, and the
     * merge-and-delete mode started by requestMerge, which folds another cache file into the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    // Merge mode: the map the loader registered under file becomes the current map
                    // after absorbing the old map's entries. It is then stored under currentFile,
                    // the source file is deleted from disk, marked not found and dropped from the
                    // static table.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            final AudioCacheMap map = AudioCacheService.getMap(file);
                            if (map != null) {
                                // Moves the listeners onto the loaded map so its state changes
                                // stamp lastChange and broadcast like those of the old map.
                                map.deleteListener = deleteListener;
                                map.statusCallback = cacheStatusCallback;
                                // mergeFrom is called on the loaded map with the old map as its
                                // argument; it is skipped when they are the same object or no
                                // current map exists.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Stored under the current file's name, so the merged content is
                                // saved as the current file.
                                putMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the saved cache files are looked up.
                                File cacheFile = getFileStreamPath(file);
                                String fname = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion result is not used; the file is marked not
                                    // found below whether or not it succeeds.
                                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean successful) {
                                        }
                                    };
                                    (new FileDeleteTask(deleteCallback)).execute(fname);
                                }
                                // Marking the source file keeps requestMerge from asking the
                                // loader for it again.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                merged = true;
                            }
                        }
                        // Stamping lastChange makes hasChanges true, so the next saveIfChanged
                        // writes the merged map under currentFile.
                        if (merged) {
                            lastChange = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile)) {
                        setCurrentFile(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The merged map may differ from what is on disk, so it is marked as
                        // changed.
                        lastChange = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if (LOADER_CANCELLED.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if (LOADER_ERROR.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (! intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives deletion results from the map and turns them into deleted or error broadcasts; it
     * is installed on every map that becomes cacheMap.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean successful) {
            if (successful) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Java runs field initializers in text order, so deleteListener above is already set when this
     * map is built; onCreate keeps this map unless it is null or EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheCapacity(), deleteListener);

    /**
     * Optional extra listener, called after the status change broadcast has gone out.
     */
    private StatusCallback statusCallback;
    /**
     * Installed on every map that becomes cacheMap. Stamping lastChange on each status change is
     * what makes hasChanges true and lets saveIfChanged persist the map.
     */
    private StatusCallback cacheStatusCallback = new StatusCallback() {
        @Override public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name string, with the URI under EXTRA_FILE.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcast.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance itself and call its public methods directly on
        // the main thread.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again to this still-running instance.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID_AUDIO_CACHE, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Recreates the map if the field was cleared or holds the shared empty map, then installs
        // the status callback, which the field initializer leaves unset.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(cacheCapacity(), deleteListener);
        }
        cacheMap.statusCallback = cacheStatusCallback;

        // Each null check means a receiver is created and registered at most once per service
        // instance; every filter adds CATEGORY_DEFAULT to match the category the helpers add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting with empty names means no report is taken for a save or load that this
                // instance did not start.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no report can arrive while the service tears down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged below start even if a save of the
            // same file was still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because startSave needs the map.
        saveIfChanged();

        // The map lives on in the static table, so its callbacks are detached to stop it from
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty file name falls back to currentFile; if both are empty, startSave ignores
            // the request.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always starts, whether there are changes or
            // not.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (! onlyIfChanged || hasChanges()) {
                saveFile(file);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            loadFile(file);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Intent path to download; the boolean result of download is not passed back to the
            // sender.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    private boolean hasChanges() {
        // Both values are wall-clock millis. For example, a change at 1000 and a save at 900 means
        // there are unsaved changes. A save started at 1200 clears them, once it completes, until
        // the next change.
        return lastChange > lastSave;
    }

    /**
     * Title, icon and ongoing flag are set once; callers only change the content text and progress
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call must be matched by exactly one later decrement in a receiver; the same
     * notification id is used for progress updates.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With an instance at hand the save check runs at once; otherwise an only-if-changed intent is
     * sent. If that intent creates a new instance, both stamps are zero, hasChanges is false and
     * nothing is saved.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves the current file's map, and only when a state change came after the last completed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            // startSave takes the save's start time, which becomes lastSave when the saver
            // reports SAVED.
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * An empty or null file name is ignored, and a null map removes the entry; these checks keep
     * nulls out of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void putMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been stored.
     */
    public static AudioCacheMap getMap(String file) {
        return (file != null && file.length() > 0 && cacheMaps != null) ? cacheMaps.get(file) : null;
    }

    /**
     * Static, so it outlives the service instance and is shared with any code in the process that
     * calls getMap; created on the first putMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * apply writes the preference in the background; the flag is never cleared in this class.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under its file name before starting the saver. A second request for the
     * file already being saved is skipped; a request for another file starts a new save and
     * replaces savingFile, so reports for the earlier file are then ignored.
     */
    private void startSave(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (map != null) {
                if (! file.equals(savingFile)) {
                    Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    putMap(file, map);
                    saverIntent.putExtra(EXTRA_FILENAME, file);
                    savingFile = file;
                    // This start time becomes lastSave on success, so changes stamped after it
                    // keep hasChanges true.
                    saveStarted = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                }
            }
        }
    }

    /**
     * The broadcast helpers below all send an action with CATEGORY_DEFAULT and the relevant file,
     * URI or path, as in-app notices of what happened.
     */
    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already on disk, instead of starting a new download.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with an empty file, used where no URI or file name is at hand.
     */
    void broadcastError() {
        broadcastError("");
    }

    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes file the current cache file. With no map registered under it, an empty map is created,
     * registered and a load is started; otherwise the registered map is adopted and, if merge is
     * set, the old current map's entries are merged into it.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap map = getMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheCapacity(), deleteListener);
            cacheMap.statusCallback = cacheStatusCallback;
            putMap(file, cacheMap);
            loadFile(file);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusCallback = cacheStatusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * ArraySet keeps each URI once, so adding a URI that is already pending has no effect.
     */
    private void addPending(String uri) {
        if (pending == null) {
            pending = new ArraySet<>();
        }
        pending.add(uri);
    }

    /**
     * Always saves the current map, even under a file name other than currentFile, as the save
     * action does when EXTRA_FILENAME is given.
     */
    private void saveFile(String file) {
        startSave(file, cacheMap);
    }

    /**
     * A second request for the file already loading is skipped; loadingFile is cleared by the
     * loader receiver when the load ends.
     */
    void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (! file.equals(loadingFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, file);
                loadingFile = file;
                startService(loaderIntent);
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode; skipped for the current
     * file and for files already marked not found.
     */
    public void requestMerge(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + file, false);
                }
            }
            if (!notFound && ! file.equals(currentFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, file);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switching to the current file does nothing. With a current file, its map is registered and
     * saved, then the new file's map is adopted without merging. With no current file yet, the
     * switch merges, so entries gathered before any file was chosen carry over.
     */
    public void switchFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putMap(currentFile, cacheMap);
                    saveFile(currentFile);
                }
                else {
                    setCurrentFile(file, true);
                    return;
                }
            }
            setCurrentFile(file, false);
        }
    }

    /**
     * Null-safe membership test; pending is null whenever no download is outstanding.
     */
    boolean isPending(String uri) {
        return pending != null && uri != null && pending.contains(uri);
    }

    /**
     * Short form that never overwrites and passes no autoplay intent.
     */
    public boolean download(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false for a missing map or URI, or when no network is available. For
     * example, a cached item whose file has been removed from disk falls through to a fresh
     * download.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        String outPath;
        // overwrite only skips this cached check; an existing file found here is reported as ready
        // without touching the network.
        if (! overwrite && cacheMap.isCached(uri)) {
            outPath = cacheMap.getFilePath(uri);
            if ((new File(outPath)).exists() ) {
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(uri, outPath);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raises foregroundCount before the downloader starts, so the matching end report
            // always has a count to lower.
            showForeground(notification);
            cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            outPath = cacheMap.getTempPath(uri);
            cacheMap.setPath(uri, outPath);

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, uri);
            // The target path is read back from the map after setPath, so the downloader writes
            // wherever the map now reports for this URI.
            downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the download with the current cache file; the receivers compare this tag with
            // currentFile to tell whether the report still belongs here.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            // The downloader always gets overwrite false, whatever the caller passed.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            // Responses of type text/html are listed as unacceptable for this audio download.
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
            startService(downloadIntent);
            // Added to pending after the downloader is started; its DOWNLOADING report adds the
            // same URI again with no effect.
            addPending(uri);
            return true;
        }
        return false;
    }

    /**
     * Only queued or downloading items are cancelled; the outcome arrives later as a
     * DOWNLOADER_CANCELLED report, which updates state and the foreground count.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as the URI is cached, before the asynchronous delete finishes; a
     * missing file on disk just resets the item to not saved and READY.
     */
    public boolean deleteCached(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if ((new File(filePath)).exists() ) {
                        // Runs after the delete task finishes and updates whatever map cacheMap
                        // holds at that time.
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean successful) {
                                if (successful) {
                                    cacheMap.setSaved(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                }
                                else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        (new FileDeleteTask(deleteCallback)).execute(filePath);
                    } else {
                        cacheMap.setSaved(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when there is no map, which is the case after onDestroy.
     */
    @Override
    public int getProgress(String uri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(uri);
        }
        return -1;
    }

    /**
     * The setters below forward to the current map and do nothing after onDestroy has cleared it;
     * state changes made through them go through the map's status callback.
     */
    public void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, status);
        }
    }

    /**
     * NONE is returned when no map exists.
     */
    @Override
    public CacheItem.CacheState getState(String uri) {
        if (cacheMap != null) {
            return cacheMap.getState(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    public void setState(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    /**
     * The getters below return empty or false defaults when there is no map.
     */
    public String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public void setSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, saved);
        }
    }

    public boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public String getDisplayName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(uri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
             return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }
}
