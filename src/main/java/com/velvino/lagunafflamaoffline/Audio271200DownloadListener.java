package com.velvino.lagunafflamaoffline;

/**
 * Bound to one item; completion is handed back to the activity with that item.
 */
final class Audio271200DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271200 this$0;
	final AudioItem item;
	
	Audio271200DownloadListener(Audio271200 act, AudioItem audioItem)
	{
		this.this$0 = act;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		this.this$0.handleDownloadResult(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String filename, int status)
	{
		// Only these two status values record the filename; all others are ignored.
		if (status == -3 || status == -1)
		{
			this.this$0.failedDownloadFilename = filename;
		}
	}
}
