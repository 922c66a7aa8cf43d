/*
 * Ties one download to an Audio271159 screen and one item. On completion it calls the static
 * handleDownloadResult with that item, and some errors leave their path on the screen.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271159DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271159 audio;
	final AudioItem item;

	Audio271159DownloadListener(Audio271159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio271159.handleDownloadResult(this.audio, this.item, result);
	}

	@Override
	public final void onDownloadError(String filepath, int error) {
		// Only error codes -3 and -1 record the path as lastFailedDownload; any other code is
		// ignored.
		if ((error == -3) || (error == -1)) {
			this.audio.lastFailedDownload = filepath;
		}
	}
}
