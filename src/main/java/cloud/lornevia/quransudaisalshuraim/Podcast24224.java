/*
 * Runs a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PodcastListAdapter, and controls playback by sending intents to a bound AudioService
 * while a bound AudioCacheService tracks downloads and saved positions. onStart binds both
 * services and registers four local broadcast receivers. onStop saves the playlist, cancels the
 * cache refresh task, unbinds both services and unregisters the receivers; cacheService is cleared
 * there and audioService in onDestroy. A playlist is either built directly in onCreate or arrives
 * through PlaylistManagerReceiver after a LOAD or EXPAND request to Podcast24224_PlaylistManager,
 * and each arriving playlist is matched against the one the audio service already holds. Episode
 * context menus carry the action as a numeric group id and the episode position as the item id,
 * and onContextItemSelected dispatches on both.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Defines an activity that lets the user select and play audio files.
 */
public class Podcast24224 extends AndromoActivity implements
        View.OnClickListener,
        PodcastListAdapter.DownloadButtonListener,
        PodcastListAdapter.CreateEpisodeContextMenuListener {

    /**
     * Ids of the two managed dialogs. Showing dialog 3 makes onPrepareDialog start a background
     * lookup for pendingTrackInfoItem, and showTrackInfo later removes dialog 3 and shows dialog 2
     * with the texts it gathered.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three request codes double as the kind of sound to set.
     * ensureStoragePermissionAndSetRingtone passes the kind as the permission request code, and
     * onRequestPermissionsResult maps the code back to a RingtoneManager type, so the three values
     * must stay distinct from each other and from the write-settings code below.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches this value to resume a pending ringtone request.
     */
    private static final int GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Stores the index of this activity in the activity_000_classes resource array.
     */
    int activityIndex = -1;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The four receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so a start after a stop registers fresh ones
     * and a second onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, which always runs before the onStart that registers the receivers
     * through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The most recent refresh task. startCacheRefresh cancels the previous one before replacing
     * it, and onStop cancels whichever is held, so no refresh outlives the bound cache service.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * With pendingItemIndex, remembers which sound kind and episode a ringtone request is for
     * while a permission dialog or the settings screen is open. The value -1 means nothing is
     * pending; every outcome (grant, denial, cancel) puts both back to -1.
     */
    private int pendingPermissionType = -1;

    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused by setRepeatMode, so quick successive mode changes update the same toast
     * text instead of queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Last colour reported by onToolbarSwatchReady; a reported -1 leaves the previous value in
     * place.
     */
    private int toolbarSwatch;

    private CacheStatusProvider cacheStatusProvider;

    /** Playlist shown by this activity. */
    private Playlist playlist;

    /**
     * Assigned in onCreate from R.id.recycler. The service callbacks, the receivers, playTrack and
     * onStop call trackList.getAdapter() without a null check, so the layout must provide this
     * view.
     */
    protected RecyclerView trackList;

    /**
     * Also used by savePlaylistPosition and restoreScrollPosition to store and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Service object for playing audio. Assigned once the service is bound.
     */
    private AudioService audioService;

    /**
     * Set when onStart asks to bind the cache service, so a repeated onStart does not bind again
     * while the connection is still pending; onStop resets it with cacheBound.
     */
    private boolean cacheBindRequested;

    private AudioCacheService cacheService;

    /**
     * Timer used to make the current time text blink.
     */
    private BlinkTimer blinkTimer;

    /**
     * Same role for the audio service; playTrack also sets it when it binds on its own because the
     * service was not yet bound.
     */
    private boolean audioBindRequested;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound actions in
     * onContextItemSelected; while a flag is false its menu group is accepted but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates both the share entry added to each episode context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Toggled by the blink runnable each time it fires; the visibility applied on a tick is the
     * value before the toggle, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * True while the track-info dialog is open. It is saved with the instance state, restored in
     * onCreate, and cleared by the dialog's OK button or by cancelling it; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean trackInfoShowing;

    /**
     * When false, the download-and-play and download-only entries are left out of the episode
     * context menu.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static boolean downloadEnabled;

    /**
     * The trackInfo texts are written by setTrackInfo, saved in onSaveInstanceState, restored in
     * onCreate and shown by onPrepareDialog, refreshTrackInfoView and updateTrackInfoUi; a null or
     * empty text hides its section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog shows, onPrepareDialog re-applies it, and showTrackInfo resets it to 0 for
     * each newly fetched item.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog when the info dialog is first created; it stays null until then,
     * so every user checks it before looking up child views.
     */
    private View trackInfoView;

    /**
     * Item whose details are being fetched. It is saved under "GettingTrackInfo", so a lookup cut
     * short by recreation is started again: onCreate treats a restored item as a pending request.
     * showTrackInfo, cancelling the progress dialog and a failed asset open all clear it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The lookup currently running; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * {@link Runnable} that periodically updates the seek bar and time text.
     */
    private Runnable progressUpdater;

    /**
     * Looked up lazily by updateTimeText the first time a time string is shown.
     */
    private TextView timeCurrentView;

    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * SeekBar with the current value and total duration of the file.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setStatusText; onStop and playTrack set it to null so the next status update
     * looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Last status line shown; saved with the instance state and shown again in onCreate.
     */
    private String statusText;

    private int playbackPositionCache = -536870913;

    private int playbackDurationCache = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;

    /**
     * True when a saved playlist file exists. It decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;

    /**
     * The refresh action, kept only while refreshActionNeeded is true; while it is null,
     * showRefreshSpinner records the request in refreshSpinnerPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was asked for before the options menu existed; onCreateOptionsMenu shows
     * the spinner once it has found the refresh item, and it is saved across recreation.
     */
    private boolean refreshSpinnerPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when a saved playlist
     * exists.
     */
    private boolean refreshActionNeeded;

    /**
     * When true, the first track is played as soon as both the playlist and the audio service are
     * available; onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is available.
     */
    private int displayRotationIndex = -1;

    /**
     * Index from the "AutoPlayTrack" extra, -1 when absent. Whichever of onServiceConnected and
     * refreshPlaylistView first has both the playlist and the service consumes it and sets it back
     * to -1, so it is acted on at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Declared volatile so a write on one thread is seen by reads on another. isNewStreamUri
     * compares live-stream uris against it, and it is kept in the saved instance state under
     * "LastBad7Html".
     */
    volatile String lastFailedStreamUri;

    /**
     * Connects the activity to AudioService and matches the two playlists once the binding
     * completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // When the service already holds a non-empty playlist that isSamePlaylist with ours,
            // the activity adopts the service's instance so both share one current index and
            // state; a different non-empty service playlist is left alone. An empty or missing
            // service playlist is replaced with ours.
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    // The service already has a playlist; use it if it is the same as ours.
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        // The same player type 2 that the intents carry in the PLAYER_TYPE extra
                        // is set each time the service is given this screen's playlist.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Cache states depend on what the service plays, so a refresh is started once the
                // service is known.
                startCacheRefresh();
                // An explicit index from the launching intent wins over autoPlayFirst; both are
                // cleared afterwards so the autoplay fires once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Lets onPrepareOptionsMenu recompute whether the go-to-current-track action can be
            // shown now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, which keeps download state and saved playback positions per
     * uri.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is loaded first and then this screen's
            // Podcast24224_cache.dat is switched to; onStart repeats the same pair when the
            // service is already bound, and a LOADED broadcast for either name triggers a refresh.
            cacheService.loadFile("audio_cache.dat");
            cacheService.switchFile("Podcast24224_cache.dat");

            // The service reads from the cache only when it plays this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
            if (adapter != null) {
                // Gives the adapter the service so rows can show per-episode cache states.
                adapter.setCacheStatusProvider(cacheService);
            }
            // With the cache now readable, a refresh reconciles saved states with the files on
            // storage.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter also stops querying the service that went away.
            cacheStatusProvider = null;
            PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusProvider(null);
            }
        }
    };

    /**
     * Builds the two runnables before any view exists, which is why each checks its views for null
     * at run time.
     */
    public Podcast24224() {
        super();
        // Each tick flips the current-time text between visible and invisible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Moves the seek bar and time text to the service's position and reposts itself every
        // second while the service plays; once playback stops it does not repost, so it must be
        // posted again to restart. A position of -1 is shown as "0:00".
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        updateTimeText(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        updateTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents with equal intents apart
     * from extras and the same request code are shared, and flags 0 keeps the extras of the first
     * one, so callers pass a fresh code from RequestCodeGenerator to keep each track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int index, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, index, title);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index and player type 2.
     * PLAYLIST_ID is added only when a playlist is given and TITLE only when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
            String title) {
        Intent audioServiceIntent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.PLAY", null,
                context, AudioService.class);
        audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", index);
        audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast24224_PlaylistManager.getActionPrefix();
        audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        if (title != null && !title.isEmpty()) {
            audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TITLE", title);
        }

        // Tells AudioService how to load the playlist if it is not running yet.
        Intent loadIntent = Podcast24224_PlaylistManager.createLoadIntent(
                context,
                "Podcast24224_playlist.json"
        );
        // The nested load intent gets its own fresh request code for the same reason as in
        // createPlayPendingIntent, so intents for different tracks never share one.
        audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));

        return audioServiceIntent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string. For
     * title "Ep 1", author "A", no album and no date the inner text is "Ep 1 (A) uri"; with only
     * album "B" and a date it is "Ep 1 (B, date) uri". An item without a title uses just its uri,
     * and a null item or one without title and uri gives an empty argument.
     */
    private String formatTrackDescription(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.author;
                String album = item.album;
                String year = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // pubDate is parsed and shown as an abbreviated date without time,
                            // through FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else {
                        // Without an artist the album starts the parentheses, followed by the
                        // date; with neither, the date alone fills them.
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                );
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                );
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                itemDescription = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        // Every path returns the listening_to template with the built text as its argument.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount makes setAsRingtone refuse with a toast.
     */
    private static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* Permissions */

    private void ensureStoragePermissionAndSetRingtone(final int permissionType, final int itemIndex) {
        // Records the request first so the rationale dialog callbacks and
        // onRequestPermissionsResult can find which kind and episode it is for. Without the
        // storage permission the method asks for it and returns, and the work continues in
        // onRequestPermissionsResult; with it, the sound is set at once.
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The system asks for a rationale after an earlier denial; OK then requests the
            // permission with the pending kind as request code, while Cancel or dismissing clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24224.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
            // Nothing more happens here; the grant or denial arrives later in
            // onRequestPermissionsResult.
            return;
        }
        // An unknown kind sets nothing but still clears the pending fields.
        switch (permissionType) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app on OK. The
     * result comes back in onActivityResult under GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE,
     * which re-enters ensureStoragePermissionAndSetRingtone with the stored kind and index; Cancel
     * or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names the app whose write-settings switch the
                                // screen opens.
                                intent.setData(Uri.parse("package:cloud.lornevia.quransudaisalshuraim"));
                                startActivityForResult(intent, GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis bounds how old the
     * saved copy may be; onCreate passes DAY_IN_MILLIS (24 h) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Sends a LOAD request to the playlist manager service for the saved JSON file. The answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver; PLAYLIST_NOT_LOADED makes the receiver fall back to
        // expandPlaylist.
        Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.LOAD",
                null, this, Podcast24224_PlaylistManager.class);
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME",
                "Podcast24224_playlist.json"
        );
        intent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the lookup tasks' callbacks as well as directly. The task and pending item are
     * cleared at once so a later cancel or save does not act on a finished lookup, and the dialog
     * work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset to the top because the texts belong to a new item.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * With real stream details (identity check against StreamInfo.empty()) the title gains two
     * line breaks and the stream description when that is non-empty, and the statistics text lists
     * online status, current and unique listeners, peak, maximum and bitrate on separate lines.
     * Otherwise only the item title is used and the statistics text is empty. Artist, album and
     * year are always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getDescription().length() > 0
                    ? item.title + separator + separator + streamInfo.getDescription() : item.title;
            shoutcastInfo = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears every info text and the scroll offset.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track-info texts into the info view, if it exists.
     */
    void refreshTrackInfoView() {
        // ids and texts are parallel arrays, so an entry added to one must be added to the other
        // at the same position; views missing from the layout are skipped.
        if (trackInfoView != null) {
            int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                    R.id.shoutcast_text, R.id.description_text};
            String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                    trackInfoShoutcast, trackInfoDescription};
            for (int i = 0; i < ids.length; i++) {
                TextView textView = trackInfoView.findViewById(ids[i]);
                if (textView != null) {
                    textView.setText(texts[i]);
                }
            }
        }
    }

    /**
     * Shows the heading, divider and text of each section that has text and hides the others,
     * as onPrepareDialog does.
     */
    void updateTrackInfoUi() {
        // The title has no section here and stays visible. sections and texts are parallel: the
        // heading, divider and text views of row i follow texts[i], shown when non-empty and GONE
        // otherwise.
        if (trackInfoView != null) {
            int[][] sections = {
                    {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                    trackInfoDescription};
            for (int i = 0; i < sections.length; i++) {
                int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
                for (int id : sections[i]) {
                    View view = trackInfoView.findViewById(id);
                    if (view != null) {
                        view.setVisibility(visibility);
                    }
                }
            }
        }
    }

    /**
     * One listener serves both buttons and switches on the button id it receives; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionRationale(final String message,
            final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for null and for the uri stored in lastFailedStreamUri. Live streams with that
     * uri then skip the remote lookup.
     */
    private boolean isNewStreamUri(final String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Makes the activity's playlist match the playlist of the audio service and hands it to the
     * service.
     */
    private void selectPlaylist(Playlist newPlaylist) {
        // When the service holds a playlist different from the activity's but isSamePlaylist with
        // newPlaylist, the service's current track position is carried into newPlaylist; when it
        // holds an unrelated playlist, the method returns without handing anything over. With no
        // service playlist, newPlaylist is set directly and keeps its own state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                Playlist current = this.playlist;
                int index = 0;
                boolean same = true;
                // The same reference counts as equal; otherwise every listed field must match
                // under ObjectUtil.equals, and any difference marks the playlists as not the same.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtil.equals(servicePlaylist.kind, other.kind)
                                || !ObjectUtil.equals(servicePlaylist.id, other.id)
                                || !ObjectUtil.equals(servicePlaylist.name, other.name)
                                || !ObjectUtil.equals(servicePlaylist.folder, other.folder)
                                || !ObjectUtil.equals(servicePlaylist.order, other.order)
                                || !ObjectUtil.equals(servicePlaylist.itemClassName, other.itemClassName)
                                || !ObjectUtil.equals(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtil.equals(servicePlaylist.cachePrefix, other.cachePrefix)
                                || !ObjectUtil.equals(servicePlaylist.items, other.items)
                                || !ObjectUtil.equals(servicePlaylist.title, other.title)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service is
                    // actually playing; otherwise the playing item is searched for in newPlaylist.
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                // The search tries item equality first and then the uri: if the
                                // service plays an item equal to newPlaylist.items[3], the index
                                // becomes 3; if nothing is equal, indexOf(item.uri) decides, and
                                // -1 stays when the uri is absent too.
                                for (; index < size; index++) {
                                    if (item.equals(newPlaylist.items.get(index))) {
                                        currentIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the list and the context menu reflect
                // what is really playing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is stored even when the view is not found, so it can still be saved and shown after
     * recreation.
     */
    private void setStatusText(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Sets the item as ringtone, notification sound or alarm sound.
     *
     * @param itemIndex index of the item in the playlist.
     * @param type {@link RingtoneManager#TYPE_RINGTONE}, {@link
     * RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setAsRingtone(int itemIndex, int type) {
        // Checks run in order: writable storage, a playlist, a valid index, a non-live item, and
        // telephony for the ringtone kind only. Each failure shows a toast and stops. On success
        // SetRingtoneService receives the item, the playlist folder and the kind, and reports back
        // through broadcasts that SetRingtoneReceiver listens for.
        if (!isStorageWritable()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds may be set on devices without telephony; only the
                // ringtone kind needs it.
                if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("cloud.lornevia.quransudaisalshuraim.SetRingtoneService.AUDIO_ITEM", item);
                // Subdirectory of the media files
                intent.putExtra("cloud.lornevia.quransudaisalshuraim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("cloud.lornevia.quransudaisalshuraim.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager kinds throws IllegalArgumentException; every
     * caller here passes one of the three.
     */
    private String getRingtoneLabel(int type) {
        int typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabel);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getPodcastEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Always OFF; onClick, PlaylistManagerReceiver and the other callers get OFF as the current
     * mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service when bound, to the activity's playlist when present, and to
     * the preferences file under REPEAT_MODE as the enum name; a non-empty message is then shown
     * in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("cloud.lornevia.quransudaisalshuraim.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on storage before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /* Listeners */

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions are ignored. The playlist is handed over through
        // Podcast24224_PlaylistManager.setCurrentPlaylist before the episode screen starts, and
        // the start goes through the ad helper's interstitial, which receives the intent wrapped
        // in an IntentStarter.
        if (position < 0) {
            return;
        }
        Intent audioPlayerIntent = new Intent(this, Podcast24224_Episode.class);
        audioPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        audioPlayerIntent.putExtra("TRACK_INDEX", position);

        Podcast24224_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentStarter(this, audioPlayerIntent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Builds the episode menu only for a valid position; the item id of each entry is the
        // position and the group id names the action. Cache-related entries need the cache
        // service, and the share entry is added independently at the end.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The cache options need a bound AudioCacheService
        if (cacheService != null) {
            boolean isCurrentEpisode;

            // This branch covers downloadable items that are not playlist files and are not yet in
            // the cache; all other items, including cached ones, take the else branch.
            if (item != null && item.isDownloadable()
                    && !item.isPlaylistFile()
                    && !cacheService.isCached(item.uri)) {

                // Download entries are offered only when downloads are enabled and the item is not
                // queued, downloading, downloaded or playing; "download and play" is also left out
                // while it streams.
                if (downloadEnabled) {
                    CacheItem.CacheState cacheState;
                    boolean canDownload = cacheService != null
                            && (cacheState = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(
                                    11,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                                12,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the item is actually downloading.
                boolean itemIsDownloading = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(item.uri);
                    if (state == CacheItem.CacheState.DOWNLOADING) {
                        itemIsDownloading = true;
                    }
                }
                if (itemIsDownloading) {
                    menu.add(
                            13,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(item.uri);
                    if (state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(
                            14,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream);
                }

                // An episode is current when this screen's playlist is the service's playlist and
                // its current index equals the position.
                isCurrentEpisode = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                if (isCurrentEpisode) {
                    isCurrentEpisode = playlist.isCurrentIndex(position);
                }
                // Pause appears only while playing; stop and rewind appear while playing or
                // paused, rewind only once the service position is past 0.
                if (isCurrentEpisode && audioService.isPlaying()) {
                    menu.add(
                            16,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentEpisode && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            17,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && (audioService.getCurrentPosition() > 0)) {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For any other episode a saved position above 0 in the cache offers a rewind
                    // to the start.
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

            } else {
                // Here the state comes from playlist.state, which selectPlaylist copies from the
                // service, rather than from the service itself.
                isCurrentEpisode = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                if (isCurrentEpisode) {
                    isCurrentEpisode = playlist.isCurrentIndex(position);
                }
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this episode is current and its state is Playing.
                if (!isCurrentEpisode || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(
                            15,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentEpisode) {
                    // Pause covers Playing and Preparing, stop any state but Stopped.
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && (audioService.getCurrentPosition() > 0)) {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // A saved position in the cache means the episode can be rewound
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Downloaded files can be deleted
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(
                            19,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added even when the cache service is not bound.
        if (shareEnabled) {
            menu.add(
                    4,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.isParentAccessible(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here; every result still reaches the
        // superclass afterwards.
        switch (requestCode) {
            case GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                // With the permission granted, the stored request resumes only when both kind and
                // index were recorded; without it, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        ensureStoragePermissionAndSetRingtone(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent audioServiceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The track index is the playlist's current index, or 0 when there is no playlist.
                audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);
                startService(audioServiceIntent);
                getPodcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (id == R.id.prev) {
            if (isSamePlaylist()) {
                Intent audioServiceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isSamePlaylist()) {
                Intent audioServiceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the position of the episode in the list
        final int position = item.getItemId();
        // The superclass handles -1 and, through the default case, any group not listed here.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Without
            // write-settings access the settings screen is opened first; either way the flow ends
            // in ensureStoragePermissionAndSetRingtone and then setAsRingtone.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            // Shares the episode's description as plain text through ACTION_SEND; missing playlist
            // or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = formatTrackDescription(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        ActivityNames.getName(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads the episode and plays it from the cache when done. A fresh
            // request code keeps the autoplay intent apart from others for different tracks.
            // Without a bound cache service the same request is sent as a DOWNLOAD intent carrying
            // FROM_URI, AUTOPLAY true and the autoplay intent.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoplayIntent =
                                createPlayPendingIntent(this, playlist, position,
                                        audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            // Download the file and play it from the cache when finished
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent(
                                                "cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                serviceIntent.putExtra(
                                        "cloud.lornevia.quransudaisalshuraim.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(serviceIntent);
                            }
                            getPodcastEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false. Live items and items that are not downloadable are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            serviceIntent.putExtra(
                                    "cloud.lornevia.quransudaisalshuraim.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(
                                    "cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getPodcastEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only on the current episode of the service's playlist; player type and
            // cache use are set before the intent is sent.
            case 16:
                if (audioService != null) {
                    boolean isCurrentEpisode = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    if (isCurrentEpisode) {
                        isCurrentEpisode = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentEpisode) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent audioServiceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;
            // Stop follows the same current-episode rule as pause.
            case 17:
                if (audioService != null) {
                    boolean isCurrentEpisode = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    if (isCurrentEpisode) {
                        isCurrentEpisode = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentEpisode) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent audioServiceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;
            // For the current episode the service seeks to 0 and the saved position is reset; for
            // any other episode only the saved position is reset, which needs the cache service.
            // The list is redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentEpisode = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updated = false;
                    if (isCurrentEpisode) {
                        isCurrentEpisode = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentEpisode) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or, without a bound service, through a DELETE
            // intent with FROM_URI.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "cloud.lornevia.quransudaisalshuraim.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheServiceIntent.putExtra(
                                    "cloud.lornevia.quransudaisalshuraim.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Listed groups report the item handled even when their flag stopped them from doing
        // anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside the app process; onStart registers the receivers through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24224_activity_title);
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes by comparing getClass().getName() with the
        // package name, a dot and each entry; the first match wins and -1 remains when none
        // matches.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String fullName = this.getClass().getName();
            String packageNamePrefix = this.getPackageName() + ".";
            String name;
            int activityIndexTemp = -1;
            for (int i = 0, length = activityClasses.length; i < length; i++) {
                name = packageNamePrefix + activityClasses[i];
                if (fullName.equals(name)) {
                    activityIndexTemp = i;
                    break;
                }
            }
            activityIndex = activityIndexTemp;
        }
        boolean showTrackInfoRequested = false;
        // A restored pending item counts as a request to show track info, just like an open info
        // dialog.
        if (savedInstanceState != null) {
            showTrackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showTrackInfoRequested;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status line is put back into the title view.
                setStatusText(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is not already expanding: a saved playlist is loaded through
        // the manager, and otherwise a playlist is built here and shown at once. When an expansion
        // is under way, a fresh start only recomputes the refresh flags and shows the spinner
        // while the manager is loading; the result then arrives through PlaylistManagerReceiver.
        if (!Podcast24224_PlaylistManager.isExpanding(this)) {

            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A saved list older than DAY_IN_MILLIS (24 h) is reloaded. The max age is 0 when
                // the track-info dialog is showing or pending.
                requestPlaylistLoad(!trackInfoShowing && !showTrackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // cachePrefix, kind, order, repeat mode and item class match the values
                // expandPlaylist uses, so keep the two builders in step.
                playlistBuilder.cachePrefix = "Podcast24224/podcast_playlist_647346_409637_24224";
                // The remaining settings go to the builder returned here, which
                // useWidgetPlaylistIfFound may supply in place of the original.
                Playlist.PlaylistBuilder widgetBuilder = playlistBuilder.useWidgetPlaylistIfFound(this);
                widgetBuilder.kind = Playlist.PlaylistKind.MANUAL;
                widgetBuilder.order = getPlaylistOrder();
                widgetBuilder.repeatMode = Playlist.RepeatMode.OFF;
                widgetBuilder.itemClassName = "cloud.lornevia.quransudaisalshuraim.Podcast24224_Episode";
                playlist = widgetBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshActionNeeded = playlistExpandable;
            }
            if (Podcast24224_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Rotation is recorded only when a default display is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationIndex = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; its OK button and cancel both clear trackInfoShowing.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog builds it afresh; with no task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stop running tasks so that they don't keep a reference to this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent = null;

        switch (item.getItemId()) {

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                processed = true;
                break;

            // Opens the episode screen on the current track only when the service plays this
            // playlist and it has a current index, the same test onPrepareOptionsMenu uses for
            // visibility; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean started = false;
                if (playlist != null && audioService != null) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentPlaylistPlaying && (currentIndex != -1)) {
                        intent = new Intent(this, Podcast24224_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24224_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;

            case R.id.share:
                String shareText = "";

                String trackTitle;
                String trackUri;
                // With a current track, the text is the now-playing text followed by its uri; a
                // now-playing text equal to the no_track string counts as no title. Without one,
                // the playlist's current item is described instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        trackUri = audioItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackUri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = formatTrackDescription(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to naming this screen.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;

            // The scroll position is saved before expanding so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getPodcastEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            // The repeat entries change the mode silently and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live items with a uri other than lastFailedStreamUri are queried remotely. Assets
                // are read through a file descriptor, and other items go through PlaylistAssetTask.
                // Each route ends in showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A uri equal to lastFailedStreamUri skips the remote lookup and shows the
                        // dialog with the plain item title.
                        if (isNewStreamUri(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // The asset path joins folder and uri: folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3", and a null or empty folder gives "a.mp3".
                        if (item.isAsset()) {
                            AssetFileDescriptorTask assetTask = new AssetFileDescriptorTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                            setStatusText(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            PlaylistAssetTask playlistTask = new PlaylistAssetTask(callback);
                            trackInfoTask = playlistTask;
                            playlistTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore, the info dialog is shown
                    // with the texts already held.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean found = false;
            if (playlist != null && audioService != null) {
                boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (currentPlaylistPlaying && (currentIndex != -1)) {
                    found = true;
                }
            }
            menuItem.setVisible(found);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            ExpansionStatus expansionStatus = Podcast24224_PlaylistManager.getStatus(this);
            if (expansionStatus == ExpansionStatus.EXPANDED) {
                expandPlaylist();
            } else if (expansionStatus == ExpansionStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound without being started, so the binding keeps it alive only
        // while this screen is bound.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Start the service so it keeps running independently, then bind to communicate with it
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound across a restart, the cache files are reloaded in the same order as in
            // onServiceConnected.
            if (cacheBound && cacheService != null) {
                cacheService.loadFile("audio_cache.dat");
                cacheService.switchFile("Podcast24224_cache.dat");
            }
        }

        // Each receiver filter lists every broadcast its onReceive handles; a new action must be
        // added in both places.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24224_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A binding still pending is also released, because bindService already registered the
        // connection.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusProvider(null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the lazy lookups find them again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int newSwatch, int newTextColor) {
        // A swatch of -1 is ignored and the previous colour kept.
        if (newSwatch != -1) {
            this.toolbarSwatch = newSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, track title, current time and ad container views
        // this class looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound and plays a playlist that isSamePlaylist with this
     * screen's.
     */
    private boolean isSamePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Yields SEQUENTIAL, which onCreate, expandPlaylist and PlaylistManagerReceiver store as the
     * playlist order.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {

        Playlist.ShuffleMode playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system settings needs a special grant; on earlier versions
        // it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startCacheRefresh() {
        // A refresh still running is cancelled, so onStop's cancel reaches every task started.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        // An AsyncTask can run only once, so each refresh uses a new task.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound service or a non-empty name; otherwise checks the path the service
        // gives for that cached file name.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE count as having no telephony.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies playlists the manager service produced. LOADED and EXPANDED both adopt the manager's
     * current playlist, set its repeat mode and order, match it against the service with
     * selectPlaylist and redraw; LOADED also saves it again, EXPANDED hides the spinner.
     * NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one; a service without a playlist counts as
                // matching.
                boolean sameAsServicePlaylist = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    sameAsServicePlaylist = aPlaylist == null || aPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                Playlist aPlaylist = Podcast24224_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // Set repeat and shuffle attributes
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    selectPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // audioService is non-null here, since the flag can only become true inside
                    // the null check above.
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsServicePlaylist = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    sameAsServicePlaylist = aPlaylist == null || aPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                Playlist aPlaylist = Podcast24224_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // Set repeat and shuffle attributes
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    selectPlaylist(playlist);
                    refreshPlaylistView();
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ExpansionStatus.valueOf throws IllegalArgumentException for a name it does not
                // know; only ERROR_EXPANDING changes anything, by hiding the spinner.
                String status = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.STATUS");
                if (status != null) {
                    ExpansionStatus expansionStatus = ExpansionStatus.valueOf(status);
                    switch (expansionStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore broadcasts about another playlist
            if (!isSamePlaylist()) {
                return;
            }
            if ("cloud.lornevia.quransudaisalshuraim.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.STATE");
                intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text follow the position the service reports.
                if (seekBar != null) {
                    int mediaPosition = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mediaPosition);
                    updateTimeText(TimeFormatter.formatPosition(mediaPosition));
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Playback errors replace the status line when a message is present.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. A status change redraws the rows, a deletion
     * toasts only when the uri belongs to this playlist, and a LOADED broadcast for either cache
     * file name restarts the refresh and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOf(fromUri);
                        if (position != -1) {
                            Toast.makeText(Podcast24224.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24224_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Empty error messages are not shown.
                    Toast.makeText(Podcast24224.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts; it only compares the action and
     * changes nothing visible for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"cloud.lornevia.quransudaisalshuraim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Puts an empty template playlist with this screen's settings into the manager and sends
     * EXPAND with the resource array ids for files, titles, descriptions and track types.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, which hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24224_PlaylistManager.class
        );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.cachePrefix = "Podcast24224/podcast_playlist_647346_409637_24224";
        playlistBuilder.kind = Playlist.PlaylistKind.MANUAL;
        playlistBuilder.order = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "cloud.lornevia.quransudaisalshuraim.Podcast24224_Episode";
        Podcast24224_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24224_track_files
        );
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24224_track_titles
        );
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24224_track_descriptions
        );
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24224_track_types
        );

        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME",
                "Podcast24224_playlist.json"
        );
        intent.putExtra("cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();

    }

    /**
     * Creates the adapter once, with this activity as context and as both listeners, and later
     * only swaps its playlist and cache provider. It then restores the saved scroll row and
     * handles a pending autoplay when the service is bound.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusProvider(cacheService);
                }
            }
        }

        restoreScrollPosition();

        boolean samePlaylist;

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java binds && tighter than ||, so playback starts when the service is stopped,
                // or when it is paused on a different playlist. A service playing anything, or
                // paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed even when playback was not started, so it never triggers a
                // later play.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity; "listIndex" defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updateTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void savePlaylistPosition() {
        // Save the first completely visible item in the list
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state is stored by enum name together with the current track
                    // index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * chosen track. Playback starts only when the adapter has an item at that index and the
     * service is bound; otherwise only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Launch the audio player service and communicate track info to it
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioServiceIntent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", index);

            // Resume from the position saved in the cache, if any
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                // A negative saved progress leaves SEEK_TO out; 0 is sent and starts at the
                // beginning.
                if (seekPosition >= 0) {
                    audioServiceIntent.putExtra(
                            "cloud.lornevia.quransudaisalshuraim.extra.SEEK_TO", seekPosition);
                }
            }

            startService(audioServiceIntent);

            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not yet bound.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Without the refresh item the request is remembered until onCreateOptionsMenu finds it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * The pending flag is cleared even when no item exists, so a later menu build shows no stale
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist rather than as an extra, and it
     * is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "cloud.lornevia.quransudaisalshuraim.Podcast24224.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24224_PlaylistManager.class
        );
        intent.putExtra(
                "cloud.lornevia.quransudaisalshuraim.PlaylistManager.extra.FILENAME",
                "Podcast24224_playlist.json"
        );
        Podcast24224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Reconciles the cache service's per-uri records with storage and playback on a background
     * thread, stopping at the next item when cancelled. It returns true when any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mediaMounted = false;
                // A read-only mount still counts, because only the existence of cached files is
                // checked.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mediaMounted = true;
                }
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, nowPlayingItem is the empty item,
                    // so no entry here is treated as playing.
                    AudioItem nowPlayingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioItemIsNowPlaying = audioItem.isSameItem(nowPlayingItem);
                            CacheItem.CacheState itemState;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone loses its saved
                                // mark; a record in DOWNLOADED state without the mark gets it when
                                // the file exists and is reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    // The downloaded file is gone
                                    if (!(mediaMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setSaved(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaMounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setSaved(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                itemState = cacheItem.state;
                                // Queued downloads start only while wifi is connected.
                                if (wifiConnected && itemState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads of downloadable, non-live items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !audioItemIsNowPlaying) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The item now playing takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistPlaying && audioItemIsNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    CacheItem cacheItem;
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (!cacheService.isTracked(uri)) {
                            continue;
                        }
                        cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            // The downloaded file is gone
                            if (!(mediaMounted && cachedFileExists(cacheItem.fileName))) {
                                cacheService.setSaved(uri, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (mediaMounted && cachedFileExists(cacheItem.fileName)) {
                                cacheService.setSaved(uri, true);
                            } else {
                                cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
