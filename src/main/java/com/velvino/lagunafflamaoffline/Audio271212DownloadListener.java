/*
 * Binds one download to its Audio271212 screen and item. Completion is forwarded to
 * Audio271212.handleDownloadResult. That method passes the message kept in downloadError to
 * playDownload.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271212DownloadListener implements AudioDownloader.DownloadListener {
	
	final Audio271212 audio;
	final AudioItem item;

	Audio271212DownloadListener(final Audio271212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		Audio271212.handleDownloadResult(audio, item, result);
	}

	@Override
	public final void onDownloadError(final String message, final int code) {
		// Only codes -3 and -1 record the message; any other error code is ignored.
		if (code == -3 || code == -1) {
			// A later matching error overwrites any earlier message.
			audio.downloadError = message;
		}
	}
}
