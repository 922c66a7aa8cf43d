/*
 * A mutable record that AudioCacheMap fills in for each URL; a new item has no file name, is not
 * downloaded, and has status READY and progress 0.
 */
package com.velvino.lagunafflamaoffline;

/**
 * One URL's entry in an AudioCacheMap: its file's name in the cache directory, whether the file is
 * downloaded, and the status and progress of its download.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName;
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
