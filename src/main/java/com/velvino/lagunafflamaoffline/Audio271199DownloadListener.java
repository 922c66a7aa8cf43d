/*
 * Download listener for one Audio271199 screen and one item. Completions reach playDownload
 * through the static handleDownloadResult, and errors only set failedCdnHash.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271199DownloadListener implements AudioDownloader.DownloadListener {
  final Audio271199 audio;
  final AudioItem item;
  
  Audio271199DownloadListener(Audio271199 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(final DownloadResult result) {
    // Completion is handed to audio along with the item and the result.
    Audio271199.handleDownloadResult(audio, item, result);
  }

  @Override
  public final void onDownloadError(String cdnHash, int resultCode) {
    // Only result codes -3 and -1 record the CDN hash. Any other error is ignored.
    if (resultCode == -3 ||
        resultCode == -1) {
      // A later -3 or -1 error replaces the hash stored by an earlier one.
      audio.failedCdnHash = cdnHash;
    }
  }
}
