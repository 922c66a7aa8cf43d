/*
 * Opens every screen in MainActivity.SCREENS from the launcher and checks what a user meets: the
 * track list, the playlist broadcasts, downloading and playing a tapped track, and the info dialog
 * shown on a long press. One local HTTP server on port 8765 answers all tests and counts requests.
 * It serves a small body for every path except the third track, which gets 404. Each test has a
 * new Host with the cache service bindable. open and tap run the started services afterwards, and
 * await polls for work that Host does not drive.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Each screen as a user meets it: opened from the launcher, a tap on a track, a long press, with
 * the audio host played by a local server that serves the first two tracks and lacks the third.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private static HttpServer server;
    /**
     * Counts requests across all tests, so each test compares against the value it read before
     * acting.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private final int position;
    private Host host;
    private String[] urls;
    private String[] titles;

    /**
     * The name only labels the run; the position picks both the screen and its launcher entry.
     */
    public ScreensTest(String name, int position) {
        this.position = position;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < MainActivity.SCREENS.size(); i++) {
            screens.add(new Object[] {MainActivity.SCREENS.get(i).getSimpleName(), i});
        }
        return screens;
    }

    /** Started once for all screens (JUnit's class hooks run both outside and inside the sandbox here). */
    private static synchronized void startAudioHost() throws Exception {
        // The null check under synchronized makes every later call return at once, since the fixed
        // port can be bound only once.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean served = !exchange.getRequestURI().getPath().equals("/track3.wav");
            // The body is "RIFF" followed by the request path, so the first track's cached file
            // reads "RIFF/track1.wav".
            byte[] body = ("RIFF" + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (served) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @Before
    public void setUp() throws Exception {
        startAudioHost();
        AudioCacheService.registerCache(MainActivity.SCREENS.get(position).getSimpleName() + ".cache", null);
        host = new Host();
        host.bindable(AudioCacheService.class);
        // Every media source reports a 1000 ms duration and a preparation delay of zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles);
    }

    private AudioScreen open() {
        return host.open(Robolectric.buildActivity(MainActivity.class).setup().get(), position);
    }

    private static List<String> listed(AudioScreen screen) {
        ListView tracks = screen.findViewById(R.id.tracks);
        List<String> listed = new ArrayList<>();
        // A missing adapter yields an empty list rather than a failure.
        for (int i = 0; tracks.getAdapter() != null && i < tracks.getAdapter().getCount(); i++) {
            listed.add((String) tracks.getAdapter().getItem(i));
        }
        return listed;
    }

    private void tap(AudioScreen screen, int track) {
        ((ListView) screen.findViewById(R.id.tracks)).performItemClick(null, track, 0);
        // Host delivers whatever services the tap started before the test reads any results.
        host.run();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // work posted from other threads can run, then fails if the condition is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String cachedPath(int track) {
        return host.service(AudioCacheService.class).getFilePath(urls[track]);
    }

    @Test
    public void opensFromTheLauncherExpandingFirstThenLoading() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"));
        AudioScreen first = open();
        assertEquals(Arrays.asList(titles), listed(first));
        // The first open has no saved file, so the manager expands and saves, leaving a file named
        // after the screen in the files directory.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(new File(first.getFilesDir(), first.getClass().getSimpleName() + ".playlist").exists());
        broadcasts.clear();
        first.keepPlaylist(null);
        // A second open with the file present loads it, heard as a lone PLAYLIST_LOADED.
        assertEquals(Arrays.asList(titles), listed(open()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
    }

    private IntentFilter filter(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        String prefix = "com.velvino.lagunafflamaoffline." + MainActivity.SCREENS.get(position).getSimpleName() + ".PlaylistManager.broadcast.";
        for (String broadcast : broadcasts) {
            filter.addAction(prefix + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void tapDownloadsThenPlaysFromTheCache() {
        AudioScreen screen = open();
        int before = requests.get();
        tap(screen, 0);
        String path = cachedPath(0);
        // One tap costs exactly one request, and the cached file holds the served body.
        assertEquals(before + 1, requests.get());
        assertEquals("RIFF/track1.wav", new String(readAll(path)));
        AudioService audio = host.service(AudioService.class);
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        audio.player.stop();
        // Tapping again after stopping makes no new request, so playback comes from the cached
        // file.
        tap(screen, 0);
        assertEquals(before + 1, requests.get());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        tap(screen, 2);
        // The third track gets 404, which the screen reports with a toast naming its URL.
        assertEquals(screen.getString(R.string.unable_to_download, urls[2]), ShadowToast.getTextOfLatestToast());
    }

    private static byte[] readAll(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        AudioScreen screen = open();
        String[] descriptions = screen.getResources().getStringArray(R.array.playlist_descriptions);
        ListView tracks = screen.findViewById(R.id.tracks);
        // Track 1 has no cached file yet, so its dialog shows only its URL or description and no
        // metadata.
        screen.onItemLongClick(tracks, null, 1, 1);
        String shown = text(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(urls[1]) || shown.contains(descriptions[1]));
        assertFalse(shown.contains("Artist"));

        tap(screen, 0);
        String path = cachedPath(0);
        // The metadata is registered on track 0's cached path so that retrieving it from there
        // returns these values.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Kept so the wait below can tell a newly shown dialog from this earlier one.
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        screen.onItemLongClick(tracks, null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // ProgressDialog is itself an AlertDialog, so the wait excludes it and ends only at the
        // dialog carrying the metadata.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != fallback && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        shown = text(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(titles[0]) && shown.contains("Artist") && shown.contains("Album"));
        assertTrue(shown, shown.contains(urls[0]) || shown.contains(descriptions[0]));
        screen.onItemLongClick(tracks, null, 2, 2); // no cached file: the fallback, after the first track's info
        shown = text(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, (shown.contains(urls[2]) || shown.contains(descriptions[2])) && !shown.contains("Artist"));

        tap(screen, 1);
        // Making the retriever throw for track 1's cached file must lead the screen to show a
        // toast instead of an info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath(1)), new IllegalArgumentException());
        screen.onItemLongClick(tracks, null, 1, 1);
        String unreadable = screen.getString(R.string.unable_to_get_track_info);
        await(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(AlertDialog dialog) {
        // Joins title and message so that one contains check covers both.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }
}
