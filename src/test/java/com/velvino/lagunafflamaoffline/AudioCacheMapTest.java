/*
 * Tests on one AudioCacheMap of capacity 10 with no deletion callback, plus extra maps where a
 * case needs them.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheMap's own rules: merge, status, file names, size. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap(10, null);

    @Test
    public void mergeTakesInTheOtherMapsItemsAndTheirStateWins() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setDownloaded("a", true);
        map.setDownloaded("b", true);
        // b is downloaded in map but not in other; after merge, other's false wins.
        other.setDownloaded("b", false);
        other.setDownloaded("c", true);
        map.merge(other);
        assertTrue(map.isCached("a"));
        assertFalse(map.isCached("b"));
        assertTrue(map.isCached("c"));
    }

    @Test
    public void setStatusCreatesTheItemAndReportsTheStatus() {
        List<String> reported = new ArrayList<>();
        // A lambda serves as the listener and records each report as "url STATUS".
        map.statusListener = (url, status) -> reported.add(url + " " + status);
        // An unknown URL has no status at all, null rather than READY; setProgressWithStatus then
        // creates the item.
        assertNull(map.getStatus("a"));
        map.setProgressWithStatus("a", 5, CacheStatus.QUEUED);
        assertEquals(CacheStatus.QUEUED, map.getStatus("a"));
        assertEquals(5, map.getItem("a").progress);
        assertEquals(List.of("a QUEUED"), reported);
    }

    @Test
    public void eachUrlHasOneFileNameAndItsFileIsInTheCacheDirectory() {
        // The URL has a query string, yet the name must still end in .wav, so the extension is
        // taken from the path, not the query.
        String url = "http://localhost/x/a.wav?v=1";
        String name = map.createFileName(url);
        assertEquals(name, map.createFileName(url));
        // The same file name under another directory gives a different name, so names aren't just
        // the last path segment.
        assertNotEquals(name, map.createFileName("http://localhost/y/a.wav"));
        assertTrue(name.endsWith(".wav"));
        // A URL whose path has no file name gets a name with no dot.
        assertFalse(map.createFileName("http://localhost/").contains("."));

        map.setFileName(url, name);
        String path = new File(map.getCacheDirectory(), name).getPath();
        assertEquals(path, map.getFilePath(url));
        assertEquals("", map.getCachedUrl(path)); // not downloaded yet
        map.setDownloaded(url, true);
        assertEquals(url, map.getCachedUrl(path));
    }

    @Test
    public void pastItsSizeTheMapDropsTheOldestItemAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, so a second URL pushes out the first; the callback receives the evicted URL,
        // its path and whether the delete succeeded.
        AudioCacheMap small = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + " " + success));
        small.setFileName("a", "AudioCacheMapTest-a.wav");
        small.setDownloaded("a", true);
        File file = new File(small.getFilePath("a"));
        file.getParentFile().mkdirs();
        // createNewFile returns false when a file from an earlier run is still there, and exists
        // covers that case.
        assertTrue(file.createNewFile() || file.exists());
        small.setFileName("b", "AudioCacheMapTest-b.wav");
        assertFalse(small.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }
}
