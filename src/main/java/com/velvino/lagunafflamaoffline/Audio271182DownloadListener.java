package com.velvino.lagunafflamaoffline;

/**
 * Download listener that passes the finished result and its item back to the activity.
 */
final class Audio271182DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271182 activity;
	final AudioItem item;

	Audio271182DownloadListener(Audio271182 paramAudio271182, AudioItem paramAudioItem) {
		this.activity = paramAudio271182;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult paramDownloadResult) {
		Audio271182.handleDownloadResult(this.activity, this.item, paramDownloadResult);
	}

	@Override
	public final void onDownloadError(String paramString, int paramInt) {
		// Only codes -1 and -3 update the status message; all other codes are ignored.
		switch (paramInt) {
		case -1:
		case -3:
			this.activity.statusMessage = paramString;
		}
	}
}
