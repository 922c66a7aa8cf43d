package com.velvino.lagunafflamaoffline;

/**
 * Receives the tags read from a track's cached file, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
