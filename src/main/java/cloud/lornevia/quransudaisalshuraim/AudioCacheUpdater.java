package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (not the current one):
 * in its map in memory if AudioCacheService holds one, otherwise in the map read from the file,
 * which is then written back. Replies SAVED or ERROR with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "cloud.lornevia.quransudaisalshuraim.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.lornevia.quransudaisalshuraim.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY       = "cloud.lornevia.quransudaisalshuraim.extra.KEY";
    private static final String EXTRA_PATH      = "cloud.lornevia.quransudaisalshuraim.extra.PATH";

    private static final int NOTIFICATION_ID = 7002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this service with startForegroundService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File cacheFile = getFileStreamPath(file);
        // Stays ERROR when reading or writing fails.
        String action = BROADCAST_ERROR;
        try {
            // A map in memory wins over the file, so changes made since the last save are kept.
            AudioCacheMap map = AudioCacheService.getMap(file);
            if (map == null) {
                map = cacheFile.exists() ? AudioCacheLoader.read(cacheFile)
                        : new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            }
            // setPath creates the entry first when it is missing; the flag and the state then go
            // on the same entry.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map came from memory, so the file matches it.
            if (AudioCacheSaver.write(map, cacheFile)) {
                action = BROADCAST_SAVED;
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
        }
        // All extras received go back, KEY and PATH included, so the receiver can tell which
        // download this answers.
        Intent reply = new Intent(action).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
