/*
 * Links one download to its Audio271161 screen. Finished results go to the static
 * handleDownloadResult together with the bound item, and some failures leave their message in
 * lastErrorMessage for that method to pass on.
 */
package com.velvino.lagunafflamaoffline;

	/**
	 * Download listener for one item; results are passed on together with that item.
	 */
	final class Audio271161DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271161 audio;
	final AudioItem item;

	Audio271161DownloadListener(Audio271161 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		Audio271161.handleDownloadResult(audio, item, downloadresult);
	}

	@Override
	public final void onDownloadError(String message, int code)
	{
		// Only codes -3 and -1 record the message as the last error; other codes are ignored.
		if (code == -3 || code == -1)
		{
			audio.lastErrorMessage = message;
		}
	}
}
