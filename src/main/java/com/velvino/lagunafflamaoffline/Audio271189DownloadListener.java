/*
 * Completion goes to Audio271189.handleDownloadResult with the stored activity and item. Error
 * codes -3 and -1 record their message in errorMessage, which playDownload later receives.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Listener for one item that forwards its metadata to the activity.
 */
final class Audio271189DownloadListener implements AudioDownloader.DownloadListener
{
	final Audio271189 audio;
	final AudioItem item;

	Audio271189DownloadListener(Audio271189 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult metadata)
	{
		Audio271189.handleDownloadResult(this.audio, this.item, metadata);
	}

	@Override
	public final void onDownloadError(String message, int errorCode)
	{
		// Only these two codes store the message; other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			// Each matching error replaces the previous message.
			this.audio.errorMessage = message;
		}
	}
}
