/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * item, asset folder and ringtone type from the extras. copy writes the audio into the type's
 * public folder, and register records that file in the media store; the content uri it returns
 * becomes the default sound. copy must run first, since register points the media store at the
 * copied file's path. Either outcome goes out as a local broadcast with no extras, so receivers
 * learn only success or failure.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio file into the public folder for the ringtone type, registers it in the
 * media store and makes it that type's default sound. The outcome is broadcast as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "cloud.lornevia.quransudaisalshuraim.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Success is assumed; only an exception caught below switches this to the error action.
        String action = BROADCAST_RINGTONE_SET;
        try {
            Uri uri = register(copy(item, folder, type), item.title, type);
            // Changing the system default needs permission to write settings; without it the
            // platform throws the SecurityException caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Assets are read from the playlist folder (as in Podcast24224.onPrepareDialog), other items
     * from their path.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; every other value, TYPE_RINGTONE
        // included, goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        // Only the last path segment is kept, so an item uri of "a/b.mp3" becomes b.mp3 in the
        // chosen folder, replacing any file of that name.
        File file = new File(dir, new File(item.uri).getName());
        // For an asset with folder "x" and uri "y.mp3" this opens "x/y.mp3"; a null or empty
        // folder opens the uri itself.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
        // Both streams close when copying ends or fails; the input closes even if opening the
        // output throws.
        try (in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The type is guessed from the file name's extension alone.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set earlier under the same path is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // Turning a refused insert into an IOException makes onHandleIntent broadcast ERROR.
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }
}
