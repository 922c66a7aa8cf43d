package com.velvino.lagunafflamaoffline;

/**
 * Marks the service that keeps the audio cache (AudioCacheService); clients reach it through its
 * ServiceBinder.
 */
public interface CacheListener {
}
