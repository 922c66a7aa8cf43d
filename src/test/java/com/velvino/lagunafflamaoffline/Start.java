/*
 * Launches the launcher under Robolectric and prints its list; if the screen property names a
 * launcher item, the first match is opened through Host and its track list printed, otherwise the
 * test fails.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, doing the host's part: launches the launcher and prints what it
 * lists; with -Dscreen=Audio2711NN it opens that screen from the launcher and prints its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        host.bindable(AudioCacheService.class);
        // setup() runs the activity through its creation lifecycle before the adapter is read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(launcher.getListAdapter());
        String screen = System.getProperty("screen");
        // Without the property, only the launcher listing is printed.
        if (screen == null) {
            return;
        }
        for (int i = 0; i < launcher.getListAdapter().getCount(); i++) {
            // String.equals matches only an item that is a String with the same characters.
            if (screen.equals(launcher.getListAdapter().getItem(i))) {
                AudioScreen opened = host.open(launcher, i);
                System.out.println("== " + screen);
                print(((ListView) opened.findViewById(R.id.tracks)).getAdapter());
                return;
            }
        }
        throw new IllegalArgumentException("no screen " + screen);
    }

    private static void print(ListAdapter items) {
        // A null adapter prints nothing instead of throwing.
        for (int i = 0; items != null && i < items.getCount(); i++) {
            System.out.println(items.getItem(i));
        }
    }
}
