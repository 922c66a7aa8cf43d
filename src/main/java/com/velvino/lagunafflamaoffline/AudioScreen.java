/*
 * Base activity for the audio screens. It asks the screen's playlist manager to load a saved
 * playlist; if none exists, it has the manager build one from array resources, then lists the
 * track titles. A tap downloads and plays the track through the subclass's listener. A long press
 * reads the cached file's tags on a worker thread for dialog 2, with dialog 3 as progress. The
 * subclass's helpers call back into playDownload, endTrackInfoRequest, putTrackInfo and
 * renewTrackInfoDialog.
 */
package com.velvino.lagunafflamaoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the audio screens share: the screen's playlist, loaded by its playlist manager (expanded
 * from the array resources and saved the first time), listed under the header art. A tap
 * downloads the track through the audio cache and plays it; a long press shows its info (dialog 3
 * while the cached file's tags are read, then dialog 2). Each screen hands in its manager's static
 * calls and its four helpers.
 */
public abstract class AudioScreen extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String EXTRA = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    private AudioDownloader downloader;
    /**
     * Set by showPlaylist; taps index into it by list position, which matches because the adapter
     * lists the tracks in the same order.
     */
    private Playlist playlist;
    /**
     * The worker thread reading tags; helpers clear it through endTrackInfoRequest when the result
     * arrives.
     */
    private Thread trackInfoRequest;
    /**
     * The title followed by five more fields, all null until putTrackInfo runs; dialog 2 reads it
     * when built.
     */
    private String[] trackInfo = new String[6];

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED with any status other than NOT_FOUND is ignored, leaving the list empty.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    // No saved playlist yet, so one is built from resources; its EXPANDED
                    // broadcast then lands in the else branch.
                    expandPlaylist();
                }
            } else {
                // LOADED and EXPANDED both show whatever playlist the manager now holds, not
                // anything carried in the intent.
                showPlaylist(currentPlaylist());
            }
        }
    };

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void keepPlaylist(Playlist playlist);

    abstract String managerPrefix();

    abstract AudioDownloader.DownloadListener downloadListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    abstract Runnable trackInfoFallback(AudioItem item);

    abstract Runnable trackInfoError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setOnItemClickListener(this);
        tracks.setOnItemLongClickListener(this);
        // Each screen class gets its own cache file, named after the class, for example
        // Audio271225.cache.
        downloader = new AudioDownloader(this, getClass().getSimpleName() + ".cache");
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so the manager's answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        super.onDestroy();
    }

    private String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        // An empty playlist with the class name as id and name is stored with the manager before
        // EXPAND is sent.
        playlist.id = getClass().getSimpleName();
        playlist.name = playlist.id;
        keepPlaylist(playlist);
        Intent intent = new Intent(managerPrefix() + "action.EXPAND");
        intent.setComponent(loadIntent(playlistFile()).getComponent());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", playlistFile());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = playlist.tracks.get(position);
        // A new listener per tap carries the item through to the result; a repeated tap on the
        // same URL replaces the earlier listener.
        downloader.download(item.path, downloadListener(item));
    }

    /**
     * A finished download plays; a failed one shows the message that the download listener kept.
     */
    void playDownload(DownloadResult result, String message) {
        if (result.success) {
            startService(new Intent(this, AudioService.class).setData(Uri.fromFile(new File(result.path))));
        } else {
            // unable_to_download is formatted with the message, which AudioDownloader supplies as
            // the URL.
            Toast.makeText(this, getString(R.string.unable_to_download, message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = playlist.tracks.get(position);
        // If the track is uncached or the service is not yet bound, there is nothing to read, so
        // the fallback fills dialog 2 right away.
        if (!downloader.isCached(item.path)) {
            trackInfoFallback(item).run();
            return true;
        }
        // The progress dialog goes up before the thread starts; the callback or the error runnable
        // takes it down.
        showDialog(3);
        String path = downloader.getFilePath(item.path);
        TrackInfoCallback callback = trackInfoCallback(item);
        Runnable error = trackInfoError();
        trackInfoRequest = new Thread(() -> {
            try {
                TrackInfo info = new TrackInfo(path);
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(error);
            }
        });
        trackInfoRequest.start();
        // Returning true consumes the long press, so the ordinary click does not also start a
        // download.
        return true;
    }

    void endTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /**
     * The six info fields that dialog 2 shows: the title, then the other five in the screen's order.
     */
    void putTrackInfo(String title, String artist, String album, String genre, String comment, String location) {
        trackInfo = new String[] {title, artist, album, genre, comment, location};
    }

    /**
     * Drops dialog 2, so that it is built anew from the info fields when next shown.
     */
    void renewTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches what this returns per id, which is why dialog 2 must be removed before
        // new info can show.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            List<String> lines = new ArrayList<>();
            // Index 0 is the title; the rest become lines, with null and empty ones skipped.
            // Example: artist A, empty album, genre Rock, empty comment and URL u give three
            // lines: A, Rock and u.
            for (int i = 1; i < trackInfo.length; i++) {
                if (!TextUtils.isEmpty(trackInfo[i])) {
                    lines.add(trackInfo[i]);
                }
            }
            return new AlertDialog.Builder(this).setTitle(trackInfo[0]).setMessage(TextUtils.join("\n", lines)).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
