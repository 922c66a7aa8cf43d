/*
 * Holds one screen and one AudioItem for a single download, so results that arrive with only a
 * result object or a file name and code can be linked back to that item. Any failedFileName
 * recorded here later reaches playDownload.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener bound to one item.
 */
final class Audio271160DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271160 audio;
    final AudioItem item;

    Audio271160DownloadListener(final Audio271160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        // Hands the item and its download result back to the owning Audio271160.
        Audio271160.handleDownloadResult(this.audio, this.item, result);
    }

    @Override
    public final void onDownloadError(final String fileName, final int errorCode) {
        // Only codes -1 and -3 record the failed file name. Other codes are ignored here.
        if (errorCode == -1 || errorCode == -3) {
            this.audio.failedFileName = fileName;
        }
    }
}
