/*
 * Lets a caller look up the download progress and cache state of a URI.
 */
package cloud.lornevia.quransudaisalshuraim;

public interface CacheStatusProvider {
    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);
}
