/*
 * Carries one download's events for an Audio271213 item back to the screen. Errors with code -3 or
 * -1 store their message in downloadErrorMessage. Completion calls handleDownloadResult, which
 * hands that stored message to playDownload. So a matching error reported before completion
 * reaches playback.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271213DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271213 audio;

    final AudioItem item;

    Audio271213DownloadListener(Audio271213 audiot271213, AudioItem audioitem) {
        this.audio = audiot271213;
        this.item = audioitem;
    }

    @Override
    public final void onDownloadError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Each matching error overwrites the previous message.
            this.audio.downloadErrorMessage = message;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The result is handed back to the activity together with the item it belongs to.
        Audio271213.handleDownloadResult(this.audio, this.item, result);
    }
}
