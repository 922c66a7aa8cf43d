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
    static final List<Class<? extends AudioScreen>> SCREENS = Arrays.asList(
            Audio271155.class, Audio271156.class, Audio271158.class, Audio271159.class, Audio271160.class, Audio271161.class,
            Audio271179.class, Audio271182.class, Audio271183.class, Audio271184.class, Audio271185.class, Audio271186.class, Audio271187.class
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        for (Class<? extends AudioScreen> screen : SCREENS) {
            names.add(screen.getSimpleName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS.get(position)));
    }
}
