/*
 * Ties one download to an Audio271172 screen and its item. Completion calls the screen's instance
 * method handleDownloadResult, which sends the result to playDownload along with lastFailedFile.
 * Failures write that field only for the two codes checked below.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Passes download results for the given item on to the activity.
 */
final class Audio271172DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271172 activity;
    final AudioItem item;

    Audio271172DownloadListener(Audio271172 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.activity.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onDownloadError(String filename, int errorCode) {
        // Only error codes -3 and -1 record the file in lastFailedFile. Any other code leaves the
        // previous value.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastFailedFile = filename;
        }
    }
}
