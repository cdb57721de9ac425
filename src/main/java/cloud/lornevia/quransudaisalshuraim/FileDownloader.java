/*
 * Handles download and cancel requests in arrival order on one worker thread and reports each step
 * as a local broadcast. Cancellation is state shared by two threads: onStartCommand marks a URI on
 * the main thread, and download checks for that mark before connecting and after each read. A
 * download streams into the ".part" file, sends progress at most every half second and once more
 * at the end, then renames the file over the target. A cancel whose mark no download has taken is
 * answered when its own queued intent is handled.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. The
 * data goes to a ".part" file next to TO_PATH, which is renamed when complete. Every broadcast
 * carries all the extras of the request back, so the receivers find FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT in it.
 */
public class FileDownloader extends IntentService {
    /**
     * Only this action is tested for; any other intent is handled as a download request.
     */
    private static final String ACTION_CANCEL       = "cloud.lornevia.quransudaisalshuraim.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS  = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR     = "cloud.lornevia.quransudaisalshuraim.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI      = "cloud.lornevia.quransudaisalshuraim.extra.FROM_URI";
    private static final String EXTRA_TO_PATH       = "cloud.lornevia.quransudaisalshuraim.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "cloud.lornevia.quransudaisalshuraim.extra.ACCEPT_HEADER";
    /**
     * Each entry is compared as a prefix of the lower-cased Content-Type, so entries should be
     * lower case: "text/" refuses "Text/HTML; charset=utf-8".
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.lornevia.quransudaisalshuraim.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "cloud.lornevia.quransudaisalshuraim.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES   = "cloud.lornevia.quransudaisalshuraim.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.lornevia.quransudaisalshuraim.extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs whose CANCEL has arrived (on the main thread) and has not yet been acted on by the
     * worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is marked here at once, so the download running on the worker stops at its next
     * read. It is also queued: if no download took the mark by the time it is handled, it is
     * answered with CANCELLED there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a download
        // that is already running.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // remove returns true only when the mark is still there; if a download already took
            // the mark and sent CANCELLED, no second CANCELLED is sent.
            if (cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI))) {
                send(reply(BROADCAST_CANCELLED, intent));
            }
        } else {
            download(intent);
        }
    }

    private void download(Intent intent) {
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        final File part = new File(file.getPath() + ".part");
        // A cancel that arrived before this download began ends it without connecting and without
        // a DOWNLOADING broadcast.
        if (cancelled.remove(uri)) {
            send(reply(BROADCAST_CANCELLED, intent));
            return;
        }
        // DOWNLOADING goes out before connecting, so receivers get it even when the connection
        // then fails.
        send(reply(BROADCAST_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the download before anything is written; a 404,
            // for example, gives the message "HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    if (type.toLowerCase().startsWith(refused)) {
                        sendError(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // 0 when the server gives no length.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting the clock here means the first progress broadcast comes about 500 ms into
            // the transfer.
            long lastReport = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes after each read and before the write, so a cancel stops the
                    // transfer within one 16 KB buffer and leaves the target file untouched.
                    if (cancelled.remove(uri)) {
                        // The stream is closed before the ".part" file is deleted; the later close
                        // by try-with-resources has no further effect.
                        out.close();
                        part.delete();
                        send(reply(BROADCAST_CANCELLED, intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // With reads at 0.3 s, 0.6 s, 1.0 s and 1.2 s, broadcasts go out at 0.6 s and
                    // at 1.2 s, since 1.0 s is only 0.4 s after the last one.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // This final report gives the full byte count even when the last interval was shorter
            // than 500 ms.
            sendProgress(intent, done, total);
            // Any earlier file at the target is removed so the rename can take its place; if the
            // rename then fails, ERROR is sent and the target no longer exists.
            file.delete();
            if (part.renameTo(file)) {
                send(reply(BROADCAST_DOWNLOADED, intent));
            } else {
                sendError(intent, "Unable to write " + file.getPath());
            }
        } catch (IOException e) {
            // Connection, read and write failures all arrive here, and the unfinished ".part" file
            // is removed.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            // This runs on every path, including the early returns for errors and cancels.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String action, Intent request) {
        Intent reply = new Intent(action).putExtras(request);
        // A filter matches only if it lists every category of the intent, so receivers must
        // include Intent.CATEGORY_DEFAULT in their filters.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }

    private void sendProgress(Intent request, long done, long total) {
        // Both counts are longs; a total of 0 means the server sent no length.
        send(reply(BROADCAST_PROGRESS, request)
                .putExtra(EXTRA_PROGRESS_BYTES, done)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void sendError(Intent request, String message) {
        // The message holds the HTTP status, the refused content type, the target path or the
        // exception's text.
        send(reply(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
