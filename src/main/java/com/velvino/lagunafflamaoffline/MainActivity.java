/*
 * Shows the simple class names in SCREENS as a plain list and starts the activity for the tapped
 * row. The adapter's rows keep the order of SCREENS, so the tapped position indexes SCREENS
 * directly.
 */
package com.velvino.lagunafflamaoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: lists the audio screens; a tap opens one.
 */
public class MainActivity extends ListActivity {
    /**
     * The order here is the order on screen; a screen left out of this list can't be opened from
     * the start list.
     */
    static final List<Class<? extends AudioScreen>> SCREENS = Arrays.asList(
            Audio271155.class, Audio271156.class, Audio271158.class, Audio271159.class, Audio271160.class, Audio271161.class,
            Audio271170.class, Audio271172.class, Audio271174.class, Audio271175.class, Audio271176.class, Audio271177.class,
            Audio271178.class, Audio271179.class, Audio271182.class, Audio271183.class, Audio271184.class, Audio271185.class,
            Audio271186.class, Audio271187.class, Audio271189.class, Audio271190.class, Audio271191.class, Audio271193.class,
            Audio271194.class, Audio271197.class, Audio271198.class, Audio271199.class, Audio271200.class, Audio271202.class,
            Audio271203.class, Audio271204.class, Audio271206.class, Audio271207.class, Audio271208.class, Audio271210.class,
            Audio271212.class, Audio271213.class, Audio271216.class, Audio271218.class, Audio271222.class, Audio271224.class,
            Audio271225.class
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        for (Class<? extends AudioScreen> screen : SCREENS) {
            // getSimpleName gives the bare class name, for example Audio271155, as the row's text.
            names.add(screen.getSimpleName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position is the row index, and it matches SCREENS because the names were added in that
        // order.
        startActivity(new Intent(this, SCREENS.get(position)));
    }
}
