/*
 * Ties one download to an Audio271216 screen and item. The completed result goes to
 * Audio271216.handleDownloadResult. That method passes whatever downloadPath holds to
 * playDownload, including a string set by an earlier error.
 */
package com.velvino.lagunafflamaoffline;

/* Listens for the result and status of a track download. */
final class Audio271216DownloadListener
		implements AudioDownloader.DownloadListener
{
	final Audio271216 activity;
	final AudioItem   item;

	Audio271216DownloadListener(Audio271216 activity,
						 AudioItem p_audioItem)
	{
		this.activity = activity;
		item = p_audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// The item travels with the result even though handleDownloadResult does not read it.
		Audio271216.handleDownloadResult(activity,
											  item,
											  result);
	}

	/**
	 * Only statuses -3 and -1 record the path. Every other status leaves downloadPath unchanged.
	 */
	@Override
	public final void onDownloadError(String path, int status)
	{
		if(status == -3 ||
				status == -1)
		{
			// A later matching status overwrites the earlier value.
			activity.downloadPath = path;
		}
	}
}
