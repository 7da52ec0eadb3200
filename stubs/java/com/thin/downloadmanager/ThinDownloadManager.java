// Stand-in for ThinDownloadManager (not served here): downloads each request with HttpURLConnection into its
// destination file on a worker thread, retrying as its policy says, and reports progress, completion and
// failure on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int ERROR_DOWNLOAD_FAILED = 1009;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        // Each request gets its own new thread, whereas the library queues requests for a fixed
        // set of dispatcher threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException failure = null;
                for (int attempt = 0; attempt <= request.retryPolicy.maxRetries; attempt++) {
                    try {
                        download(id, request);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onDownloadComplete(id);
                            }
                        });
                        return;
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                final String message = String.valueOf(failure);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Every failure, whether a non-2xx status or an I/O error, is reported
                        // with this one code, whereas the library uses separate codes by cause,
                        // such as one for an unhandled HTTP status.
                        request.listener.onDownloadFailed(id, ERROR_DOWNLOAD_FAILED, message);
                    }
                });
            }
        }, "ThinDownloadManager-" + id).start();
        return id;
    }

    private void download(final int id, final DownloadRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(request.destination.getPath()))) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long downloaded = done;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onProgress(id, total, downloaded, progress);
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
