/*
 * Carries one download's outcome back to Audio271176. A completed result goes to the static
 * handleDownloadResult together with the bound item, and selected error messages are left in
 * owner.downloadMessage for the next playDownload.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Passes the download result of an audio item to the activity and keeps its latest status message.
 */
final class Audio271176DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271176 owner;
    final AudioItem item;

    Audio271176DownloadListener(Audio271176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item passed here is the one given at construction, not one taken from the result.
        Audio271176.handleDownloadResult(owner, item, result);
    }

    @Override
    public final void onDownloadError(String message, int status) {
        // Only status codes -3 and -1 update downloadMessage. Messages with any other status are
        // discarded.
        if (status == -3 || status == -1) {
            // Replaces any earlier message, so only the latest -3 or -1 message is kept.
            owner.downloadMessage = message;
        }
    }
}
