/*
 * Runs one load, expand, save, stale and cancel sequence against the playlist manager of each
 * listed screen, finding the class by name. setUp finds the manager's static setter, getter and
 * status method by signature, clears the current playlist and registers a receiver for the
 * manager's broadcasts. send builds an action intent with extras and has Host deliver it and drain
 * the loopers. It returns only the broadcasts that this one intent caused, each recorded as its
 * last action segment plus any STATUS extra.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Drives every playlist manager by intents, as its screen does, and reads its local broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this prefix for every manager, unlike the actions, which carry the screen's
     * name.
     */
    private static final String EXTRA = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number is appended to "Audio271" to name a screen, and the runner makes one test
        // instance per entry, named after it.
        for (int n : new int[] {155, 156, 158, 159, 160, 161, 170, 172, 174, 175, 176, 177, 178, 179, 182, 183,
                184, 185, 186, 187, 189, 190, 191, 193, 194, 197, 198, 199, 200, 202, 203, 204, 206, 207, 208, 210,
                212, 213, 216, 218, 222, 224, 225}) {
            list.add(new Object[] {"Audio271" + n});
        }
        return list;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only what follows the last dot, so a not-found load reads "PLAYLIST_NOT_LOADED
            // NOT_FOUND" and a broadcast without status reads its bare name.
            received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
    };
    private Class<?> manager;
    private Method setter, getter, statusGetter;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // Methods are matched by signature alone, with names unchecked: static void taking a
        // Playlist sets the current playlist, static Playlist with no arguments reads it, and
        // static PlaylistStatus taking a ContextWrapper reports the status.
        for (Method m : manager.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            List<Class<?>> params = Arrays.asList(m.getParameterTypes());
            if (m.getReturnType() == void.class && params.equals(List.of(Playlist.class))) {
                setter = m;
            } else if (m.getReturnType() == Playlist.class && params.isEmpty()) {
                getter = m;
            } else if (m.getReturnType() == PlaylistStatus.class && params.equals(List.of(ContextWrapper.class))) {
                statusGetter = m;
            }
        }
        // The cast passes one null argument rather than a null varargs array, so each test starts
        // with no current playlist.
        setter.invoke(null, (Object) null);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadExpandSaveErrorsAndCancel() throws Exception {
        String file = screen + ".playlist";
        // With no file and no current playlist, each action fails in turn, and the status follows
        // each step: a load finds nothing, a load without FILENAME errors, and expanding and
        // saving both report errors.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send("LOAD", "FILENAME", file));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(List.of("ERROR ERROR_LOADING"), send("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), expand(file));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(List.of("ERROR ERROR_SAVING"), send("SAVE", "FILENAME", file));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        // Every header field is set so that describe can show expanding keeps them and fills in
        // only the tracks from the resource arrays.
        Playlist source = new Playlist();
        source.id = screen;
        source.name = "Laguna";
        source.description = "d";
        source.author = "a";
        source.category = "c";
        source.version = "v";
        setter.invoke(null, source);
        // One expand with SAVE_AFTER_EXPANDING yields two broadcasts, writes the file, and makes
        // the expanded playlist the very instance AudioService holds.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand(file));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(file).isFile());
        String expanded = PlaylistTest.describe(current());
        assertEquals(screen + "|Laguna|d|a|c|v|[Track 1|http://localhost:8765/track1.wav|Placeholder track 1|audio/wav, "
                + "Track 2|http://localhost:8765/track2.wav|Placeholder track 2|audio/wav, "
                + "Track 3|http://localhost:8765/track3.wav|Placeholder track 3|audio/wav]", expanded);
        assertSame(current(), AudioService.playlist);

        // Clearing the current playlist forces the next load to read the file, and the result must
        // describe the same as the expanded one.
        setter.invoke(null, (Object) null);
        assertEquals(List.of("PLAYLIST_LOADED"), send("LOAD", "FILENAME", file));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded, PlaylistTest.describe(current()));
        assertSame(current(), AudioService.playlist);
        assertEquals(List.of("PLAYLIST_SAVED"), send("SAVE", "FILENAME", file));
        assertEquals(PlaylistStatus.SAVED, status());

        // The sleep makes the saved file at least 5 ms old, so a MAX_AGE of 1 ms reports it STALE
        // instead of loading it.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send("LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status());

        // After CANCEL, later loads and expands report cancelled, and the playlist already current
        // stays unchanged.
        send("CANCEL");
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send("LOAD", "FILENAME", file));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), expand(file));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(expanded, PlaylistTest.describe(current()));
    }

    @Test
    public void aCancelBeforeTheFirstExpandIsReportedOnce() throws Exception {
        // Cancelling before any expand must still produce exactly one broadcast, which the
        // one-element list checks.
        send("CANCEL");
        Playlist source = new Playlist();
        source.id = screen;
        setter.invoke(null, source);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), expand(screen + ".playlist"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private List<String> expand(String file) {
        // The four resource array ids supply the tracks; SAVE_AFTER_EXPANDING true asks for a save
        // to FILENAME right after the expand.
        return send("EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types,
                "FILENAME", file, "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers one intent with the given extras (name, value, ...) and returns the broadcasts it caused. */
    private List<String> send(String action, Object... extras) {
        Intent intent = new Intent(prefix() + "action." + action).setClass(app, manager);
        // Extras come in name, value pairs; a value that is not a String, Integer or Long is cast
        // to Boolean, so any other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            String key = EXTRA + extras[i];
            if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else {
                intent.putExtra(key, (boolean) (Boolean) value);
            }
        }
        // Clearing first and copying afterwards keep earlier and later broadcasts out of the
        // returned list.
        received.clear();
        // idle after deliver runs the queued worker and main looper tasks, so the broadcasts this
        // intent caused are received before returning.
        host.deliver(intent);
        host.idle();
        return new ArrayList<>(received);
    }

    private String prefix() {
        return "com.velvino.lagunafflamaoffline." + screen + ".PlaylistManager.";
    }

    private Playlist current() throws Exception {
        return (Playlist) getter.invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // The Application is passed as the ContextWrapper argument.
        return (PlaylistStatus) statusGetter.invoke(null, app);
    }
}
