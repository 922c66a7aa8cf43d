package com.velvino.lagunafflamaoffline;

/**
 * Passes the download result of an audio item to the activity and keeps its latest status message.
 */
final class AudioDownloadListener implements AudioDownloader.DownloadListener {
    final Audio271176 owner;
    final AudioItem item;

    AudioDownloadListener(Audio271176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio271176.access$3300(owner, item, result);
    }

    @Override
    public final void onStatusChanged(String message, int status) {
        // Only status codes -3 and -1 update downloadMessage. Messages with any other status are
        // discarded.
        if (status == -3 || status == -1) {
            owner.downloadMessage = message;
        }
    }
}
