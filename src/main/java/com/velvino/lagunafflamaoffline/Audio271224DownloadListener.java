/*
 * Per-track download callback for Audio271224. AudioDownloader calls onDownloadError with the
 * track's URL and then onDownloadComplete, so the URL stored in failedAction is ready when the
 * result is handed on to be played or reported.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271224DownloadListener implements AudioDownloader.DownloadListener {

	final Audio271224 audio;
	final AudioItem item;

	Audio271224DownloadListener(final Audio271224 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		Audio271224.handleDownloadResult(audio, item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String action, final int code) {
		// Only these two codes record the failed action; every other error code is ignored.
		if (code == -3 || code == -1)
			audio.failedAction = action;
	}
}
