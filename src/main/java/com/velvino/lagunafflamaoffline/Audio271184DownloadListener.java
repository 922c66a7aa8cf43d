package com.velvino.lagunafflamaoffline;

/**
 * Forwards download events for one AudioItem to the enclosing activity.
 */
final class Audio271184DownloadListener implements AudioDownloader.DownloadListener {
 final Audio271184 this$0/* synthetic field */;
 final AudioItem item; // synthetic field

 Audio271184DownloadListener(Audio271184 audio, AudioItem id) {
  this$0 = audio;
  item = id;
 }

 @Override
 public final void onDownloadError(String url, int result) {
  // Only result codes -3 and -1 record the URL; other codes are ignored.
  if (result == -3 || result == -1) {
   this$0.lastErrorUrl = url;
  }
 }

 @Override
 public final void onDownloadComplete(DownloadResult downresult) {
  this$0.handleDownloadResult(item, downresult);
 }
}
