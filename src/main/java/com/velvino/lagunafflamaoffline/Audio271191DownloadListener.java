/*
 * Download listener bound to one Audio271191 screen and one item. A completion goes through the
 * screen's static handleDownloadResult, which plays it together with the screen's stored error
 * message. Errors only update that stored message.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Listener for a single item's download. It passes results to the outer screen and records some
 * errors.
 */
final class Audio271191DownloadListener implements AudioDownloader.DownloadListener
{
	final Audio271191 outer;

	final AudioItem item;


	Audio271191DownloadListener( Audio271191 audio271191_, AudioItem audioitem )
	{
		super();
		this.outer = audio271191_;
		this.item = audioitem;
	}

	@Override
	public final void onDownloadComplete( DownloadResult downloadresult )
	{
		Audio271191.handleDownloadResult( this.outer, this.item, downloadresult );
	}

	@Override
	public final void onDownloadError( String message, int code )
	{
		// Only codes -3 and -1 store the message. Any other error code is ignored here.
		if (code == -3 || code == -1) {
			// A later -3 or -1 error overwrites the message stored by an earlier one.
			this.outer.downloadErrorMessage = message;
		}
	}



}
