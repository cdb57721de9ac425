package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index. A playlist's id is the cache prefix it was
 * built with, so a list built again from the same resources is the same playlist.
 */
public class Playlist {

    /**
     * This enum and the two below are saved by name and read back with valueOf. valueOf throws
     * IllegalArgumentException for a name not declared here.
     */
    public enum PlaylistKind {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum RepeatMode {
        OFF,
        /**
         * ONE_TRACK and ALL_TRACKS only matter when next() is called with TRACK_ENDED.
         */
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why next() is called: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public String name;
    public String title;
    public String description;
    public String link;
    public String author;
    public String category;
    /** Assets folder of the tracks whose uri is an asset path. */
    public String folder;
    public ShuffleMode order = ShuffleMode.SEQUENTIAL;
    /** Class name of the screen that shows one item. */
    public String itemClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String cachePrefix;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The screen part of the cache prefix (before its '/'), which the owning screens' class names
     * contain; empty when the prefix has none. Never null.
     */
    public String ownerClassHint;

    /**
     * -1 means no track is selected. setCurrentIndex does not check the range, so getCurrentItem
     * returns null for any out-of-range value.
     */
    private int currentIndex = -1;

    /**************
     * Constructors
     **************/

    private Playlist(String id) {
        this.id = id;
        // Also sets ownerClassHint from the same string.
        setCachePrefix(id);
    }

    /**
     * The playlist that loader has read with load().
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished load(); otherwise json is null and this throws
        // NullPointerException.
        JSONObject json = loader.json;
        // put() with a null value removes the key, so toJson leaves null fields out, and they read
        // back here as null through the fallback.
        id = json.optString("id", null);
        kind = PlaylistKind.valueOf(json.optString("kind", kind.name()));
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        link = json.optString("link", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        folder = json.optString("folder", null);
        order = ShuffleMode.valueOf(json.optString("order", order.name()));
        itemClassName = json.optString("itemClassName", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        setCachePrefix(json.optString("cachePrefix", null));
        // save() always writes "items". currentIndex is not saved, so a loaded playlist starts at
        // -1.
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            items.add(new AudioItem(array.optJSONObject(i)));
        }
    }

    /********
     * Methods
     ********/

    private void setCachePrefix(String prefix) {
        cachePrefix = prefix;
        // Requires indexOf > 0, so a prefix starting with '/' gives no hint. For example,
        // "Abc/list" gives "Abc", and "list" gives "".
        int slash = prefix != null ? prefix.indexOf('/') : -1;
        ownerClassHint = slash > 0 ? prefix.substring(0, slash) : "";
    }

