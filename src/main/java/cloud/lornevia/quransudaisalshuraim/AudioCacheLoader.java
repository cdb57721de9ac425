/*
 * Loads a serialized AudioCacheMap from the app's private files on the IntentService worker
 * thread, registers it with AudioCacheService.putMap under its file name, and answers with a local
 * broadcast. The request names the file and may set a merge flag, and the reply carries both back
 * so the receiver can match it to its request. Requests are handled one at a time, in the order
 * they arrive.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's files, registers the map with
 * AudioCacheService.putMap and replies LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Replies also carry Intent.CATEGORY_DEFAULT, so a receiver's filter must accept that category
     * as well as the action.
     */
    private static final String BROADCAST_LOADED         = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR          = "cloud.lornevia.quransudaisalshuraim.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME           = "cloud.lornevia.quransudaisalshuraim.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE   = "cloud.lornevia.quransudaisalshuraim.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        File cacheFile = getFileStreamPath(file);
        String action;
        // A missing file is reported apart from an unreadable one, so the receiver can tell the
        // two cases apart.
        if (!cacheFile.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // putMap is reached only after the whole object has been read and cast, so a
                // failed read leaves the map held by the service as it was.
                AudioCacheService.putMap(file, read(cacheFile));
                action = BROADCAST_LOADED;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, file);
        // Defaults to false when the request did not set it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Also used by AudioCacheUpdater. The cast throws ClassCastException when the file holds
     * another type, and callers catch it. try-with-resources closes the stream whether or not the
     * read succeeds.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
