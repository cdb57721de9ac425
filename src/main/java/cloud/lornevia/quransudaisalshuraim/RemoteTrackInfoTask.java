package cloud.lornevia.quransudaisalshuraim;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (7.html at the server root) and fills a
 * {@link StreamInfo} from it. Any failure gives {@link StreamInfo#empty()}.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Codes passed to onError: -1 the server did not answer 200 OK, -2 it could not be reached,
     * -3 its page was not a status line. uri is the stream uri whose page failed.
     */
    interface StreamInfoListener {
        void onStreamInfo(StreamInfo info);

        void onError(String uri, int code);
    }

    /**
     * Optional; told about each result and each failure, on the worker thread.
     */
    StreamInfoListener streamInfoListener;

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String uri = uris[0];
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path "/7.html" keeps the stream's scheme, host and port but
            // drops its path and query. For example, a stream under /stream on port 8000 gives
            // /7.html on port 8000.
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast serves the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(uri, -1);
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
            reader.close();
            // The body is "current,status,peak,max,unique,bitrate,song"; the song may hold commas.
            String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields, including an empty page, is code -3.
            if (values.length < 7) {
                return fail(uri, -3);
            }
            StreamInfo info = new StreamInfo();
            // A non-numeric field throws NumberFormatException, which is reported as -3, the same
            // as a short line.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.description = values[6].trim();
            // Called on the worker thread, before the result is returned.
            if (streamInfoListener != null) {
                streamInfoListener.onStreamInfo(info);
            }
            return info;
        } catch (NumberFormatException e) {
            return fail(uri, -3);
        } catch (IOException e) {
            // Failing to connect and failing to read after a 200 are both code -2.
            return fail(uri, -2);
        } finally {
            // Runs on every path, including the early failures, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StreamInfo fail(String uri, int code) {
        if (streamInfoListener != null) {
            streamInfoListener.onError(uri, code);
        }
        return StreamInfo.empty();
    }
}
