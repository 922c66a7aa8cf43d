/*
 * Forwards download events for one Audio271218 item. Completion triggers handleDownloadResult,
 * which passes the message held in downloadErrorMessage to playDownload. So a matching error
 * reported before completion reaches playback.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener tied to one Audio271218 and one AudioItem; results are passed to
 * Audio271218.handleDownloadResult.
 */
final class Audio271218DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271218 activity;
    final AudioItem item;

    Audio271218DownloadListener(Audio271218 a_audio, AudioItem a_audioItem) {
        activity = a_audio;
        item = a_audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult a_downloadResult) {
        // The item is forwarded, but handleDownloadResult reads only the result and the stored
        // message.
        Audio271218.handleDownloadResult(activity, item, a_downloadResult);
    }

    @Override
    public final void onDownloadError(String a_message, int a_error) {
        // keep the message only for these error codes
        if (a_error == -3 || a_error == -1) {
            // Any other error code leaves downloadErrorMessage unchanged.
            activity.downloadErrorMessage = a_message;
        }
    }
}