    public static boolean isLoggingEnabled() {
        // Enabled per tag at run time, for example with "adb shell setprop log.tag.Playlist
        // DEBUG".
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * True when the list screen has a saved playlist to load, or tracks of a feed type that are
     * expanded and then saved.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // The file only has to exist; it is not checked to parse.
        if (context.getFileStreamPath("Podcast24224_playlist.json").exists()) {
            return true;
        }
        // One PODCAST entry is enough. valueOf throws IllegalArgumentException for a name not in
        // AudioItem.TrackType.
        for (String type : context.getResources().getStringArray(R.array.Podcast24224_track_types)) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so lists with equal ids but different items count as the same. Two
        // null ids are equal.
        return other != null && ObjectUtil.equals(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns -1 when no item has this uri.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (ObjectUtil.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the previous track, from the first to the last.
     *
     * @return false when the playlist is empty, true when a track is now current.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 (none selected) or 0 this wraps to the last track. For example, with 5 tracks, 0
        // goes to 4.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * MANUAL moves to the next track, from the last to the first. TRACK_ENDED follows repeatMode:
     * ONE_TRACK keeps the current track, ALL_TRACKS goes from the last to the first, OFF stays on
     * the last.
     *
     * @return false when there is no next track to play (an empty list, or the end under OFF),
     * true when the current track is the one to play next.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED) {
            // Only with a valid current track. With -1 it falls through and moves to the first
            // track.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            // An index at or past the last track ends playback unless the mode is ALL_TRACKS, and
            // currentIndex is left unchanged. Under ONE_TRACK this is reached only with an
            // out-of-range index.
            if (currentIndex >= items.size() - 1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
        }
        // Wraps to 0 from the last track or any index past it, and -1 becomes 0. For example, with
        // 3 tracks, 0 goes to 1 and 2 goes to 0.
        currentIndex = currentIndex < items.size() - 1 ? currentIndex + 1 : 0;
        return true;
    }

    /**
     * Holds what the loader constructor reads back, plus the timestamp. state and currentIndex are
     * not saved, and ownerClassHint is rebuilt from cachePrefix.
     */
    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject()
                .put("timestamp", timestamp)
                .put("id", id)
                .put("kind", kind.name())
                .put("name", name)
                .put("title", title)
                .put("description", description)
                .put("link", link)
                .put("author", author)
                .put("category", category)
                .put("folder", folder)
                .put("order", order.name())
                .put("itemClassName", itemClassName)
                .put("repeatMode", repeatMode.name())
                .put("cachePrefix", cachePrefix)
                .put("items", array);
    }

    /**
     * Builds an empty playlist whose id is its cache prefix.
     */
    public static class PlaylistBuilder {
        public String cachePrefix;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode order = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;

        public PlaylistBuilder(Context context) {
        }

        /**
         * This app has no widget, so there is no widget playlist to prefer: returns this builder.
         */
        public PlaylistBuilder useWidgetPlaylistIfFound(Context context) {
            return this;
        }

        public Playlist build() {
            // The cache prefix becomes the id. A null cachePrefix gives a null id, and two such
            // playlists count as the same.
            Playlist playlist = new Playlist(cachePrefix);
            playlist.kind = kind;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.itemClassName = itemClassName;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or reads one back.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel a load. */
        public volatile LoadState state = LoadState.PENDING;

        /** When the playlist was saved, in System.currentTimeMillis() time. */
        public long timestamp;

        private Playlist playlist;

        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Only for a loader built with a playlist; the no-argument loader has none to write.
         * MODE_PRIVATE replaces the whole file.
         */
        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the file for new Playlist(loader, context). Throws FileNotFoundException when
         * there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                // UTF-8, matching how save() writes the file.
                json = new JSONObject(text.toString("UTF-8"));
                // 0 when the file has no timestamp.
                timestamp = json.optLong("timestamp");
            } catch (IOException e) {
                // A failure overwrites CANCELLED with FAILED.
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // A cancel during the read is kept: state stays CANCELLED even though json is set.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist from the parallel track arrays, replacing each podcast feed track by the
     * episodes of its feed.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;

        public String description;
        public String link;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * types holds AudioItem.TrackType names.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The arrays are kept as passed, not copied. titles, descriptions and types must be at
            // least as long as files, because build() reads entry i of each.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Fetches the feeds on the calling thread. Returns null when a feed cannot be fetched or
         * read, or when the expansion is cancelled.
         */
        public Playlist build() {
            // addTracks must have been called first, or files is null. This overwrites CANCELLED,
            // so a cancel() before build() has no effect.
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            // Values set before build() take priority; addFeed only fills those still null or
            // empty.
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.category = category;
            try {
                // Cancellation is checked between tracks. A feed in progress stops at its next
                // parser event.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // An unknown type name throws IllegalArgumentException, which this catch does
                    // not handle.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addFeed(playlist, files[i]);
                    } else {
                        AudioItem item = new AudioItem();
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.uri = files[i];
                        item.type = type;
                        playlist.items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failing feed discards the whole playlist, including tracks already added.
                state = ExpandState.FAILED;
                return null;
            }
            // A cancel returns null even when every track was done, and state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.FINISHED;
            return playlist;
        }

        /**
         * Adds an item per RSS 2.0 &lt;item&gt;, and takes the playlist's own title,
         * description, link and author from the channel where it has none.
         */
        private void addFeed(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException {
            // A 4xx or 5xx response makes getInputStream throw an IOException, which fails the
            // whole build.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Without namespaces, names keep their prefix, e.g. "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // With a null encoding the parser takes it from the XML declaration or the stream.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // Null for text and other non-tag events. The switches below only see
                    // START_TAG, where it is set.
                    String tag = parser.getName();
                    // An item is added even without an enclosure, leaving its uri null.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        playlist.items.add(item);
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem();
                    } else if (item != null) {
                        switch (tag) {
                            case "title":
                                item.title = parser.nextText();
                                break;
                            case "description":
                                item.description = parser.nextText();
                                break;
                            case "enclosure":
                                // The url is an attribute of the empty <enclosure/>, so nextText()
                                // is not used.
                                item.uri = parser.getAttributeValue(null, "url");
                                break;
                            case "pubDate":
                                item.pubDate = parser.nextText();
                                break;
                            case "itunes:author":
                                item.author = parser.nextText();
                                break;
                            case "itunes:duration":
                                item.duration = parseDuration(parser.nextText());
                                break;
                            default:
                                break;
                        }
                    } else if (parser.getDepth() == 3) {
                        // a child of <channel>, not of its <image>
                        switch (tag) {
                            case "title":
                                // A non-empty value already set is kept, so the first feed's
                                // channel values win over later feeds.
                                playlist.title = orElse(playlist.title, parser.nextText());
                                break;
                            case "description":
                                playlist.description = orElse(playlist.description, parser.nextText());
                                break;
                            case "link":
                                playlist.link = orElse(playlist.link, parser.nextText());
                                break;
                            case "itunes:author":
                                playlist.author = orElse(playlist.author, parser.nextText());
                                break;
                            default:
                                break;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String orElse(String value, String other) {
            // An empty string counts as missing, like null.
            return value != null && value.length() > 0 ? value : other;
        }

        /**
         * Reads "SS", "MM:SS" or "HH:MM:SS" as seconds; 0 when it is not a number.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60. For example, "1:02:03" is
                // (1*60+2)*60+3 = 3723, and "90:00" is 5400.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric or empty part makes the whole duration 0, for example "1:xx" or
                // "".
                return 0;
            }
            return seconds;
        }
    }
}
