/*
 * Reads a file's tags with MediaMetadataRetriever once, in the constructor, and keeps them as
 * plain fields together with the file's URI; the retriever isn't kept.
 */
package com.velvino.lagunafflamaoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track's cached file, as the track info callbacks read them. A tag the file lacks
 * is null; no retriever key holds a comment, so comment stays null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;
    String comment;
    String trackNumber;
    String streamUri;

    /**
     * Reads the tags of the file at path; a file that can't be read throws.
     */
    TrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            this.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The track number comes from the CD track number key, as a string, just as the
            // retriever returns it.
            this.trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            this.streamUri = Uri.fromFile(new File(path)).toString();
        } finally {
            // Released in finally, so the retriever's native resources are freed whether reading
            // succeeded or threw.
            retriever.release();
        }
    }
}
