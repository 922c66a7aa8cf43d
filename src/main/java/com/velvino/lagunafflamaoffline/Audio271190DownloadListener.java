/*
 * Per-item download listener for Audio271190. Failures with codes -3 or -1 store their message in
 * downloadError, and a completed download goes to handleDownloadResult, which plays it with that
 * stored message.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271190DownloadListener implements AudioDownloader.DownloadListener
{
  final Audio271190 audio;
  final AudioItem item;
  
  Audio271190DownloadListener(Audio271190 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloadError(String errorMessage, int responseCode)
  {
    // Only codes -3 and -1 record the message; any other failure code is ignored.
    if ((responseCode == -3) || (responseCode == -1)) {
      // A later matching failure overwrites the previous message.
      audio.downloadError = errorMessage;
    }
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // The outcome is handled by audio together with the item this listener was made for.
    this.audio.handleDownloadResult(this.item, result);
  }
}
