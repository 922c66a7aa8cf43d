/*
 * Per-item download listener for Audio271183. Completed downloads go to handleDownloadResult, and
 * error codes -3 and -1 leave their path in failedPath, which that method passes on to
 * playDownload.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271183DownloadListener implements AudioDownloader.DownloadListener {
    final Audio271183 outer;
    final AudioItem item;

    Audio271183DownloadListener(Audio271183 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult res) {
        // Successful results are handled entirely by the outer class.
        outer.handleDownloadResult(item, res);
    }

    @Override
    public final void onDownloadError(final String path, final int errCode) {
        // Only these error codes keep the failed path
        switch(errCode) {
            // Any other error code leaves failedPath unchanged.
            case -3:
            case -1:
                // A later error with one of these codes overwrites the earlier path.
                outer.failedPath = path;
                break;
        }
    }
}
