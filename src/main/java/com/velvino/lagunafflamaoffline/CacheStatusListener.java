/*
 * A single-method callback, so a lambda can serve as one, as the tests do.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Told of every status an AudioCacheMap sets for a URL.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
