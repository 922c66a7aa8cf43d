/*
 * Per-track download callback for Audio271225. AudioDownloader calls onDownloadError with the URL
 * before onDownloadComplete with a failed result, so downloadErrorMessage already holds the URL
 * when the result is applied.
 */
package com.velvino.lagunafflamaoffline;

// Download callbacks for one audio item
final class Audio271225DownloadListener implements AudioDownloader.DownloadListener
{
	final Audio271225 audio;
	final AudioItem item;

	Audio271225DownloadListener(Audio271225 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String msg, int code)
	{
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if ((code == -3) || (code == -1))
			audio.downloadErrorMessage = msg;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// The result is applied to the item captured when this listener was created.
		Audio271225.applyDownloadResult(audio, item, result);
	}
}
