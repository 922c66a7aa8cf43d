/*
 * Listens for one item's download on behalf of an Audio271202 activity. Error codes -1 and -3
 * store the message in the activity's lastDownloadMessage, any other code is ignored, and
 * completion passes the item and result to Audio271202.handleDownloadResult.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271202DownloadListener implements AudioDownloader.DownloadListener {

    Audio271202DownloadListener(Audio271202 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String message, int code) {
        switch(code) {
            case -3:
            case -1:
                activity.lastDownloadMessage = message;
                return;

            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio271202.handleDownloadResult(activity, item, downloadresult);
    }

    final Audio271202 activity;
    final AudioItem item;
}
