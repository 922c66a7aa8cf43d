/*
 * Forwards a finished download of one item to Audio271187.handleDownloadResult and, only for error
 * codes -3 or -1, stores the error text on the Audio271187 instance; other error codes are
 * ignored.
 */
package com.velvino.lagunafflamaoffline;

final class TrackDownloadListener implements AudioDownloader.DownloadListener {

    final Audio271187 audio;
    final AudioItem item;

    TrackDownloadListener(Audio271187 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio271187.handleDownloadResult(audio, item, result);
    }

    @Override
    public final void onDownloadError(String error, int result) {
        if (result == -3 || result == -1) {
            audio.downloadError = error;
        }
    }
}
