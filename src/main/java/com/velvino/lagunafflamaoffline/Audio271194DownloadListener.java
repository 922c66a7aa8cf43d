/*
 * Relays AudioDownloader callbacks for one AudioItem to an Audio271194 activity, which stores
 * error text and handles the finished result.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Callbacks implementation for AudioDownloader
 */
final class Audio271194DownloadListener implements AudioDownloader.DownloadListener {

    final Audio271194 activity;
    final AudioItem item;

    Audio271194DownloadListener(Audio271194 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String desc, int error){
        // Only codes -3 and -1 record the description; other codes are ignored, leaving any
        // earlier message in place.
        if (error == -3 || error == -1)
            this.activity.downloadErrorMessage = desc;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult){
        this.activity.handleDownloadResult(item, downloadResult);
    }
}
