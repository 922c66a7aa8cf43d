/*
 * Keeps per-URL cache entries in insertion order and caps their number. Each new URL that pushes
 * the count past maxSize evicts the oldest entry and deletes that entry's downloaded file. Setters
 * create an entry on first use; getters never do. save and load carry only the URL, the file name
 * and the downloaded flag, so status and progress start empty after a load.
 */
package com.velvino.lagunafflamaoffline;

import android.net.Uri;

import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, by URL. The downloaded files live in one cache directory;
 * past maxSize items the oldest one is dropped and its file deleted. Saved and loaded by the cache
 * services, which may run on other threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fileUrl, String filename, boolean success);
    }

    /**
     * With a limit of zero every entry put in is evicted at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    CacheStatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // A default LinkedHashMap keeps insertion order, and putting an existing key again does
        // not move it. Example with maxSize 2: adding a, b, then c evicts a.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put while the eldest entry is still present, which lets
                // getFilePath below still resolve its name.
                if (size() <= maxSize)
                    return false;
                String path = getFilePath(eldest.getKey());
                // Only a file marked downloaded that still exists is deleted and reported; the
                // entry is dropped either way by returning true.
                if (eldest.getValue().downloaded && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /** The item of a URL, created when it is new. */
    private CacheItem item(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        // Inserting a new entry can evict the eldest one, so a setter on a new URL may delete
        // another URL's file.
        if (item == null) {
            item = new CacheItem();
            items.put(fileUrl, item);
        }
        return item;
    }

    public synchronized void setFileName(String fileUrl, String fileName) {
        item(fileUrl).fileName = fileName;
    }

    public synchronized void setDownloaded(String fileUrl, boolean downloaded) {
        item(fileUrl).downloaded = downloaded;
    }

    public synchronized void setStatus(String fileUrl, CacheStatus status) {
        item(fileUrl).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(fileUrl, status);
    }

    public synchronized void setProgress(String fileUrl, int progress) {
        item(fileUrl).progress = progress;
    }

    public synchronized void setProgressWithStatus(String fileUrl, int progress, CacheStatus status) {
        setProgress(fileUrl, progress);
        setStatus(fileUrl, status);
    }

    /** Null for a URL without an item. */
    public synchronized CacheStatus getStatus(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null ? item.status : null;
    }

    public synchronized boolean hasItem(String fileUrl) {
        return items.containsKey(fileUrl);
    }

    public synchronized CacheItem getItem(String fileUrl) {
        return items.get(fileUrl);
    }

    public synchronized boolean isCached(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null && item.downloaded;
    }

    /** The path of the URL's file in the cache directory; "" while it has no file name. */
    public synchronized String getFilePath(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null && item.fileName != null ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    /** The URL whose downloaded file is at filePath; "" for none. */
    public synchronized String getCachedUrl(String filePath) {
        // Linear scan comparing whole path strings, so filePath must be built the same way
        // getFilePath builds it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (entry.getValue().downloaded && getFilePath(entry.getKey()).equals(filePath))
                return entry.getKey();
        return "";
    }

    /** The app's cache directory (Android points java.io.tmpdir at it), audio folder. */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** One name for one URL, with the extension of the URL's last path segment. */
    public String createFileName(String fileUrl) {
        // Example: .../song.mp3 yields the URL's name-based UUID followed by .mp3. A segment with
        // no dot, a segment whose only dot is its first character, or a URL with no path adds
        // nothing.
        String segment = Uri.parse(fileUrl).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // nameUUIDFromBytes hashes the URL's bytes, so the same URL always gets the same name.
        return UUID.nameUUIDFromBytes(fileUrl.getBytes(StandardCharsets.UTF_8)) + (dot > 0 ? segment.substring(dot) : "");
    }

    /** Takes in the other map's items; where both hold a URL, the other map's item wins. */
    public synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so merging can evict this map's oldest entries past maxSize and
        // delete their files.
        items.putAll(other.items);
    }

    public synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Layout: an int count, then for each entry the URL, the file name with null written
            // as an empty string, and the downloaded flag.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName != null ? entry.getValue().fileName : "");
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    /** A missing file is a FileNotFoundException. */
    public static AudioCacheMap load(File file) throws IOException {
        // Loaded with the default size and no delete listener. A file with more entries than that
        // evicts its oldest ones while loading, deleting their downloaded files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                String fileName = in.readUTF();
                // An empty name read back becomes null again, undoing save's mapping.
                item.fileName = fileName.isEmpty() ? null : fileName;
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }
}
