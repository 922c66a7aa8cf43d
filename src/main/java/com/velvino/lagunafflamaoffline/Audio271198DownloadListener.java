/*
 * The completion goes to onDownloadResult on the screen, which passes the result to playDownload
 * together with the stored downloadFilename.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Passes download events from AudioDownloader on to the Audio271198 instance for one item.
 */
final class Audio271198DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271198 audio;
	final AudioItem item;

	Audio271198DownloadListener(final Audio271198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		// The item bound at construction is passed along, but onDownloadResult uses only the
		// result.
		audio.onDownloadResult(item, result);
	}

	@Override
	public final void onDownloadError(final String filename, final int resultCode) {
		// Only result codes -3 and -1 record the filename; all other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			audio.downloadFilename = filename;
		}
	}
}
