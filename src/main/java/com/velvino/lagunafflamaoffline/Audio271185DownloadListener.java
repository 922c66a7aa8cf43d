/*
 * Completion goes to the static Audio271185.handleDownloadResult with the stored activity and
 * item. Errors only update downloadMessage, which that method passes to playDownload for later
 * results.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Download listener tied to one activity and one item.
 */
final class Audio271185DownloadListener implements AudioDownloader.DownloadListener {
   final Audio271185 activity;
   final AudioItem item;

   Audio271185DownloadListener(Audio271185 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadComplete(DownloadResult result) {
      Audio271185.handleDownloadResult(this.activity, this.item, result);
   }

   @Override
   public final void onDownloadError(String message, int code) {
      // Only codes -3 and -1 store the message. All other status codes are ignored.
      if(code == -3 || code == -1) {
         // A later matching error overwrites the earlier message.
         this.activity.downloadMessage = message;
      }

   }
}
