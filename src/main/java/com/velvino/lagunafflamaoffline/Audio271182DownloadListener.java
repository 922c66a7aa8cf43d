/*
 * Connects one item's download to Audio271182. A finished result goes to the static
 * handleDownloadResult with the bound item, and some error messages are kept in statusMessage for
 * the next playDownload.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener that passes the finished result and its item back to the activity.
 */
final class Audio271182DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271182 activity;
	final AudioItem item;

	Audio271182DownloadListener(Audio271182 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio271182.handleDownloadResult(this.activity, this.item, result);
	}

	@Override
	public final void onDownloadError(String message, int code) {
		// Only codes -1 and -3 update the status message; all other codes are ignored.
		switch (code) {
		// Case -1 falls through to the -3 case, so both codes share one assignment, and each
		// overwrites any earlier message.
		case -1:
		case -3:
			this.activity.statusMessage = message;
		}
	}
}
