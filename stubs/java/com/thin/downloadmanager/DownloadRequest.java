// Stand-in for ThinDownloadManager's DownloadRequest: what to download, where to, and who hears of it.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        HIGH
    }

    final Uri uri;
    Uri destination;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy policy) {
        retryPolicy = policy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        destination = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this; // each request runs on its own thread here, so the priority changes nothing
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener statusListener) {
        listener = statusListener;
        return this;
    }
}
