/*
 * Checks two paths that the per-screen jobs do not reach. The first is which not-loaded status
 * makes a screen ask its playlist manager to expand. The second is how the downloader reports a
 * download that the cache service marks cancelled. Host creates the cache service and hands its
 * binder to any client that binds it.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** The base screen's and its downloader's own branches, beside the jobs that ScreensTest runs. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Skips recorded starts without an action, which Robolectric logs for bindService calls, and
     * recurses to return the first start with an action, or null once none is left; a bind
     * followed by a LOAD start yields the LOAD intent.
     */
    private Intent nextStart(ShadowApplication system) {
        Intent intent = system.getNextStartedService();
        return intent == null || intent.getAction() != null ? intent : nextStart(system);
    }

    @Test
    public void onlyAPlaylistNotFoundIsExpanded() {
        host.bindable(AudioCacheService.class);
        // Setting up the screen is what records the LOAD start asserted below.
        Robolectric.buildActivity(Audio271160.class).setup();
        ShadowApplication system = shadowOf(app);
        String prefix = Audio271160_PlaylistManager.getActionPrefix();
        assertEquals(prefix + "action.LOAD", nextStart(system).getAction());
        Intent notLoaded = new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        // A STALE status must lead to no new start, as the null after idling shows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", "STALE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStart(system));
        // putExtra replaces STATUS on the same intent, so this broadcast differs from the first
        // only in carrying NOT_FOUND.
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", "NOT_FOUND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "action.EXPAND", nextStart(system).getAction());
        assertEquals("Audio271160", Audio271160_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void aCancelledDownloadReportsItsUrlThenFails() {
        host.bindable(AudioCacheService.class);
        List<String> heard = new ArrayList<>();
        AudioDownloader downloader = new AudioDownloader(app, "cancel.cache");
        // Delivers and idles whatever creating the downloader recorded before a download is asked
        // for.
        host.run();
        String url = "http://localhost:8765/track1.wav";
        downloader.download(url, new AudioDownloader.DownloadListener() {
            @Override
            public void onDownloadComplete(DownloadResult result) {
                heard.add("complete " + result.success);
            }

            @Override
            public void onDownloadError(String message, int code) {
                heard.add(message + " " + code);
            }
        });
        // Marking the url cancelled in the service must yield first an error carrying the url with
        // code -3, then a completion with success false, in that order.
        host.service(AudioCacheService.class).setStatus(url, CacheStatus.CANCELLED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(url + " -3", "complete false"), heard);
    }
}
