/*
 * Completion calls handleDownloadResult with the stored item. Errors only update lastErrorUrl,
 * which that method later passes to playDownload.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Forwards download events for one AudioItem to the enclosing activity.
 */
final class Audio271184DownloadListener implements AudioDownloader.DownloadListener {
 final Audio271184 activity;
 final AudioItem item;

 Audio271184DownloadListener(Audio271184 audio, AudioItem id) {
  activity = audio;
  item = id;
 }

 @Override
 public final void onDownloadError(String url, int result) {
  // Only result codes -3 and -1 record the URL; other codes are ignored.
  if (result == -3 || result == -1) {
   // Each matching error replaces any earlier URL.
   activity.lastErrorUrl = url;
  }
 }

 @Override
 public final void onDownloadComplete(DownloadResult downresult) {
  activity.handleDownloadResult(item, downresult);
 }
}
