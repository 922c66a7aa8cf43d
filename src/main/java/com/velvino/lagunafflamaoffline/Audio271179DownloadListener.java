/*
 * Sends one item's finished download to Audio271179.handleDownload and stores some error messages
 * in the activity's errorMessage for use when a result arrives.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271179DownloadListener
  implements AudioDownloader.DownloadListener
{
  final Audio271179 audio;
  final AudioItem item;

  Audio271179DownloadListener(Audio271179 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    // Passes along the item bound at construction together with the result.
    Audio271179.handleDownload(this.audio, this.item, downloadResult);
  }

  /**
   * Only codes -3 and -1 record the message; any other code leaves errorMessage unchanged.
   */
  @Override
  public final void onDownloadError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.errorMessage = message;
  }
}
