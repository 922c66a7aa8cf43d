/*
 * Passes download results for one audio item to the owning Audio271186 activity and records the
 * download id for two particular error codes.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271186ItemDownloadListener implements AudioDownloader.DownloadListener {
    final AudioItem item;
    final Audio271186 activity;

    Audio271186ItemDownloadListener(Audio271186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.activity.onDownloadFinished(item, result);
    }

    @Override
    public final void onDownloadError(String id, int errorCode) {
        // Only codes -3 and -1 store the id on the activity; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.failedDownloadId = id;
        }
    }
}
