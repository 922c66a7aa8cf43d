/*
 * Passes a finished download for one AudioItem to Audio271207.handleDownloadResult, which hands it
 * to playDownload together with the failedDownloadName recorded here.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Bound to one activity and item. A download result is forwarded with both; an error only records
 * the remote name.
 */
final class Audio271207DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271207 audio;
	final AudioItem item;
	
	Audio271207DownloadListener(Audio271207 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult audioDownloadResult) {
		Audio271207.handleDownloadResult(audio, item, audioDownloadResult);
	}
	
	@Override
	public final void onDownloadError(String remoteFileName, int errorCode) {
		// remember the file name for error codes -3 and -1
		switch (errorCode) {
			// Any other error code leaves failedDownloadName unchanged.
			case -3:
				// A later matching error overwrites any name recorded by an earlier one.
				audio.failedDownloadName = remoteFileName;
				break;
			case -1:
				// This is the same assignment as in the case above, so either code has the same
				// effect.
				audio.failedDownloadName = remoteFileName;
				break;
		}
	}
}
