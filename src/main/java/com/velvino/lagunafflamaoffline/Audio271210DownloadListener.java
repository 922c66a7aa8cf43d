/*
 * Routes one download's outcome back to its Audio271210 screen. A completed result goes to
 * Audio271210.handleDownloadResult together with the bound item. An error with code -3 or -1
 * leaves its message in lastDownloadMessage on the screen.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener bound to one AudioItem.
 */
final class Audio271210DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271210 audio;
	final AudioItem item;

    Audio271210DownloadListener(Audio271210 audio271210, AudioItem audioitem) {
        super();
        audio = audio271210;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio271210.handleDownloadResult(audio, item, downloadresult);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other status codes are ignored.
        if (code == -3 || code == -1){
        	// A later matching error overwrites an earlier message, and nothing here clears it.
        	audio.lastDownloadMessage = message;
        }
    }
}
