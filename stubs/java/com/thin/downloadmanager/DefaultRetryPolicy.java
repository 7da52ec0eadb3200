// Stand-in for ThinDownloadManager's DefaultRetryPolicy: how many times a failed download is tried again.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    final int maxRetries;

    public DefaultRetryPolicy() {
        maxRetries = 1;
    }
}
