/*
 * Passes download outcomes for one audio item to the activity: a finished download goes to its
 * static handler, and an error only records the URL for two status codes.
 */
package com.velvino.lagunafflamaoffline;

final class AudioItemDownloadListener
    implements AudioDownloader.DownloadListener
{
    private final Audio271158 activity;
    private final AudioItem item;

    AudioItemDownloadListener(Audio271158 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Audio271158.onDownloadFinished(activity, item, result);
    }

    @Override
    public final void onDownloadError(String url, int downloadManagerStatus)
    {
        // Any other status code is ignored, leaving failedDownloadUrl unchanged.
        if (downloadManagerStatus == -3 || downloadManagerStatus == -1)
            activity.failedDownloadUrl = url;
    }
}
