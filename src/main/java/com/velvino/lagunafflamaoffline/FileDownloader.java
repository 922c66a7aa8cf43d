/*
 * An IntentService that takes each start intent in turn on its worker thread. A plain intent
 * streams FROM_URI into TO_PATH; a CANCEL intent only clears its URL from the cancelled set.
 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL marks its URL at
 * once, and the download loop, which checks the set on every buffer, stops. Every broadcast is
 * local, named after its outcome and carries the incoming intent's extras, so receivers can match
 * it to its download by FROM_URI or TO_PATH.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR (an HTTP error, an UNACCEPTABLE_MIME_TYPES type, an I/O
 * error). Each broadcast carries the download's extras. A download that does not end DOWNLOADED
 * leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.velvino.lagunafflamaoffline.extra.";
    private static final String CANCEL = "com.velvino.lagunafflamaoffline.FileDownloader.action.CANCEL";

    // URLs whose downloads queued before a CANCEL stop; the CANCEL itself, queued after them, clears its URL
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here on the main thread, so that it reaches the running download.
        if (CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // The URL is removed only after every download queued before the CANCEL has run, so a
            // later download of the same URL starts uncancelled.
            cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send("DOWNLOADING", intent);
        String result = "DOWNLOADED";
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Everything from the first semicolon on is cut, so "audio/wav; charset=x" compares as
            // "audio/wav"; String.valueOf turns a missing type into "null".
            String type = String.valueOf(connection.getContentType()).replaceFirst(";.*", "").trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 is an error; for example, 404 / 100 = 4.
            if (code / 100 != 2)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (unacceptable != null && unacceptable.contains(type))
                error = "Unacceptable MIME type " + type;
            else {
                // getContentLengthLong is -1 when the server sends no length; then total / 100 is
                // 0, and every buffer sends a PROGRESS.
                long total = connection.getContentLengthLong(), done = 0, reported = 0;
                byte[] buffer = new byte[8192];
                // the input stream is left to disconnect, which drops a cancelled download's rest
                InputStream in = connection.getInputStream();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // The check comes before the write, so a cancelled download writes nothing
                        // more and its file is deleted below.
                        if (cancelled.contains(fromUri)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // a hundred reports at most
                        if (done - reported >= total / 100) {
                            reported = done;
                            // Each PROGRESS copies the download's intent and adds the bytes so far
                            // and the total; with total 20000, a report goes out whenever at least
                            // 200 more bytes have arrived.
                            send("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure becomes the error message, a malformed URL or a dropped connection
            // included, and the partial file is removed below.
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (error != null)
            result = "ERROR";
        // Only a finished download keeps its file; CANCELLED and ERROR delete whatever was
        // written.
        if (!result.equals("DOWNLOADED"))
            file.delete();
        // ERROR_MESSAGE stays null unless the download failed.
        send(result, new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    private void send(String broadcast, Intent extras) {
        // The action is the fixed prefix plus the outcome, for example ...broadcast.DOWNLOADED;
        // putExtras copies every extra of the given intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvino.lagunafflamaoffline.FileDownloader.broadcast." + broadcast).putExtras(extras));
    }
}
