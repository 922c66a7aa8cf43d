/*
 * Passes download outcomes for one AudioItem back to its Audio271156 activity: completions go to
 * handleDownloadResult, while errors only store their message in lastDownloadError, and only for
 * codes -3 and -1.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271156DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271156 activity;
    final AudioItem item;

    Audio271156DownloadListener(Audio271156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio271156.handleDownloadResult(this.activity, this.item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        if(code == -3 || code == -1) {
            this.activity.lastDownloadError = message;
        }

    }
}
