/*
 * Forwards one item's finished download to Audio271177.handleDownloadResult and keeps selected
 * error messages in progressText, which playDownload reads when a later result arrives.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener for an item handled by Audio271177
 */
final class Audio271177DownloadListener implements AudioDownloader.DownloadListener {
    /**
     * The activity that receives the result. Its progressText field is overwritten by each -3 or
     * -1 error.
     */
    final Audio271177 m;
    /**
     * The item handed back together with every completed result from this download.
     */
    final AudioItem item;

    Audio271177DownloadListener(Audio271177 activity, AudioItem item) {
        m = activity;
        this.item = item;
    }

    /**
     * Download completed. Hand the results to the activity.
     *
     * @param results object containing downloaded streams or error attributes
     */
    @Override
    public final void onDownloadComplete(final DownloadResult results) {
        // The result is passed on together with the item this listener was created for.
        m.handleDownloadResult(item, results);
    }

    /**
     * Store the progress text for the activity
     */
    @Override
    public final void onDownloadError(final String text, final int code) {
        // update the progress status string
        if (code == -3 ||
            code == -1) {
            // Only these two codes update progressText; all other values are ignored.
            m.progressText = text;
        }
    }
}
