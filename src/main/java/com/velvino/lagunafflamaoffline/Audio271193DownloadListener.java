/*
 * Download listener tied to one Audio271193 screen and one item. A completion goes through the
 * static handleDownloadResult, and an error only updates the screen's lastDownloadError.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Passes the download result for one item back to Audio271193 and keeps failure messages.
 */
final class Audio271193DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271193 outer;

    final AudioItem item;

    Audio271193DownloadListener(Audio271193 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audio271193.handleDownloadResult(this.outer, this.item, downloadResult);
    }

    /**
     * An error never calls playDownload here; the stored message is used only when a later
     * completion arrives.
     */
    @Override
    public final void onDownloadError(String message, int status) {
        // Only statuses -3 and -1 store the message. Other statuses are ignored.
        if (status == -3 || status == -1)
            this.outer.lastDownloadError = message;
    }
}
