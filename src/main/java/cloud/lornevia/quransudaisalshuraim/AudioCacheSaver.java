/*
 * Writes an in-memory AudioCacheMap to the private file of the same name with Java serialization,
 * the counterpart of AudioCacheLoader. The service enters the foreground when it is created. Then,
 * on its worker thread, it looks the map up with AudioCacheService.getMap, serializes it under the
 * map's lock, and broadcasts SAVED or ERROR locally with the file name. A name with no registered
 * map gives ERROR and leaves the file untouched. AudioCacheUpdater reuses showForeground and
 * write.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "cloud.lornevia.quransudaisalshuraim.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "cloud.lornevia.quransudaisalshuraim.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME  = "cloud.lornevia.quransudaisalshuraim.extra.FILENAME";

    /** The notification channel AudioCacheService creates. */
    private static final String CHANNEL_ID_AUDIO_CACHE = "audio_cache";
    /**
     * Differs from the id AudioCacheUpdater passes to showForeground (7002).
     */
    private static final int NOTIFICATION_ID = 7001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per instance, before any intent is handled.
        showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(file);
        // The && skips the write when no map is registered, so an existing file keeps its old
        // content.
        boolean saved = map != null && write(map, getFileStreamPath(file));
        Intent reply = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Services started with startForegroundService must enter the foreground (from Android O).
     */
    static void showForeground(Service service, int id) {
        // Before Android O there is no foreground requirement and no Notification.Builder
        // constructor that takes a channel, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new Notification.Builder(service, CHANNEL_ID_AUDIO_CACHE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    static boolean write(AudioCacheMap map, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // AudioCacheMap's methods synchronize on the map itself, so holding its lock stops
            // entries from changing while they are serialized.
            synchronized (map) {
                out.writeObject(map);
            }
            return true;
        } catch (IOException e) {
            // A failure to open or write the file turns into false, which the caller reports as
            // ERROR.
            return false;
        }
    }
}
