/*
 * Download listener for one Audio271197 screen and one item. A completion goes through the static
 * handleDownloadResult, and errors only set the screen's downloadMessage.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271197DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271197 audio;
	final AudioItem item;
	
	Audio271197DownloadListener(Audio271197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		// The item is forwarded, but playDownload receives only the result and the stored message.
		Audio271197.handleDownloadResult(audio, item, downloadResult);
	}
	
	/**
	 * Only result codes -3 and -1 store the message. Every other code is ignored.
	 */
	@Override
	public final void onDownloadError(String message, int result) {
		if (result == -3 || result == -1) {
			audio.downloadMessage = message;
		}
	}
}
