/*
 * Plays one playlist at a time with a single MediaPlayer. Screens send PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS as start intents, bind for direct calls such as seekTo, and learn of changes from local
 * broadcasts carrying the state, track index, position or error. The playlist lives in a static
 * field; setPlaylist sets it, and lists from the playlist manager are handed over on the main
 * thread through postPlaylist. To play a track, the service releases the old player, picks a
 * source (cached file, then bundled asset, then the uri itself) and prepares asynchronously.
 * onPrepared seeks and starts, and onCompletion moves on through the playlist. Each state change
 * is copied into the playlist and, while the cache is in use, into the current item's entry in the
 * map for CACHE_FILE.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports its state to the screens through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state and the state after a stop, an error or the end of the list.
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY     = "cloud.lornevia.quransudaisalshuraim.audio.action.PLAY";
    private static final String ACTION_PAUSE    = "cloud.lornevia.quransudaisalshuraim.audio.action.PAUSE";
    private static final String ACTION_STOP     = "cloud.lornevia.quransudaisalshuraim.audio.action.STOP";
    private static final String ACTION_NEXT     = "cloud.lornevia.quransudaisalshuraim.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "cloud.lornevia.quransudaisalshuraim.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED    = "cloud.lornevia.quransudaisalshuraim.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED    = "cloud.lornevia.quransudaisalshuraim.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.lornevia.quransudaisalshuraim.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.lornevia.quransudaisalshuraim.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR            = "cloud.lornevia.quransudaisalshuraim.broadcast.ERROR";

    /**
     * The command extras (TRACK_INDEX, SEEK_TO, PLAYER_TYPE, TITLE, PLAYLIST_ID,
     * PLAYLIST_LOAD_INTENT) are read from intents. The others are written to broadcasts, and
     * TRACK_INDEX and PLAYER_TYPE go both ways.
     */
    private static final String EXTRA_TRACK_INDEX          = "cloud.lornevia.quransudaisalshuraim.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO              = "cloud.lornevia.quransudaisalshuraim.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE          = "cloud.lornevia.quransudaisalshuraim.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE                = "cloud.lornevia.quransudaisalshuraim.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID          = "cloud.lornevia.quransudaisalshuraim.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.lornevia.quransudaisalshuraim.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE                = "cloud.lornevia.quransudaisalshuraim.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM         = "cloud.lornevia.quransudaisalshuraim.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION        = "cloud.lornevia.quransudaisalshuraim.extra.SEEK_POSITION";
    private static final String EXTRA_FILE                 = "cloud.lornevia.quransudaisalshuraim.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE        = "cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE";

    // The cache file both screens switch AudioCacheService to; its map knows the downloaded files.
    private static final String CACHE_FILE = "Podcast24224_cache.dat";

    /**
     * The playlist outlives the service instance, so a service created again keeps the list. The
     * playlist manager's calls reach the running instance.
     */
    private static Playlist playlist;

    /**
     * Set in onCreate and cleared in onDestroy. postPlaylist drops a list that arrives while no
     * instance is running.
     */
    private static AudioService instance;

    /**
     * Taken from each command's PLAYER_TYPE extra, or kept when the extra is absent, and echoed in
     * every state broadcast.
     */
    int playerType;

    /**
     * -1 until the first play. play compares it with the requested index to recognise a track that
     * is already loaded.
     */
    int trackIndex = -1;

    PlaybackState state = PlaybackState.Stopped;

    private MediaPlayer player;

    /**
     * True only between onPrepared and the next releasePlayer. Position, duration and seeking
     * touch the player only while it is set.
     */
    private boolean prepared;

    /**
     * When false, a prepared track stays paused at its seek position instead of starting.
     */
    private boolean playOnPrepare = true;

    // On by default: the episode screen plays downloaded files but never calls setUseCache.
    private boolean useCache = true;

    /**
     * play sets this and cached for each track: streaming for a non-local uri, cached for a file
     * taken from the cache map. Both are false for an asset.
     */
    private boolean streaming;

    private boolean cached;

    /**
     * Kept so that a seek asked for before onPrepared is applied once the player is ready.
     */
    private int seekPosition;

    private AudioItem currentItem;

    private String title;

    // A PLAY waiting for its playlist to be loaded.
    private Intent pendingPlay;

    private LocalBroadcastManager localBroadcast;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
        localBroadcast = LocalBroadcastManager.getInstance(this);
        instance = this;
        // A new instance has nothing loaded, whatever the kept playlist last recorded.
        if (playlist != null) {
            playlist.state = state;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // The playlist picks the index, and play restarts at position 0. If the playlist
                // stays on the loaded track, play only resumes it when paused. Without a playlist
                // the command is ignored.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    play(playlist.getCurrentIndex(), 0, null);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex(), 0, null);
                }
            }
        }
        // The system does not recreate the service after killing it. The static playlist lasts
        // only as long as the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player. The static playlist stays for the next instance.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist the service does not have waits until the load intent it carries has
     * brought that playlist in (see playlistLoaded).
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: the service holds playlist "a" and a PLAY for "b" arrives with a load intent.
        // The PLAY is parked and the load intent fired. A PLAY without a load intent goes straight
        // to play against the current list.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the parked PLAY, so it is never retried.
                pendingPlay = null;
            }
            return;
        }
        // TRACK_INDEX defaults to -1, which play turns into the first track.
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, 0),
                intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * Starts the track at index (the first track for an invalid index). The track already loaded
     * is resumed if paused and otherwise left alone.
     */
    private void play(int index, int seekTo, String nowPlayingTitle) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Same index and same uri means the track is already loaded. A paused one resumes, and a
        // playing or preparing one carries on. This request's seekTo and title are then ignored.
        if (player != null && index == trackIndex && item.isSameItem(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        // The order matters: the old item is marked Stopped in the cache map while currentItem
        // still points to it, and TRACK_CHANGED goes out before the new track's state broadcasts.
        releasePlayer();
        markCurrentItem(PlaybackState.Stopped);
        trackIndex = index;
        currentItem = item;
        title = nowPlayingTitle;
        playlist.setCurrentIndex(index);
        seekPosition = seekTo;
        Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcast.sendBroadcast(trackIntent);
        localBroadcast.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset before a source is chosen, so the flags never carry over from the previous track.
        cached = false;
        streaming = false;
        try {
            // A downloaded copy in the cache map wins over the asset or uri, so a remote episode
            // with a cached file plays from local storage.
            AudioCacheMap map = useCache ? AudioCacheService.getMap(CACHE_FILE) : null;
            if (map != null && map.isCached(item.uri)) {
                player.setDataSource(map.getFilePath(item.uri));
                cached = true;
            } else if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "x" and uri "a.mp3" open
                // "x/a.mp3", and an empty or null folder opens "a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = !item.isLocal();
            }
            // Preparing is announced before prepareAsync. markCurrentItem leaves the cache entry
            // unchanged for this state.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source or starting preparation ends in Stopped
            // followed by an ERROR broadcast.
            playbackError(e.toString());
        }
    }

    private void pause() {
        // Only a playing track pauses; PAUSE in any other state does nothing. The position is
        // broadcast so the screens can show where playback stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        // Because the player is released, a later PLAY of the same track builds a new player and
        // starts afresh rather than resuming.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // 0 means the start of the track, so no seek is made.
        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
        }
        if (playOnPrepare) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing first means play finds no player and builds a new one, even when next stays on
        // the same index.
        releasePlayer();
        // When next does not move on to another track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), 0, null);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stopped goes out before ERROR, so the screens end up showing the error.
     */
    private void playbackError(String detail) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, detail));
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The state is copied into the playlist and the cache map before the broadcast, so a receiver
     * reading either one finds the new state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        markCurrentItem(newState);
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * While the cache is in use, the current episode's entry in it follows playback, since the
     * screens label an episode by its cache state.
     */
    private void markCurrentItem(PlaybackState playbackState) {
        AudioCacheMap map = useCache ? AudioCacheService.getMap(CACHE_FILE) : null;
        if (map == null || currentItem == null || playbackState == PlaybackState.Preparing) {
            return;
        }
        if (playbackState == PlaybackState.Playing) {
            // Playing becomes STREAMING or PLAYING depending on the source. Paused and Stopped
            // become PAUSED and STOPPED.
            map.setState(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else {
            map.setState(currentItem.uri, playbackState == PlaybackState.Paused
                    ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        localBroadcast.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Called by the playlist manager on its worker thread; the running service handles the list
     * on the main thread.
     */
    static void playlistLoaded(Playlist loaded) {
        postPlaylist(loaded);
    }

    /**
     * Handled the same way as playlistLoaded.
     */
    static void playlistExpanded(Playlist expanded) {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist newPlaylist) {
        // Posting to the main looper makes takePlaylist run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null or empty lists are dropped.
                if (instance != null && newPlaylist != null && newPlaylist.size() > 0) {
                    instance.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * A waiting PLAY for this list plays now. Otherwise the list replaces the same playlist,
     * keeping the track and state.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Example: a PLAY for "b" was parked by handlePlay. When "b" arrives it becomes the
        // playlist and the same intent is replayed, which now reaches play because the ids match.
        if (pendingPlay != null
                && Objects.equals(newPlaylist.id, pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            playlist = newPlaylist;
            handlePlay(intent);
        } else if (playlist != null && playlist.isSamePlaylist(newPlaylist)) {
            // The new copy takes over the loaded index and the state. A copy without that index
            // keeps its own current index. A different playlist with no parked PLAY is ignored.
            if (newPlaylist.isValidIndex(trackIndex)) {
                newPlaylist.setCurrentIndex(trackIndex);
            }
            newPlaylist.state = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setPlayOnPrepare(boolean playOnPrepare) {
        this.playOnPrepare = playOnPrepare;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Milliseconds into the loaded track, or -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 before preparation, just as getCurrentPosition gives -1.
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Stored even when not prepared, so onPrepared can apply it. Only a prepared player seeks
        // and broadcasts at once.
        seekPosition = position;
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isCached() {
        return cached;
    }

    /**
     * Never null: AudioItem.empty() when no track has been played.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A title given with the PLAY request overrides the item's own title.
        return title != null ? title : currentItem.title;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.order : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when there is no playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters expose the private action strings so that callers can build command intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
