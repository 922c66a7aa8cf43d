/*
 * Binds one activity and one item to a download. A finished result goes back through the
 * activity's static handleDownloadResult, and some error messages are kept in the activity for the
 * next playDownload call.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download callback bound to one activity and one item.
 */
final class Audio271174DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271174 audio;
    final AudioItem item;

    Audio271174DownloadListener(final Audio271174 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        Audio271174.handleDownloadResult(audio, item, downloadResult);
    }

    @Override
    public final void onDownloadError(final String message, final int code) {
        // Only codes -3 and -1 record the message. Any other code leaves downloadErrorMessage
        // unchanged.
        if (code == -3 || code == -1) {
            // Overwrites any earlier message. For example, a -1 error arriving after a -3 error
            // leaves only the -1 message.
            audio.downloadErrorMessage = message;
        }
    }
}
