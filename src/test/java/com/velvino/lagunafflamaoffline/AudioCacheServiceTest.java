/*
 * Runs AudioCacheService end to end. A loopback HttpServer serves a 20000-byte track, an HTML page
 * and a slow track; the service is bound through its ServiceBinder, and a local receiver records
 * every broadcast so tests can check their order and extras. Each test selects its own cache file
 * first, starts work through the service's methods or start intents, and calls host.run() before
 * checking broadcasts, statuses and files. AsyncTask work runs inline.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache jobs, through AudioCacheService bound as a client binds it, against a local HTTP host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra-name prefix, the same one FileDownloader uses for its extras.
     */
    private static final String X = "com.velvino.lagunafflamaoffline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> got = new ArrayList<>();
    private final byte[] track = new byte[20000];
    /**
     * Counts hits on /track.wav, so a second request for a cached track would show up as 2.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened by the slow handler once its request arrives, so the cancel waits until that download
     * is really under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final int[] notified = new int[2]; // the download notification's progress and max
    /**
     * Keeps every broadcast in arrival order; on PROGRESS it also copies the download
     * notification's progress and max.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // the service, registered first, has already updated its notification
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                notified[0] = shadowOf(notification).getProgress();
                notified[1] = shadowOf(notification).getMax();
            }
        }
    };
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run, so a downloaded file can be compared
        // byte for byte.
        new Random(1).nextBytes(track);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Contexts match on the path only, so /track.wav?1 and /track.wav?2 also reach this
        // handler and count as requests.
        server.createContext("/track.wav", ex -> {
            requests.incrementAndGet();
            reply(ex, "audio/wav", track);
        });
        server.createContext("/page", ex -> reply(ex, "text/html", "<html></html>".getBytes()));
        // Sends 100 chunks of 1000 bytes 50 ms apart, about five seconds for the declared 100000
        // bytes, so a cancel lands mid-transfer.
        server.createContext("/slow.wav", ex -> {
            slowStarted.countDown();
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 100000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool lets the slow response keep streaming while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // AsyncTask background work runs inline on the calling thread, not on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        host.bindable(AudioCacheService.class);
        // The connection arrives asynchronously, so service stays null until onServiceConnected
        // has run.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.PROGRESS");
        // The receiver listens for the service's AudioCache broadcasts plus FileDownloader's
        // PROGRESS, which fills notified.
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host.idle();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, cutting off a slow response that is still
        // streaming.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The last AudioCache broadcast of that kind whose extra has that value, or null. */
    private Intent last(String broadcast, String extra, String value) {
        Intent found = null;
        for (Intent intent : got)
            if (intent.getAction().endsWith("AudioCache.broadcast." + broadcast) && value.equals(intent.getStringExtra(X + extra)))
                found = intent;
        return found;
    }

    private Intent action(String action) {
        // An explicit intent for one of the service's start actions, for example
        // AudioCache.action.DOWNLOAD.
        return new Intent("com.velvino.lagunafflamaoffline.AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    @Test
    public void downloadsATrackOnceAndKnowsItsFile() throws IOException {
        service.selectFile("download.cache");
        String url = url("/track.wav");
        // download is expected to return true here, and again below for the already cached URL.
        assertTrue(service.download(url, false, false, null));
        host.run();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got)
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "FILE")))
                statuses.add(intent.getStringExtra(X + "STATUS"));
        // A fresh download reports exactly these three statuses, in this order, with its URL in
        // the FILE extra.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // At the last PROGRESS the notification stood at 20000 of 20000, the whole track.
        assertArrayEquals(new int[] {track.length, track.length}, notified);
        String path = last("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(url, service.getCachedUrl(path));

        assertTrue(service.download(url, false, false, null));
        host.run();
        assertEquals(path, last("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        // Still one request: the second download was answered from the cache with
        // ALREADY_IN_CACHE.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped()); // no download notification for a cached track
    }

    @Test
    public void cancelsARunningDownloadAndDeletesACachedFile() throws InterruptedException {
        service.selectFile("cancel.cache");
        String url = url("/track.wav"), slow = url("/slow.wav");
        service.download(url, false, false, null);
        host.run();
        // The slow download's start intent is delivered by hand, and the test waits for the server
        // to see the request before cancelling.
        service.download(slow, false, false, null);
        host.deliver(shadowOf(app).getNextStartedService());
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // The next started intent is the cancel's; delivering it lets the running download see its
        // URL marked and stop.
        host.deliver(shadowOf(app).getNextStartedService());
        host.run();
        assertEquals(CacheStatus.CANCELLED, service.getItem(slow).status);
        // The partial file is gone, as with any download that doesn't end DOWNLOADED.
        assertFalse(new File(service.getFilePath(slow)).exists());

        String path = service.getFilePath(url);
        assertTrue(service.deleteCache(url));
        host.run();
        // DELETED names the removed file in TO_PATH.
        assertEquals(path, last("DELETED", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInErrorNamingTheUrl() {
        service.selectFile("errors.cache");
        String missing = url("/missing.wav"), page = url("/page");
        service.download(missing, false, false, null);
        service.download(page, false, false, null);
        // Both downloads are queued before a single run, and each must still end in ERROR on its
        // own.
        host.run();
        assertEquals(CacheStatus.ERROR, service.getItem(missing).status);
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        // Here the ERROR broadcast names the URL in FILE; the message holds the HTTP status for
        // one URL and the rejected MIME type for the other.
        assertTrue(last("ERROR", "FILE", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(last("ERROR", "FILE", page).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cachesAreSavedLoadedBackAndMerged() {
        String one = url("/track.wav?1"), two = url("/track.wav?2");
        service.selectFile("first.cache");
        service.download(one, false, false, null);
        host.run();
        // Switching files saves the cache being left, which the SAVED broadcast for first.cache
        // confirms.
        service.selectFile("second.cache");
        host.run();
        assertNotNull(last("SAVED", "FILENAME", "first.cache"));
        service.download(two, false, false, null);
        host.run();

        AudioCacheService.registerCache("first.cache", null); // no longer in memory
        // With no copy in memory, selecting first.cache reads it from its file and sends LOADED;
        // only the first URL is in it.
        service.selectFile("first.cache");
        host.run();
        assertNotNull(last("LOADED", "FILENAME", "first.cache"));
        assertTrue(service.isCached(one));
        assertFalse(service.hasItem(two));

        // Merging takes second.cache's entries into the selected cache and then deletes that file.
        service.mergeAndDelete("second.cache");
        host.run();
        assertTrue(service.isCached(one) && service.isCached(two));
        assertFalse(app.getFileStreamPath("second.cache").exists());
    }

    @Test
    public void aDownloadFinishedAfterItsCacheWasLeftIsRecordedThere() throws IOException {
        String url = url("/track.wav");
        service.selectFile("left.cache");
        host.run();
        // The download is queued while left.cache is selected, and the switch to next.cache
        // happens before it runs.
        service.download(url, false, false, null);
        service.selectFile("next.cache");
        host.run();
        assertNotNull(last("DOWNLOADED", "FROM_URI", url));
        assertFalse(service.isCached(url));
        // The result went to the file of the cache that asked for it, read here straight from
        // disk.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("left.cache")).isCached(url));
    }

    @Test
    public void theStartActionsDoWhatTheirCallsDo() throws InterruptedException {
        String url = url("/track.wav");
        service.selectFile("intents.cache");
        // The DOWNLOAD start action with FROM_URI does what a download call with that URL does.
        host.deliver(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
        host.run();
        assertTrue(service.isCached(url));

        // Clearing got makes each check below see only the broadcasts from the step just before
        // it.
        got.clear();
        host.deliver(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertNull(last("SAVED", "FILENAME", "intents.cache")); // saved after the download, unchanged since
        // An unconditional save, with a status change made while it is under way; that change must
        // make the next ONLY_IF_CHANGED save write again.
        host.deliver(action("SAVE_CACHE"));
        Thread.sleep(2); // the service tells changes by the real clock's milliseconds
        service.setStatus(url, CacheStatus.DOWNLOADED); // a change while the save runs
        Thread.sleep(2);
        host.run();
        got.clear();
        host.deliver(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertNotNull(last("SAVED", "FILENAME", "intents.cache"));
        Thread.sleep(2);
        // Deleting the track is another change, so the following conditional save writes too.
        host.deliver(action("DELETE").putExtra(X + "FROM_URI", url));
        host.run();
        assertNotNull(last("DELETED", "FROM_URI", url));
        host.deliver(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertNotNull(last("SAVED", "FILENAME", "intents.cache"));

        // Reloading from the file shows that the deletion was saved: the URL is no longer cached.
        host.deliver(action("LOAD_CACHE"));
        host.run();
        assertNotNull(last("LOADED", "FILENAME", "intents.cache"));
        assertFalse(service.isCached(url));
    }
}
