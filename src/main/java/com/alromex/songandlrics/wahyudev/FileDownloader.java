/*
 * Runs download requests one at a time on the service's worker thread, while CANCEL requests are
 * noted on the main thread, as they arrive, in a static map from URI to cancel time. Each download
 * streams into a sibling ".part" file and consults that map before writing each chunk. The part is
 * renamed onto the target only after the whole body is read, so the target exists only for
 * finished downloads. Each step is reported as a local broadcast that carries the request's
 * extras.
 */
package com.alromex.songandlrics.wahyudev;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file to a path, one request at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Each report carries the request's extras. A CANCEL request
 * stops the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.alromex.songandlrics.example.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** When each URI's downloads were cancelled. */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Runs as each request arrives, so that a cancel reaches the download in progress. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here because onHandleIntent would reach this request only after the
        // running download ends. A cancel without TIMESTAMP is stamped with the current time, so
        // it stops every earlier request for that URI.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelled.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so in the queue it has nothing left
        // to do.
        if (CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File partial = new File(file.getPath() + ".part");
        // Without OVERWRITE, an existing target counts as done and no connection is made; a
        // leftover ".part" file does not count.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && file.exists()) {
            report(intent, "DOWNLOADED");
            return;
        }
        report(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                // String.valueOf turns a missing type into "null". Each unacceptable entry is
                // matched as a prefix, so "text/" rejects "text/html; charset=UTF-8".
                String contentType = String.valueOf(connection.getContentType());
                List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                for (int index = 0; unacceptable != null && index < unacceptable.size(); index++) {
                    if (contentType.startsWith(unacceptable.get(index)))
                        throw new IOException("Unacceptable content type " + contentType);
                }
                // This is -1 when the server sends no length, and PROGRESS then reports a
                // TOTAL_BYTES of -1.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        // The check runs only after a chunk arrives. Returning here skips the
                        // rename, and the finally block still disconnects.
                        if (isCancelled(intent)) {
                            out.close();
                            partial.delete();
                            report(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        broadcaster.sendBroadcast(reportIntent(intent, "PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // renameTo signals failure by returning false, so the failure is raised as an
            // exception to reach the ERROR path.
            if (!partial.renameTo(file))
                throw new IOException("Unable to write " + file);
            report(intent, "DOWNLOADED");
        } catch (IOException e) {
            partial.delete();
            broadcaster.sendBroadcast(reportIntent(intent, "ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /** True if a cancel for the request's URI came after the request. */
    private static boolean isCancelled(Intent request) {
        // A request without TIMESTAMP counts as 0, so any cancel for its URI stops it. Example: a
        // request stamped 1000 and a cancel at 1500 give 1500 >= 1000, so it is cancelled; a
        // request stamped 2000 continues.
        Long at = cancelled.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        return at != null && at >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
    }

    private Intent reportIntent(Intent request, String what) {
        // Copying every request extra lets receivers tell which download a report is about.
        // Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what).putExtras(request)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void report(Intent request, String what) {
        broadcaster.sendBroadcast(reportIntent(request, what));
    }
}
