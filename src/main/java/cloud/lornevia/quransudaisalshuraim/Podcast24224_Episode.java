/*
 * Shows one podcast episode's details and drives its playback and download. onStart binds to
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * releases all of them, so both service fields are null from stop until the next connection
 * callback. The shown track index, together with a playlist taken from
 * Podcast24224_PlaylistManager or adopted from the audio service, selects the AudioItem whose uri
 * keys every cache query, menu visibility check and broadcast filter. Play, pause, seek and
 * download requests go straight to a bound service, or as start intents while it is not bound. The
 * receivers feed state, position and download progress back into the controls, status text and
 * menus.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast24224_Episode extends AndromoActivity {
    /**
     * Gates the download, cancel and delete options-menu items and the context-menu download
     * entries; while it is false, onPrepareOptionsMenu hides all three items.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by every instance of this class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Index of this podcast's entry in the activity class array, with -1 meaning not yet resolved;
     * onCreate fills it once, and it stays -1 when no entry matches.
     */
    int activityIndex = -1;
    /**
     * Playlist index of the episode on screen, or -1 for none. showEpisode sets it only after
     * confirming that the index has an item; onCreate also restores it from saved state.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * The requested flags are set when bindService is called and the bound flags when the
     * connection callback runs. onStart checks both so it never binds twice, and onStop unbinds
     * whenever a bind was requested, even if it has not connected yet.
     */
    private boolean audioBound, audioBindRequested;
    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService cacheService;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private Playlist playlist;
    private MenuItem gotoMenuItem, downloadMenuItem, cancelDownloadMenuItem, deleteMenuItem;
    private TextView statusView, timeCurrentView, timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private AudioServiceReceiver audioReceiver;
    private boolean shareEnabled = false;
    private int toolbarColor;
    /**
     * Starts as STREAM and is replaced by the user's preferred mode in every onStart; play clicks
     * and the plain Play context entry use it.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Main-thread handler used to restore the status text a few seconds after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for icons and header text. applyTintColor overwrites it, except when the theme
     * attribute cannot be resolved, in which case this default stays.
     */
    private int tintColor = 0xdfffffff;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeCurrent, so nothing blinks until a time
            // has been written to it at least once.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this local broadcast manager, so only
        // broadcasts sent inside this app reach them.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Podcast24224_activity_title);
        // Replaces the music_controls stub with the episode_controls layout. NO_ID as the inflated
        // id lets the inflated root keep the id from its own layout rather than taking a new one
        // from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by setPlayPauseVisibility. Registering them for
        // a context menu makes a long press open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves activityIndex by comparing package name + "." + each class-array entry with the
        // fixed qualified name. For example, entries {"Home", "Podcast24224"} give index 1. The
        // labelled break leaves both loops at the first match.
        if (activityIndex == -1) {
            int foundIndex = -1;
            search:
            for (int classList : new int[]{R.array.activity_000_classes}) {
                String[] classNames = getResources().getStringArray(classList);
                String qualifier = this.getPackageName() + ".";

                for (int index = 0; index < classNames.length; index++) {
                    if ("cloud.lornevia.quransudaisalshuraim.Podcast24224".equals(qualifier + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            activityIndex = foundIndex;
        }

        // The restored index is kept in trackIndex, so onStart can display it once a playlist is
        // available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showEpisode(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast24224_PlaylistManager.getCurrentPlaylist();

                    showEpisode(trackIndex);
                }
            }
        }

        // Ads
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // Hardware volume keys adjust the music stream while this screen is in front, including
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyTintColor derive the tint from the toolbar theme instead of a
        // toolbar swatch.
        applyTintColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Uses the same class array as the activityIndex lookup in onCreate.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Overrides for the superclass

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentAccessible(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // setIntent makes later getIntent calls, such as the one in onStart, see the new
        // TRACK_INDEX extra instead of the launching one.
        setIntent(intent);

        // The manager's playlist replaces the held one only when it is not null, so a missing
        // manager playlist keeps the current screen working.
        Playlist currentPlaylist = Podcast24224_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        // An index of -1 means the intent named no track, and the episode already on screen stays.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showEpisode(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Rewind acts only when the audio service holds this screen's playlist. Saved progress
            // is zeroed for the playlist's current item, and the seek bar is reset only when the
            // service is on the displayed track, so another episode's bar is left alone.
            case R.id.rewind:
                if (isSamePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServiceOnTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // STOP is delivered as a start command to AudioService, so it also reaches the
                // service when this activity is not bound.
                if (isSamePlaylist()) {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index. A toast explains why nothing happened when
            // there is no playlist, or when the current index is -1.
            case R.id.goto_current_track:
                int currentIndex = -1;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showEpisode(currentIndex);
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                return true;
            // Builds "title (author, album, date) uri". For example, title "Ep 1" with author "A",
            // no album and a parsable date gives "Ep 1 (A, <short date>) <uri>"; with none of the
            // three, the result is "Ep 1 <uri>".
            case R.id.share:
                String shareText = "";
                String header = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.author;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasAlbum || hasPubDate) {
                            title = title + " (";
                            Date date;
                            if (hasAuthor) {
                                title = title + author;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasPubDate) {
                                    // An unparsable date is dropped from the parentheses rather
                                    // than shown raw; showEpisode instead falls back to the raw
                                    // string.
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";

                        shareText = title + audioItem.uri;
                    }

                    // With a playlist, the shared header is always shareText, which stays empty if
                    // trackIndex has no item. Without a playlist, the activity title is shared
                    // instead.
                    header = shareText;
                }


                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The header is wrapped in the listening_to format string and offered as plain
                // text to any app that handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, header));
                startActivity(intent);
                return true;
            // When the cache service is bound, download is called directly with autoplay off.
            // Otherwise a DOWNLOAD start intent carries the same uri and an AUTOPLAY false extra,
            // so the request works before binding completes.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound cache service; without it, this item does nothing but
            // still reports the event as handled.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // Mirrors download: a direct call when bound, otherwise a DELETE start intent carrying
            // the uri.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                } else {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist, the playlist has a
        // current index, and that index is not the episode on screen.
        if (gotoMenuItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    gotoMenuItem.setVisible(isSame && (currentIndex != -1) && (currentIndex != trackIndex));
                } else {
                    gotoMenuItem.setVisible(false);
                }
            } else {
                gotoMenuItem.setVisible(false);
            }
        }

        // For a downloadable item that is not cached yet, Download appears when canDownload allows
        // it and Cancel appears while the item is queued or downloading. Delete appears once the
        // item is cached, so Download and Delete are never visible together.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isPodcastFile = ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isCached(fileName)));

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isPodcastFile && canDownload(fileName));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isPodcastFile && isQueuedOrDownloading(fileName));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible((audioItem != null) && (audioItem.isDownloadable()) && cacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the entry only if its id is not already in the menu, so the branches of
     * onCreateContextMenu can request the same id without duplicating it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so that onPrepareOptionsMenu, updateGotoMenuItem and
        // updateMenuItems can toggle visibility later without searching the menu again.
        gotoMenuItem = (menu.findItem(R.id.goto_current_track));

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        // shareEnabled starts false, so the share item is removed unless that field is set before
        // the menu is created.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds a play PendingIntent for this track with a new request code from
            // RequestCodeGenerator and hands it to the download with autoplay on. When the cache
            // service is not bound, the same data travels as extras of a DOWNLOAD start intent.
            case 11 /*CONTEXT_DOWNLOAD_AND_PLAY*/:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast24224.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.download(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Same as the Download options item: a direct call when bound, otherwise a start
            // intent with AUTOPLAY false.
            case 12 /*CONTEXT_DOWNLOAD*/:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Streams regardless of the preferred mode, while the plain Play entry below uses
            // playerMode from preferences.
            case 14 /*CONTEXT_STREAM_AND_PLAY*/:
                playEpisode(PlayerMode.STREAM);
                break;
            case 15 /*CONTEXT_PLAY*/:
                playEpisode(playerMode);
                break;
            case 17 /*CONTEXT_STOP*/:
                if (isSamePlaylist()) {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Pausing is limited to the displayed track, so a long press here cannot pause a
            // different episode that the service is playing.
            case 16 /*CONTEXT_PAUSE*/:
                if (isServiceOnTrack()) {
                    pausePlayback();
                }
                return true;
            // Same rewind logic as the options item: acts only when the service holds this
            // playlist, and clears the bar only when the service is on this track.
            case 18 /*CONTEXT_REWIND*/:
                if (isSamePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServiceOnTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                            return true;
                        }
                    }
                }
                return true;
            case 13 /*CONTEXT_CANCEL_DOWNLOAD*/:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 19 /*CONTEXT_DELETE*/:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                    return true;
                } else {
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Without a bound cache service and a playlist, the menu gets only its header title.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            String fileName = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // For a downloadable item not yet cached, only download, cancel, stream, pause and
            // stop entries are offered; plain Play is not added in this branch.
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(fileName)) {
                if (downloadEnabled && canDownload(fileName)) {
                    addMenuItem(menu, 11 /*CONTEXT_DOWNLOAD_AND_PLAY*/, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12 /*CONTEXT_DOWNLOAD*/, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(fileName)) {
                    addMenuItem(menu, 13 /*CONTEXT_CANCEL_DOWNLOAD*/, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(fileName)) {
                    addMenuItem(menu, 14 /*CONTEXT_STREAM_AND_PLAY*/, R.string.audio_context_menu_stream);
                }
                if (isServiceOnTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16 /*CONTEXT_PAUSE*/, R.string.audio_context_menu_pause);
                }
                if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17 /*CONTEXT_STOP*/, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isServiceOnTrack is false, so this condition holds and
                // only Play is added.
                if (!isServiceOnTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15 /*CONTEXT_PLAY*/, R.string.audio_context_menu_play);
                }
            } else {
                if (!isServiceOnTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15 /*CONTEXT_PLAY*/, R.string.audio_context_menu_play);
                }

                if (isServiceOnTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16 /*CONTEXT_PAUSE*/, R.string.audio_context_menu_pause);
                }

                if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17 /*CONTEXT_STOP*/, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the seek bar shows a position past zero, including a
            // saved position for a track the service is not playing.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18 /*CONTEXT_REWIND*/, R.string.audio_context_menu_rewind);
                }
            }

            // Delete appears for any cached item, whichever branch above ran.
            if (cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, 19 /*CONTEXT_DELETE*/, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist may still be null after onCreate. The manager's current playlist is used if
        // none is held, and a restored index takes priority over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast24224_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showEpisode(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }
        // The preferred mode is re-read on every start, so a change made in PodcastPreferences
        // applies when returning to this screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAndBindAudio starts it when
        // playback is requested. The intent carries player type 2, the same value this class
        // assigns to audioService.playerType.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {

            cacheBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound) {
            // Repeats the file calls from the connection callback, in the same order, when the
            // service is already bound.
            if (cacheService != null) {
                cacheService.loadFile("audio_cache.dat");
                cacheService.switchFile("Podcast24224_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so a start–stop cycle never registers one twice.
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

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }

        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }

        }

        // Usually returns early because the audio service has not connected yet; the audio
        // connection callback calls updateSeekBar again once it has.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks AudioCacheService to save through the bound instance, which may be null here if the
        // connection never completed.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding happens whenever a bind was requested, even if it never connected.
        // audioService is nulled, which also ends the seekUpdater loop at its next tick.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Receivers are unregistered so no broadcast updates views while the activity is stopped.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view references are cleared so later calls find them again, and updateSeekBar
        // re-reads the seek bar anyway.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back into trackIndex.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Style the media controls
        if (bgColor != -1) {
            // A bgColor of -1 leaves the control and header backgrounds untouched; the text color
            // is still passed on, where -1 falls back to the theme.
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    private void applyTintColor(int newColor) {
        // The theme path needs the toolbar_theme attribute to resolve to a non-zero id. Otherwise
        // tintColor keeps its previous value, which is the field default on the first call.
        if (newColor == -1) {
            int titleColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (titleColorAttr != 0) {
                int titleColor = ThemeUtils.resolveColor(this, titleColorAttr);
                tintColor = ThemeUtils.adjustColor(titleColor);
            }
        } else {
            tintColor = newColor;
        }

        // SRC_IN paints the tint wherever the icon is opaque, so the play and pause glyphs take
        // the tint color while keeping their shape.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    // Utility methods

    private void startAndBindAudio(Intent intent) {
        // The service is always started, so playback survives unbinding in onStop. If already
        // bound, the seek bar refreshes now; otherwise the connection callback refreshes it after
        // the bind.
        startService(intent);
        if (audioBound) {
            updateSeekBar();
        } else {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps exactly one of play and pause visible, and points a tap on the whole buttons area at
     * whichever action matches.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazily finds the seek bar; onStop nulls the field, so it is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * blinkTimer is final and initialised, so this only starts the timer that toggles the
     * current-time label.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking only once the time view is known, and forces the label visible so it cannot
     * stay hidden after an odd number of ticks.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCacheStatusText(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status line; every other state shows its label, for
            // example PAUSED while paused.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusView.setText(status.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    /**
     * Prefers the cache service's state for the file and uses the fallback only when that state is
     * NONE or the service is not bound. For example, a file the cache reports as DOWNLOADED shows
     * that label even while playing.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getState(fileName);
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallbackState;
    }

    /**
     * Values are in kilobytes. The bar stays visible while downloaded is below total, for example
     * 512 of 2048, and hides once they are equal; 0 of 0 also hides it.
     */
    private void setDownloadProgress(int kbDownloaded, int kbTotal) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(kbTotal);
            downloadProgress.setProgress(kbDownloaded);
            downloadProgress.setVisibility(kbDownloaded < kbTotal ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast, using the same rules syncPlayerState applies
     * to the service's polled state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setCacheStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setCacheStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setCacheStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing shows "buffering" only for downloadable items that are not cached, or when
            // the cache service is not bound; cached files need no buffering text.
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                    if ((cacheService == null) || (!cacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Returns "" when there is no playlist or no item. The broadcast handlers also require a
     * non-empty uri, so the empty string never matches an incoming file.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Streaming is refused while not bound, and while the file is already streaming, downloading,
     * downloaded, playing or paused.
     */
    private boolean canStream(String fileName) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(fileName);

        return !(
                (state == CacheItem.CacheState.STREAMING) ||
                        (state == CacheItem.CacheState.DOWNLOADING) ||
                        (state == CacheItem.CacheState.DOWNLOADED) ||
                        (state == CacheItem.CacheState.PLAYING) ||
                        (state == CacheItem.CacheState.PAUSED)
        );
    }

    /**
     * Download is refused while not bound, and while the file is queued, downloading, downloaded
     * or playing; NONE and other states allow it.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(fileName);

        return !(
                (state == CacheItem.CacheState.QUEUED) ||
                        (state == CacheItem.CacheState.DOWNLOADING) ||
                        (state == CacheItem.CacheState.DOWNLOADED) ||
                        (state == CacheItem.CacheState.PLAYING)
        );
    }

    /**
     * True only for QUEUED or DOWNLOADING; the Cancel entries depend on this in
     * onPrepareOptionsMenu and onCreateContextMenu.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileName);

        return
                (state == CacheItem.CacheState.QUEUED) ||
                        (state == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Without a bound cache service, every file reports NONE.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (cacheService != null) {
            return cacheService.getState(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The audio service must be bound and hold a playlist that isSamePlaylist considers equal to
     * this screen's.
     */
    private boolean isSamePlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Compares the playlist's own current index with the displayed track, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Relies on short-circuit evaluation: audioService.trackIndex is read only after
     * isSamePlaylist has confirmed the service is not null.
     */
    private boolean isServiceOnTrack() {
        return ((isSamePlaylist()) && (audioService.trackIndex == trackIndex));
    }

    /**
     * Matches against the displayed track's uri, not the service's current item; null and empty
     * names never match.
     */
    private boolean isPlayingFile(String fileName) {
        return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUrl())));
    }

    private void pausePlayback() {
        if ((audioService == null) || (playlist == null)) {
            return;
        }

        // Pauses only when the service is on this exact track, and marks the cache entry PAUSED
        // before the PAUSE command goes out.
        boolean isCurrentFile = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

        if (isCurrentFile) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void playEpisode(PlayerMode mode) {
        Intent intent;

        // An invalid index or missing playlist ends the request before the service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands this playlist to the service before sending PLAY, so the TRACK_INDEX extra refers
        // to an entry in it. Play-on-prepare makes the track start as soon as it is ready.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayOnPrepare(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if ((audioItem == null)) {
            return;
        }

        // Stream-only and unavailable items go straight to PLAY. The seek bar's position is sent
        // as SEEK_TO and also saved as cache progress, so playback resumes where the bar shows.
        if ((audioItem.isStreamOnly()) || (audioItem.isUnavailable())) {
            intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekProgress();
            intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekTo);
            }
            setCacheStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
        } else if ((!audioItem.isLocal()) && (audioItem.isDownloadable())) {

            // Remote downloadable items take one of three routes: play the cached copy, stream
            // when the mode is STREAM, or download with autoplay when the mode is otherwise and
            // canDownload allows it.
            if (cacheService != null) {
                if (cacheService.isCached(audioItem.uri)) {
                    // Play local cached file

                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(audioItem.uri, seekTo);
                    // Shows PLAYING, unless the service is already streaming this same file, in
                    // which case it shows STREAMING.
                    setCacheStatusText(
                            (!((audioService != null) &&
                                    (isPlayingFile(audioService.getCurrentItem().uri)) &&
                                    (audioService.isStreaming()))) ?
                                    CacheItem.CacheState.PLAYING :
                                    CacheItem.CacheState.STREAMING);

                    startAndBindAudio(intent);

                } else if (mode == PlayerMode.STREAM) {
                    // Stream
                    intent = new Intent("cloud.lornevia.quransudaisalshuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("cloud.lornevia.quransudaisalshuraim.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(audioItem.uri, seekTo);
                    // Shows STREAMING, unless the service already plays this same file from the
                    // cache, in which case it shows PLAYING.
                    setCacheStatusText(
                            (!((audioService != null) &&
                                    (isPlayingFile(audioService.getCurrentItem().uri)) &&
                                    (audioService.isCached()))) ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);

                    startAndBindAudio(intent);

                } else if (canDownload(audioItem.uri)) {
                    // The seek position is saved before the download starts so playback can begin
                    // there afterwards. The true argument is the same flag the intent form sends
                    // as AUTOPLAY, and a false return produces an error toast.
                    String fromUri = audioItem.uri;
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (NetworkUtils.isStorageAvailable()) {
                            cacheService.setProgress(audioItem.uri, getSeekProgress());
                            if (!cacheService.download(fromUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // A remote downloadable item cannot be played at all until the cache service is
                // bound; the user sees this toast instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void updateGotoMenuItem() {
        if (gotoMenuItem != null) {
            boolean currentVisibility = gotoMenuItem.isVisible();

            // Visible when the service holds this playlist with a track selected and the
            // playlist's current track is a different one.
            boolean newVisibility = (
                    audioService != null &&
                            trackIndex != -1 &&
                            isSamePlaylist() &&
                            (!isCurrentTrack())
            );

            // Rebuilds the menu only when visibility actually changes, avoiding a rebuild on every
            // call.
            if (currentVisibility != newVisibility) {
                gotoMenuItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        boolean needInvalidate = false;

        // Same visibility rules as onPrepareOptionsMenu, but each item changes only if its state
        // differs, and the menu is invalidated at most once at the end.
        if ((cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isPodcastFile = ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isCached(fileName)));

            if (downloadMenuItem != null) {
                boolean current = downloadMenuItem.isVisible();
                boolean newValue = (isPodcastFile && canDownload(fileName));
                if (current != newValue) {
                    downloadMenuItem.setVisible(newValue);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean current = cancelDownloadMenuItem.isVisible();
                // Here Cancel follows only DOWNLOADING; in onPrepareOptionsMenu, QUEUED also shows
                // it.
                boolean newValue = (isPodcastFile && isDownloading(fileName));
                if (current != newValue) {
                    cancelDownloadMenuItem.setVisible(newValue);
                    needInvalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean current = deleteMenuItem.isVisible();
                boolean newValue = ((audioItem != null) && (audioItem.isDownloadable()) && cacheService.isCached(fileName));
                if (current != newValue) {
                    deleteMenuItem.setVisible(newValue);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    needInvalidate = true;
                }
            }
            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    needInvalidate = true;
                }
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Only a positive saved position is applied; 0, or no bound cache service, leaves the bar as
     * it was.
     */
    private void restoreSeekPosition(String fileName) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(fileName);
            if ((seekTo > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(seekTo);
                setTimeCurrent(TimeFormatter.formatPosition(seekTo));
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void showEpisode(int trackIndex) {
        if (playlist == null) {
            return;
        }

        // An index with no item returns before trackIndex changes, so a bad index leaves the
        // previous episode on screen.
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String trackTitle = audioItem.title;
        String trackDescription = audioItem.description;
        String date = "";

        // A parsable date becomes a relative span with minute resolution, such as "3 days ago" in
        // abbreviated form. An unparsable date is shown as the raw pubDate string.
        if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
            Date parsedPubDate = DateParser.parse(audioItem.pubDate);
            Date now = new Date();
            if (parsedPubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                date = audioItem.pubDate;
            }
        }

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackTitle);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (this.trackIndex == -1 || playlist == null) {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        } else {
            // The label is 1-based; index 4 in a playlist of 10 passes 5 and 10 to x_of_y.
            String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);
        if (date == null || date.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only null is replaced by the no_description text; an empty description is shown as
            // empty.
            if (trackDescription == null) {
                trackDescription = getString(R.string.no_description);
            }
            descriptionText.setText(trackDescription);
        }

        String artist = "";
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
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

        refreshCacheStatus(audioItem.uri);

        // Hides the progress bar unless this file is downloading, so a bar left over from the
        // previous episode disappears.
        if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSeekPosition(audioItem.uri);

        // Duration is scaled by 1000 for the bar's maximum; 90 gives 90000, the same scale as the
        // positions written to the bar elsewhere. A duration of 0 leaves both the total and the
        // maximum unchanged.
        if (audioItem.duration > 0) {
            setTimeTotal(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Menus and player controls are refreshed last, because both depend on the trackIndex just
        // assigned.
        updateGotoMenuItem();

        updateMenuItems();

        syncPlayerState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityNames.getName(this, activityIndex)).append(")");
    }

    /**
     * Records the status together with the service's current position when one is available.
     * Without a bound audio service, pos stays -1 and only the state is stored.
     */
    private void updateCacheStatus(String fileName, CacheItem.CacheState status) {
        if ((fileName == null) || (cacheService == null)) {
            return;
        }

        if (playlist == null) {
            return;
        }

        int pos = -1;
        if (audioService != null) {
            pos = audioService.getCurrentPosition();
        }

        if (pos != -1) {
            cacheService.setProgress(fileName, pos, status);
        } else {
            cacheService.setState(fileName, status);
        }
    }

    /**
     * Does nothing until the cache service is bound; its connection callback calls this again.
     */
    private void refreshCacheStatus(String fileName) {
        if (cacheService != null) {
            setCacheStatusText(cacheService.getState(fileName));
        }
    }

    /**
     * Polls the bound service and applies the same per-state display rules as
     * onPlaybackStateChanged, without checking that the service is on this track.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }

        setPlayPauseVisibility(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            stopBlink();

            setCacheStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();

            setCacheStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();

            setCacheStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                    if ((cacheService == null) || (!cacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and time label, for example when playback stops or another track's state
     * arrives.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop clears the field. Nothing happens until
     * both the bar and the audio service exist.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean isSamePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        // Ensure the seek bar is showing information about the current
        // track and not a different one.

        boolean isSameTrack = ((isSamePlaylist) && (audioService.trackIndex == trackIndex));

        // With the service prepared on this track, the bar takes the live duration and position.
        // While playing, seekUpdater is scheduled one second later to keep the bar moving.
        if (audioService.isPrepared() && isSameTrack) {
            seekBar.setMax(audioService.getDuration());

            String time;
            int pos = audioService.getCurrentPosition();

            if (pos > 0) {
                seekBar.setProgress(pos);

                time = TimeFormatter.formatPosition(pos);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }

            setTimeCurrent(time);


            int total = audioService.getDuration();
            time = "0:00";
            if (total > 0) {
                time = TimeFormatter.formatPosition(total);
            }
            setTimeTotal(time);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            // Otherwise the bar shows the position saved in the cache for the displayed item, so a
            // half-heard episode opens where it stopped.
            AudioItem audioItem = null;

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if ((cacheService != null) && (audioItem != null)) {
                int seekTo = cacheService.getProgress(audioItem.uri);
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setTimeCurrent(TimeFormatter.formatPosition(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
            } else {
                // With no cache service or item, the bar is zeroed but the time label is left as
                // it was.
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on each call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, but the
                // position is always saved to the cache, so the next play starts from the dragged
                // point.
                if (fromUser && audioService != null) {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // Ensure the seek bar is changing the current track

                        if (audioService.trackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                    }
                    setTimeCurrent(TimeFormatter.formatPosition(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Play/pause reflects the service only when it is on this track; a different playing track
        // shows the play button here.
        setPlayPauseVisibility(audioService.isPlaying() && isSameTrack);
    }

    /**
     * Polls the service once a second and reschedules itself only while playing. Pausing, stopping
     * or onStop nulling audioService ends the loop, and updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (!(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            // Ensure the seek bar is showing information about the current
            // track and not a different one.

            boolean isSamePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean isSameTrack = ((isSamePlaylist) && (audioService.trackIndex == trackIndex));

            // The loop keeps running while another track plays, but the bar is updated only for
            // this screen's track.
            if (isSameTrack) {
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);

                    setTimeCurrent(TimeFormatter.formatPosition(pos));
                } else {
                    seekBar.setProgress(0);

                    setTimeCurrent("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service instance comes from the ServiceBinder's reference. If that reference is
            // empty, the callback returns without marking the service bound.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }
            boolean serviceBusy = false;
            audioBound = true;
            updateSeekBar();
            // With a playlist on this screen: an empty service receives ours, an equal one is
            // adopted so both share one instance, and a different one is replaced only when the
            // service is not preparing, playing or paused.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // After adopting the service's instance, current index and state come from the
                    // same object the service updates.
                    playlist = activePlaylist;
                } else {
                    serviceBusy = ((activePlaylist.state == AudioService.PlaybackState.Preparing) || (activePlaylist.state == AudioService.PlaybackState.Playing) || (activePlaylist.state == AudioService.PlaybackState.Paused));
                    if (!serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Menu visibility depends on the service, so the menu is rebuilt now that the
                // service is bound.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Resumes the paused blink if the service is paused on the item this screen is
                    // showing.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                if (audioItem.isSameItem(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }
            } else {
                // With no playlist on this screen, the service's playlist is adopted only when it
                // is non-empty, has player type 2, and names this class through itemClassName or
                // ownerClassHint. Its current track is then shown.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String ownerName = Podcast24224_Episode.this.getClass().getName();
                    String episodeHint = activePlaylist.ownerClassHint;
                    if (ownerName.equals(activePlaylist.itemClassName) || ownerName.contains(episodeHint)) {
                        playlist = activePlaylist;
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection is lost, not on unbind. audioBindRequested stays set, so
            // onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The service comes from the binder's reference and may be null; cacheBound is set
            // either way.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Both files are loaded before any state query, so the status, seek position and
                // menu checks that follow use this feed's cache data.
                cacheService.loadFile("audio_cache.dat");
                cacheService.switchFile("Podcast24224_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);
                        // The saved position is restored only when the service is not on this
                        // track; otherwise updateSeekBar already shows the live position.
                        if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!(audioService.trackIndex == trackIndex))) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Listeners for UI events

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the preferred mode, which onStart re-reads from PodcastPreferences.
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Pauses only when the service is on this track; see pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Reacts to audio service broadcasts by updating controls for the displayed track only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateCode = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.lornevia.quransudaisalshuraim.extra.CURRENT_ITEM");

                // A state applies only when it comes from player type 2, the playlist's current
                // index is the displayed track, and the broadcast item equals the playlist's
                // current item. Any other state means a different track, so the controls drop to
                // idle.
                boolean sameTrack = (playerType == 2)
                        && (playlist != null)
                        && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (item.isSameItem(playlist.getCurrentItem()));

                if (sameTrack) {
                    // stateCode must be the exact name of a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for any other name and NullPointerException for
                    // null.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateCode));
                    if (AudioService.PlaybackState.valueOf(stateCode) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlink();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are applied only when they are for the displayed track's uri,
                // and are also stored as cache progress.
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FILE");
                if (isPlayingFile(fromUri)) {
                    int position = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.formatPosition(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Do nothing
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Follows the service to its new track. showEpisode returns without changes when
                // the playlist has no item at the index, including -1.
                int trackIndex = intent.getIntExtra("cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast24224_Episode.this.trackIndex) {
                    showEpisode(trackIndex);
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.broadcast.ERROR".equals(intentAction)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Reflects file-download broadcasts for the displayed track's uri; all others are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    long bytesDownloaded = intent.getLongExtra("cloud.lornevia.quransudaisalshuraim.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("cloud.lornevia.quransudaisalshuraim.extra.TOTAL_BYTES", 0);

                    // With a known total, the text reads "x of y" and the bar shows kilobytes.
                    // With a total of 0, only the downloaded size is shown and the bar is left as
                    // it was.
                    if (bytesTotal > 0) {

                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(TimeFormatter.toKilobytes(bytesDownloaded),TimeFormatter.toKilobytes(bytesTotal));
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    // A non-empty error message from the broadcast is shown verbatim through
                    // error_message; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }


    }

    /**
     * Reflects cache-service broadcasts for the displayed track's uri and cache files, keeping
     * status text and menu items in step with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String intentAction = intent.getAction();
            if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast24224_cache.dat")))) {
                    updateMenuItems();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    updateMenuItems();
                }
            } else if (("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DOWNLOADED".equals(intentAction)) || ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))) {
                // Both outcomes mean the file is now local: the progress bar is hidden, the menus
                // switch to Delete, and DOWNLOADED is recorded along with the current playback
                // position.
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    // "Deleted" shows at once. After 4.5 seconds the status returns to the
                    // player's state, or the cache state for the file if the service is neither
                    // playing nor paused, and the menus are refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setCacheStatusText(cacheService.getState(getCurrentFileUrl()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setCacheStatusText(cacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24224_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                // A cancelled cache download sets the CANCELLED label and refreshes the menus so
                // Download can be offered again.
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl()))) {
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("cloud.lornevia.quransudaisalshuraim.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {

                // Unlike the other cache actions, this one carries the uri in the FILE extra. The
                // STATUS value must name a CacheState constant for valueOf to succeed.
                String filename = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUrl()))) {
                    String statusCode = intent.getStringExtra("cloud.lornevia.quransudaisalshuraim.extra.STATUS");
                    if (statusCode != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusCode);
                        setCacheStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
