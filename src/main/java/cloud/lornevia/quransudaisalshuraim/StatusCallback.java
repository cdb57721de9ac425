/*
 * Receives an item's new cache state, keyed by the item's uri.
 */
package cloud.lornevia.quransudaisalshuraim;

public interface StatusCallback {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
