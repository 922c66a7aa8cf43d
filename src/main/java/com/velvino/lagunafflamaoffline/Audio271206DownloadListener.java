/*
 * Bound to one Audio271206 screen and one AudioItem. Completion is passed to the screen's static
 * handleDownloadResult, and the two listed error codes store the message in errorMessage, which
 * that handler later hands to playDownload.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271206DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271206 owner;

    Audio271206DownloadListener(Audio271206 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        // Passes on the item captured at construction along with the result.
        Audio271206.handleDownloadResult(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if(code == -3 || code == -1)
            owner.errorMessage = message;
    }
	final AudioItem item;
}
