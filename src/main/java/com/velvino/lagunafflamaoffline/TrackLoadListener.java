/*
 * Forwards one AudioItem's download outcome to its Audio271175 owner: completion goes to
 * handleDownloadResult with the item, while an error only stores its message on the owner.
 */
package com.velvino.lagunafflamaoffline;

final class TrackLoadListener implements AudioDownloader.DownloadListener {
    final AudioItem item;
    final Audio271175 audio;

    TrackLoadListener(final Audio271175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        this.audio.handleDownloadResult(this.item, downloadResult);
    }

    @Override
    public final void onDownloadError(final String message, final int code) {
        // Only status codes -1 and -3 keep their message.
        if (code == -3 || code == -1) {
            this.audio.downloadError = message;
        }
    }
}
