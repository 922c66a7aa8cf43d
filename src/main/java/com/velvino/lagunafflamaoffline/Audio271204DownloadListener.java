/*
 * Ties one AudioItem download to an Audio271204 screen. Completion goes to the screen's static
 * handleDownloadResult with the captured item, and some errors record their message.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271204DownloadListener implements AudioDownloader.DownloadListener {
   final Audio271204 activity;
   final AudioItem item;

   Audio271204DownloadListener(Audio271204 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadComplete(DownloadResult result) {
      Audio271204.handleDownloadResult(this.activity, this.item, result);
   }

   @Override
   public final void onDownloadError(String message, int code) {
      // Only codes -3 and -1 store the message in downloadError; every other status code is
      // ignored.
      if(code == -3 || code == -1) {
         // This overwrites any message from an earlier failure.
         this.activity.downloadError = message;
      }

   }
}
