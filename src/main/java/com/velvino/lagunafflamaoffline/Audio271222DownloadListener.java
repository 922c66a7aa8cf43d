/*
 * Carries one download's events for an Audio271222 item back to the screen. An error text with id
 * -3 or -1 is stored in downloadErrorMessage. On completion, handleDownloadResult passes that
 * stored text to playDownload.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271222DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271222 audio;
    final AudioItem item;

    Audio271222DownloadListener(Audio271222 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Only ids -3 and -1 keep the text as downloadErrorMessage. Other messages are dropped.
     */
    @Override
    public final void onDownloadError(String error, int msgid) {
        if (-3 == msgid || -1 == msgid) {
            // A later matching id overwrites the earlier text.
            this.audio.downloadErrorMessage = error;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // Hands the finished download and its item back to the activity.
        Audio271222.handleDownloadResult(this.audio, this.item, result);
    }
}
