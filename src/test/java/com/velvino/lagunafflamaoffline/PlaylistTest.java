/*
 * Tests Playlist's loader and expander directly, with no services involved. A playlist built by
 * the expander is saved and read back. Loading must fail on a missing or unparsable file.
 * Cancelling before any work makes both the loader and the expander produce nothing. describe
 * flattens a playlist into one comparable string, which PlaylistManagersTest also uses.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The loader's file rules and the expander's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** All of a playlist's fields and tracks in one line. */
    static String describe(Playlist p) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem t : p.tracks) {
            // Each track becomes title, path, description and type in that order; fields never set
            // print as null.
            tracks.add(t.title + "|" + t.path + "|" + t.description + "|" + t.trackType);
        }
        // Tracks print in List form, so two tracks read "[t1|f1|d1|y1, t2|f2|null|y2]".
        return p.id + "|" + p.name + "|" + p.description + "|" + p.author + "|" + p.category + "|" + p.version + "|" + tracks;
    }

    private static Playlist.PlaylistExpander expander() {
        // Description and category stay unset, which describe shows as null.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        e.author = "a";
        e.version = "v";
        return e;
    }

    @Test
    public void loaderReadsBackWhatWasSavedWithTheSaveTime() throws IOException {
        // The arrays are matched by index: f1, t1, d1 and y1 make the first track, and the null
        // second description carries through as null.
        Playlist saved = expander().addTracks(new String[] {"f1", "f2"}, new String[] {"t1", "t2"},
                new String[] {"d1", null}, new String[] {"y1", "y2"}).build();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "p");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        loader.load(app, "p");
        assertFalse(loader.isPending() || loader.isRunning() || loader.hasFailed() || loader.isCancelled());
        // The loaded timestamp must fall within the save call, which shows the file records when
        // it was saved.
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        assertEquals("id|name|null|a|null|v|[t1|f1|d1|y1, t2|f2|null|y2]", describe(loader.getPlaylist(app)));
    }

    @Test
    public void loaderFailsOnMissingOrUnreadableFileAndSkipsWhenCancelled() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(app, "none");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(missing.hasFailed());
        }
        try (FileOutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // A file that exists but is not a playlist must fail with an IOException other than
        // FileNotFoundException and still mark the loader as failed.
        try {
            bad.load(app, "bad");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            assertTrue(bad.hasFailed());
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting the state field directly cancels the loader before load, which then neither
        // throws for the missing file nor yields a playlist.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "none");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander e = expander();
        assertTrue(e.isPending());
        // Cancelling before addTracks makes build return null even though tracks were supplied.
        e.cancel();
        assertNull(e.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"y"}).build());
        assertTrue(e.isCancelled() && !e.isPending() && !e.isRunning());
    }
}
