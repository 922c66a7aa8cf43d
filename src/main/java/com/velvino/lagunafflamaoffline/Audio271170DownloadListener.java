/*
 * Ties one download to its Audio271170 owner and item. Completion calls the static
 * handleDownloadResult, which hands the result and the owner's errorMessage to playDownload.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271170DownloadListener implements AudioDownloader.DownloadListener {
	final Audio271170 owner;
	final AudioItem item;

	Audio271170DownloadListener(Audio271170 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio271170.handleDownloadResult(owner, item, result);
	}

	/**
	 * Only codes -3 and -1 keep the message. Every other code is ignored.
	 */
	@Override
	public final void onDownloadError(String err, int code) {
		if (code == -3 || code == -1) {
			owner.errorMessage = err;
		}
	}

}
