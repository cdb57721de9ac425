package cloud.lornevia.quransudaisalshuraim;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. uri is an http(s) URL, a file path, or a path relative to the
 * playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the Podcast24224_track_types array.
     */
    public enum TrackType {
        /** A plain audio file. */
        AUDIO,
        /** A live stream: it can only be streamed. */
        LIVE_STREAM,
        /** A podcast feed, expanded into its episodes by Playlist.PlaylistExpander. */
        PODCAST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String author;
    public String album;
    /** The publication date as the feed writes it; DateParser reads it. */
    public String pubDate;
    /** In seconds; 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.AUDIO;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields must be read in the same order writeToParcel writes them.
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.author = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**************
     * Constructors
     **************/

    public AudioItem() {
    }

    AudioItem(JSONObject json) {
        // The null fallback keeps absent keys null rather than empty.
        title = json.optString("title", null);
        description = json.optString("description", null);
        uri = json.optString("uri", null);
        author = json.optString("author", null);
        album = json.optString("album", null);
        pubDate = json.optString("pubDate", null);
        // A missing duration becomes 0, meaning unknown.
        duration = json.optInt("duration");
        // A missing type means AUDIO; a name that is not a TrackType throws
        // IllegalArgumentException.
        type = TrackType.valueOf(json.optString("type", TrackType.AUDIO.name()));
    }

    /********
     * Methods
     ********/

    /**
     * An item with no uri, which is the same item as none.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * True when both are null or both name the same uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote audio file, not a live stream or a feed.
     */
    public boolean isDownloadable() {
        return isRemote() && type == TrackType.AUDIO;
    }

    public boolean isPlaylistFile() {
        return type == TrackType.PODCAST;
    }

    /**
     * A path with no scheme that is not absolute: it is read from the assets.
     */
    public boolean isAsset() {
        return isLocal() && !uri.startsWith("/") && uri.indexOf(':') < 0;
    }

    public boolean isLocal() {
        // Any non-empty uri that is not http(s), including other schemes, counts as local.
        return !isUnavailable() && !isRemote();
    }

    public boolean isStreamOnly() {
        return type.isLive();
    }

    public boolean isUnavailable() {
        return uri == null || uri.length() == 0;
    }

    JSONObject toJson() throws JSONException {
        // put with a null value removes the key, so null fields are left out and read back as
        // null.
        return new JSONObject()
                .put("title", title)
                .put("description", description)
                .put("uri", uri)
                .put("author", author)
                .put("album", album)
                .put("pubDate", pubDate)
                .put("duration", duration)
                .put("type", type.name());
    }

    /***********
     * Overrides
     ***********/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(author);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }
}
