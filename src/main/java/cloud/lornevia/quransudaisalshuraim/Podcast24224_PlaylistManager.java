/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each status change is stored both
 * in a volatile field and in private SharedPreferences, so static helpers such as isLoading can
 * read progress from other components without binding to the service. LOAD fills the static
 * currentPlaylist, EXPAND reads it and replaces it with a version built from string-array
 * resources, and SAVE writes it to a file, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is intercepted on the main thread in onStartCommand, where it flags
 * the running loader or expander and stops the service.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24224_PlaylistManager extends IntentService {
    /**
     * Mirror of the last status passed to setStatus; onDestroy reads it to spare a save in
     * progress, and the error and not-loaded broadcasts send its name.
     */
    private volatile ExpansionStatus status = ExpansionStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent on the main thread and never cleared, so any LOAD or EXPAND in
     * this instance that reaches its cancellation check afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel it by changing its
     * state while the worker thread uses it; a new loader replaces it on every load and save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Volatile for the same reason as the loader; onStartCommand and onDestroy call cancel on it
     * from the main thread while EXPAND runs on the worker.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**************
     * Constructors
     **************/

    public Podcast24224_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast24224_PlaylistManager");
    }

    /********
     * Methods
     ********/

    static Intent createLoadIntent(Context ctx, String filename) {
        // Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; without
        // the extra, onHandleIntent would fall back to one day.
        Intent loadIntent = new Intent("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.LOAD", null,
                ctx, Podcast24224_PlaylistManager.class);
        loadIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled. Stale,
     * missing and failed loads each record their own status, while a cancelled load that has not
     * failed sets none and leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the age measures how old the saved timestamp was when
                // loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMilliSecs of one day (86400000) and a timestamp two days
                    // old, age is 172800000 and the result is STALE; a timestamp in the future
                    // gives a negative age and is also stale, while a maximum of 0 accepts any
                    // age.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(ExpansionStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(ExpansionStatus.FRESH);
                        // The audio service hears of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(ExpansionStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(ExpansionStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ExpansionStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so any component holding a ContextWrapper can
     * query it; returns UNKNOWN when nothing is stored. valueOf relies on the stored text being a
     * constant name, which saveStatus writes with name().
     */
    static ExpansionStatus getStatus(ContextWrapper ctx) {
        ExpansionStatus status = ExpansionStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(
                "cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = ExpansionStatus.valueOf(sp.getString("STATUS", ExpansionStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast strings used here; the extra keys use a different
     * prefix without the Podcast24224 segment and do not start with it.
     */
    public static String getActionPrefix() {
        return "cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Static, so it outlives this service instance and is shared across the process; LOAD and
     * EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == ExpansionStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        ExpansionStatus status = getStatus(ctx);
        return status == ExpansionStatus.LOADING || status == ExpansionStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        ExpansionStatus status = getStatus(ctx);
        return status == ExpansionStatus.SAVING || status == ExpansionStatus.EXPANDING;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts an error when an argument is missing or the write throws. While
     * the status is SAVING, onDestroy leaves the loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ExpansionStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(ExpansionStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(ExpansionStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpansionStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before persisting, so broadcastError, which reads the field, carries the
     * newest status.
     */
    private void setStatus(ExpansionStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, ExpansionStatus st) {
        SharedPreferences sp = this.getSharedPreferences("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, st.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // the following broadcast sees the new value.
                spe.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which step failed or was cancelled; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /***********
     * Overrides
     ***********/

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the queue is empty or after stopSelf; a loader or expander that is still pending
     * or running is cancelled so the worker can stop early, while finished ones are left alone.
     */
    @Override public void onDestroy() {
        // the loader is not cancelled while the playlist is being saved
        if (status != ExpansionStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is the only place a CANCEL
        // can reach a load or expand already running on the worker. The intent still goes to
        // super, so it is queued as well and later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, so onDestroy follows.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(ExpansionStatus.LOADING);
                String filename = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME");
                // One day is used only when the extra is absent; createLoadIntent always sets 0.
                long maxAgeMilliSecs = intent.getLongExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS); // default is one day

                // Checked after LOADING has been stored, so a missing name moves the status from
                // LOADING to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpansionStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation outranks the load result: even a playlist that loaded is dropped,
                // currentPlaylist is kept, and CANCELLED_LOADING is reported.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    setStatus(ExpansionStatus.CANCELLED_LOADING);
                    broadcastError(filename,  null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so after a failed load EXPAND and SAVE still
                        // see the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name tells why nothing was loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.EXPAND".equals(action)) {
                // Needs currentPlaylist from an earlier LOAD or setCurrentPlaylist; without it
                // ERROR_EXPANDING is broadcast with no filename or id.
                setStatus(ExpansionStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    setStatus(ExpansionStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpand = false;
                // Each of the four ids must name a string-array resource; the defaults of 0 are
                // not resources, so callers have to supply all four.
                int filesArrayId = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayId = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME");
                // Only an empty name turns saving off; a null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpand = intent.getBooleanExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(ExpansionStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Seeds the expander with the source id and title; description, link,
                            // author and category are copied next, so the built playlist keeps the
                            // source's metadata.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after building, so a cancel from the main thread during addTracks or
                // build discards the result and currentPlaylist keeps the source.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // expanding has been cancelled
                    setStatus(ExpansionStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(ExpansionStatus.EXPANDED);
                        // The audio service receives the source playlist, while currentPlaylist
                        // below becomes the expanded one.
                        AudioService.playlistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs within the same intent, so the status goes EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ExpansionStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.SAVE".equals(action)) {
                // Storing SAVING first keeps onDestroy from cancelling the loader; savePlaylist
                // reports ERROR_SAVING when there is no current playlist or filename.
                setStatus(ExpansionStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
