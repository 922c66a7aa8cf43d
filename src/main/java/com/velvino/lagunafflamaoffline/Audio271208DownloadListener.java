/*
 * Links downloads for one AudioItem to Audio271208, where handleDownloadResult later passes the
 * lastStatusMessage recorded on errors -3 and -1 to playDownload.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener bound to one owner and AudioItem. Results are passed back to the owner
 * together with that item.
 */
final class Audio271208DownloadListener
        implements AudioDownloader.DownloadListener {
    final Audio271208 owner;
    final AudioItem item;

    Audio271208DownloadListener(Audio271208 audio271208, AudioItem audioitem) {
        owner = audio271208;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        // The item is the one captured at construction, not one taken from the result.
        Audio271208.handleDownloadResult(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Keep the message only for the status codes -3 and -1
        if (code == -3 || code == -1) {
            // Any other status code leaves the previous message in place.
            owner.lastStatusMessage = message;
        }
    }
}
