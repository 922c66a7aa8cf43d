/*
 * Receives download callbacks for one AudioItem on behalf of an Audio271203: the two listed error
 * codes store the failing label on it, and a completion is passed with the item to the static
 * handleDownloadResult.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271203DownloadListener implements AudioDownloader.DownloadListener {

    final Audio271203 audio;
    final AudioItem item;

    Audio271203DownloadListener(final Audio271203 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloadError(final String remoteFileLabel,
                        final int detail) {
        // Only these error codes record the label of the failed file.
        switch (detail) {
            case -3:
            case -1:
                audio.failedRemoteFileLabel = remoteFileLabel;
                break;
        }
    }

    @Override
    public void onDownloadComplete(final DownloadResult result) {
        Audio271203.handleDownloadResult(audio, item, result);
    }
}
