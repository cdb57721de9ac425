package cloud.lornevia.quransudaisalshuraim;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by uri, in least recently used order. Past the capacity the least recently
 * used entry is dropped and its downloaded file deleted. The whole map is written and read by
 * Java serialization (AudioCacheSaver, AudioCacheLoader); every method locks the map because the
 * saver and background tasks use it off the main thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Capacity 0: the first entry added makes the size 1 > 0 and is evicted at once, so this map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean successful);
    }

    /**
     * Transient: the listeners are not serialized and are null in a map read from a file until
     * they are set again.
     */
    public transient StatusCallback statusCallback;
    public transient DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so the iterator's first entry is the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        // containsKey does not count as a use, so checking leaves the eviction order as it is.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        // item() creates a missing entry, and adding it may evict another.
        item(uri).state = state;
        stateChanged(uri, state);
    }

    public synchronized void setSaved(String uri, boolean saved) {
        item(uri).downloaded = saved;
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        stateChanged(uri, state);
    }

    /**
     * A path inside the cache directory is kept as a name relative to it.
     */
    public synchronized void setPath(String uri, String path) {
        String dir = getDirectory() + File.separator;
        // E.g. with directory /d, "/d/a.mp3" is stored as "a.mp3"; paths outside it are kept
        // whole.
        item(uri).fileName = path.startsWith(dir) ? path.substring(dir.length()) : path;
    }

    /**
     * The file path of a tracked uri, or, for any other key, of the file name given as the key
     * (as CacheItem.fileName). Empty when the item has no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Relative names resolve against the directory at the time of the call; absolute ones come
        // back as stored.
        return resolve(item != null ? item.fileName : key);
    }

    /**
     * The path a download of the uri is written to: its last path segment in the cache
     * directory, prefixed with the uri's hash so that equal names of different uris differ.
     */
    public String getTempPath(String uri) {
        // Every character other than letters, digits, underscore, dot and hyphen becomes an
        // underscore.
        String name = getDisplayName(uri).replaceAll("[^\\w.-]", "_");
        // E.g. a hash of 0x1a2b and the name a.mp3 give "1a2b_a.mp3" in the cache directory.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    public String getDisplayName(String uri) {
        // A uri with no path segment is used whole as its display name.
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : uri;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets an empty item, which is returned without being added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over the other map's entries as the newer ones; fields the other entry has left at
     * their defaults keep this map's values.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both locks, this map's first and then the other's.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                // Entries found only in the other map are created here and may evict older ones.
                CacheItem to = item(entry.getKey());
                if (from.state != CacheItem.CacheState.NONE) {
                    to.state = from.state;
                }
                // downloaded is copied only together with a file name, so the flag always goes
                // with the file it refers to.
                if (from.fileName.length() > 0) {
                    to.fileName = from.fileName;
                    to.downloaded = from.downloaded;
                }
                if (from.progress > 0) {
                    to.progress = from.progress;
                }
            }
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // The new entry is the most recent, so with capacity 1 or more an older entry goes.
            // With capacity 0 the new entry itself is evicted, and the returned item is no longer
            // in the map.
            if (items.size() > capacity) {
                evictEldest();
            }
        }
        return item;
    }

    private void evictEldest() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The map cannot be empty here, because an entry was just added.
        Map.Entry<String, CacheItem> eldest = it.next();
        it.remove();
        CacheItem item = eldest.getValue();
        if (item.downloaded) {
            String path = resolve(item.fileName);
            // Only downloaded files are deleted; a failed delete is reported to the listener, not
            // thrown.
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(eldest.getKey(), path, deleted);
            }
        }
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // Absolute names are kept; relative ones are joined to the cache directory.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    private void stateChanged(String uri, CacheItem.CacheState state) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, state);
        }
    }
}
