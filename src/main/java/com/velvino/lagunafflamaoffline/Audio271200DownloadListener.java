/*
 * Connects one download to the Audio271200 activity: completion forwards the captured item and the
 * result, and the two listed error statuses leave the filename in the activity's
 * failedDownloadFilename field.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Bound to one item; completion is handed back to the activity with that item.
 */
final class Audio271200DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271200 activity;
	final AudioItem item;
	
	Audio271200DownloadListener(Audio271200 act, AudioItem audioItem)
	{
		this.activity = act;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		this.activity.handleDownloadResult(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String filename, int status)
	{
		// Only these two status values record the filename; all others are ignored.
		if (status == -3 || status == -1)
		{
			// A later matching error overwrites any name stored by an earlier one.
			this.activity.failedDownloadFilename = filename;
		}
	}
}
