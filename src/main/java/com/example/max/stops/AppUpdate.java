/*
 * Checks a remote update endpoint for a newer build of the app and, when the user agrees,
 * downloads the APK to external storage and hands it to the system installer. A task run with
 * false or no argument asks for a version number, and onPostExecute shows a confirmation dialog
 * when that number is above 6. Confirming starts a second task with true, whose response body
 * loadFile treats as the download URI. The static activity and cancel fields are shared by every
 * instance, so init must run on the first task, and the follow-up task uses the activity stored
 * then.
 */
package com.example.max.stops;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AppUpdate extends AsyncTask<Boolean, Integer, String> {
    /**
     * Shared by all instances and set only by init, so any task started without init uses the
     * activity from the last init call.
     */
    private static Activity activity;
    /**
     * Set once the update dialog has been shown, so later check results stay quiet until init
     * resets it to false.
     */
    private static boolean cancel = false;
    /**
     * True when this task asks for the APK location, false when it asks for the version; set in
     * doInBackground and read in onPostExecute on the same instance.
     */
    private boolean status;

    /**
     * Must be called before execute on the first task; returns this so the call can be chained
     * with execute.
     */
    public AppUpdate init(Activity act){
        activity = act;
        cancel = false;
        return this;
    }

    /**
     * Downloads the file at uri into a folder on external storage named by the
     * app_update_directory string, with a retry dialog when storage is not mounted and an error
     * dialog when the folder cannot be made.
     */
    private void loadFile(final String uri)
    {
        String state = Environment.getExternalStorageState();
        // проверяем доступность SD
        if (!Environment.MEDIA_MOUNTED.equals(state)) { // SD-карта недоступна, предлагаем повторить
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.app_update_errors_title))
                    .titleColorRes(R.color.carsColorBlue)
                    .content(activity.getString(R.string.app_update_error1_content))
                    .positiveText(activity.getString(R.string.app_update_error1_confirm))
                    .positiveColorRes(R.color.colorAccent)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Retry runs the whole method again, including the storage check, so
                            // the user can remount storage without restarting the update.
                            AppUpdate.this.loadFile(uri);
                        }
                    })
                    .negativeText(activity.getString(R.string.app_update_cancel))
                    .negativeColorRes(R.color.colorAccent)
                    .cancelable(false)
                    .show();
            Log.e("External Storage", "Not available");
        } else {
            // mkdir returns false when the folder already exists, so the isDirectory check lets an
            // existing folder through and only a real failure shows the error dialog.
            File folder = new File(Environment.getExternalStorageDirectory(),
                    activity.getString(R.string.app_update_directory));
            //создаем директорию
            if (!folder.mkdir() && !folder.isDirectory()) {
                // Ошибка создания папки
                new MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.app_update_errors_title))
                        .titleColorRes(R.color.carsColorBlue)
                        .content(activity.getString(R.string.app_update_error2_content))
                        .positiveText(activity.getString(R.string.app_update_errors_confirm))
                        .positiveColorRes(R.color.colorAccent)
                        .cancelable(true)
                        .show();
                Log.e("Directory", "Not created");
            } else {
                Log.e("Directory", "exists");
                Uri file = Uri.parse(uri);
                // Target path is storage root, then the update folder, then the last segment of
                // the source URI; for a URI ending in /files/app.apk the file is saved as app.apk
                // in that folder.
                final String destination = Environment.getExternalStorageDirectory().toString()
                        + "/" + activity.getString(R.string.app_update_directory) + "/" + file.getLastPathSegment();
                Uri destinationUri = Uri.parse(destination);

                /* download request object */
                DownloadRequest downloadRequest = new DownloadRequest(file)
                        .setRetryPolicy(new DefaultRetryPolicy()
                        )
                        .setDestinationURI(destinationUri)
                        .setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            // Created lazily on the first progress callback and reused after that,
                            // so every update rewrites the same notification instead of building a
                            // new one.
                            private NotificationManager notificationManager = null;
                            private NotificationCompat.Builder notificationBuilder = null;

                            @Override
                            public void onDownloadComplete(int id) {
                                // Still null when no progress was ever reported, in which case
                                // there is no notification to clear.
                                if (notificationManager != null) {
                                    notificationManager.cancelAll();
                                }
                                // The package-archive MIME type makes the system installer open
                                // the saved file; NEW_TASK lets the activity be started from this
                                // download callback.
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(new File(destination)),
                                                "application/vnd.android.package-archive");
                                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(promptInstall);
                                Log.e("Download", "complete");
                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                new MaterialDialog.Builder(activity)
                                        .title(activity.getString(R.string.app_update_errors_title))
                                        .titleColorRes(R.color.carsColorBlue)
                                        .content(activity.getString(R.string.app_update_error3_content))
                                        .positiveText(activity.getString(R.string.app_update_errors_confirm))
                                        .positiveColorRes(R.color.colorAccent)
                                        .cancelable(true)
                                        .show();
                                Log.e("Download", "fail");
                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        activity.getApplicationContext(), 0, new Intent(),
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

                                String contentTitle = activity.getString(R.string.app_name);
                                String contentText = activity.getString(R.string.app_update_content_text)
                                        + " " + progress + " %";

                                int icon = activity.getApplicationContext().getApplicationInfo().icon;

                                // Looked up once and kept in the listener field for later
                                // callbacks.
                                if (notificationManager == null) {
                                    notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                }
                                if (notificationBuilder == null) {
                                    notificationBuilder = new NotificationCompat.Builder(activity)
                                            .setSmallIcon(icon)
                                            .setContentTitle(contentTitle)
                                            .setContentText(contentText)
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true);
                                }

                                // After the first call only the text and the bar change; progress
                                // runs 0 to 100, so a callback with 42 shows the text followed by
                                // "42 %" and a bar at 42 of 100.
                                notificationBuilder.setContentText(contentText);
                                notificationBuilder.setProgress(100, progress, false);

                                Notification notification = notificationBuilder.build();
                                // The fixed id 0 makes each call replace the previous progress
                                // notification.
                                notificationManager.notify(0, notification);

                            }
                        });

                /* Instance of ThinDownloadManager */
                ThinDownloadManager downloadManager = new ThinDownloadManager();

                /* Start the download */
                int downloadId = downloadManager.add(downloadRequest);
                Log.e("Download", "Start " + downloadId);
            }
        }
    }

    @Override
    protected String doInBackground(Boolean... params) {
        // Exactly one argument selects the mode; zero or several arguments fall back to the
        // version check.
        if (params.length == 1) {
            status = params[0];
        } else {
            status = false;
        }
        String package_name = activity.getApplicationContext().getPackageName();
        RequestBody formBody;
        if(status){ //Downloads APK
            formBody = new FormEncodingBuilder()
                    .add("package_name", package_name)
                    .add("download", "1")
                    .build();
        } else { //Checking the version of the application
            formBody = new FormEncodingBuilder()
                    .add("package_name", package_name)
                    .add("check_version", "1")
                    .build();
        }

        // Both modes post to the same endpoint and differ only in the form fields.
        Request request = new Request.Builder()
                .url("https://updates.example/download/app_updates.php")
                .post(formBody)
                .build();

        // Connect, read and write each get 15 seconds; a timeout throws IOException, which becomes
        // "0" below.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        httpClient.setReadTimeout(15, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(15, TimeUnit.SECONDS);
        String res;
        try {
            Response response = httpClient.newCall(request).execute();
            // On a non-success status the body is closed to release the connection and the result
            // is "0".
            if (!response.isSuccessful()) { //Error
                response.body().close();
                res = "0";
                Log.e("Update", "" + response);
            } else {
                res = response.body().string();
                // An empty body is marked "-1" so onPostExecute skips it like a failure.
                if(res.equals("")){
                    res = "-1"; // in case of error
                }
            }
        } catch (IOException e) {
            res = "0"; //Error
            Log.e("Update Error", ""+e);
        }
        return res;
    }

    @Override
    protected void onPostExecute(String res){
        // "0" (network or HTTP failure) and "-1" (empty body) end here with no message to the
        // user.
        if (!res.equals("0") && !res.equals("-1")) {
            if(status){
                // In download mode the body itself is the URI of the APK.
                loadFile(res);
            } else {
                int code;
                try{
                    // A non-numeric version response is logged and ignored.
                    code = Integer.valueOf(res);
                } catch (NumberFormatException e) {
                    Log.e("Code", ""+e);
                    return;
                }
                // The dialog needs a number above 6, no dialog since the last init, and an
                // activity that is not closing; a response of 7 shows it, 6 does not.
                if ( 6 < code && !cancel && !activity.isFinishing()) {
                    new MaterialDialog.Builder(activity)
                            .title(activity.getString(R.string.app_update_title))
                            .titleColorRes(R.color.carsColorBlue)
                            .content(activity.getString(R.string.app_update_content))
                            .positiveText(activity.getString(R.string.app_update_confirm))
                            .positiveColorRes(R.color.colorAccent)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // This new instance skips init and works with the static
                                    // activity stored earlier.
                                    new AppUpdate().execute(true);
                                }
                            })
                            .negativeText(activity.getString(R.string.app_update_cancel))
                            .negativeColorRes(R.color.colorAccent)
                            .cancelable(false)
                            .show();
                    // Set after show so a later check finding the same version does not open a
                    // second dialog.
                    cancel = true;
                }
            }
        }
    }
}
