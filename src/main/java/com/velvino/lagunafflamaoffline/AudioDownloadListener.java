/*
 * Passes downloader callbacks for one AudioItem to its Audio271178, and sends completed results to
 * handleDownloadResult.
 */
package com.velvino.lagunafflamaoffline;

final class AudioDownloadListener implements AudioDownloader.DownloadListener
{
	final Audio271178 outer;

	final AudioItem item;

	AudioDownloadListener(Audio271178 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String message, int code)
    {
        // Only codes -3 and -1 store the message in errorMessage; any other code is dropped here.
        if ((code == -3) || (code == -1))
            this.outer.errorMessage = message;
    }

	@Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Audio271178.handleDownloadResult(this.outer, this.item, result);
    }
}
