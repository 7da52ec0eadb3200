/*
 * Robolectric tests of the update check run when the main screen starts, the menu and help screen,
 * and the analytics tracker and crash reporter set up with the application. insertDownloadedCity
 * writes a city row and a settings row, so a launch goes straight to the main screen instead of
 * the city list. The helpers find the latest dialog still showing and wait for a given title. They
 * also count or pick forms from server.requests, always iterating over a copy. The update tests
 * change the server's newest_version_code and apk entries and the external storage state to reach
 * each dialog.
 */
package com.example.max.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;
import stopsserver.StopsServer;

/** The update check, the menu and help, the start-up services. */
public class UpdateMenuServicesTest extends AppTest {
    private static void insertDownloadedCity() {
        // The settings values are the same ones the first download writes.
        dbInsert("city", "id", 1, "name", "Херсон", "routes_count", 4);
        dbInsert("settings", "current_city", 1, "last_lat", 0, "last_lng", 0, "mode", 0, "time_update", 10,
                "radius", 300, "max_radius", 1000);
    }

    private static MaterialDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so only one still
        // showing counts. The cast relies on the app's dialogs being MaterialDialogs.
        return dialog != null && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    private static void waitForDialog(String title) {
        Device.waitFor(() -> shownDialog() != null && title.equals(shownDialog().getTitleView().getText().toString()));
    }

    /** Starts the main screen and waits for its update check to be answered. */
    private ActivityController<? extends Activity> startChecked() {
        // The count is taken before launching and then waited past. The extra half second lets the
        // answer be handled, so any dialog is up before the caller asserts.
        int checks = checks();
        ActivityController<? extends Activity> main = Device.launch();
        Device.waitFor(() -> checks() > checks);
        Device.idle(500);
        return main;
    }

    private int checks() {
        int count = 0;
        // The loop runs over a copy, so requests recorded while it runs do not disturb it.
        for (Map<String, String> form : new ArrayList<>(server.requests)) {
            count += form.containsKey("check_version") ? 1 : 0;
        }
        return count;
    }

    /** The last form posted with the given field. */
    private Map<String, String> form(String field) {
        Map<String, String> found = null;
        for (Map<String, String> form : new ArrayList<>(server.requests)) {
            // A later match overwrites an earlier one, so the last such form wins; the result is
            // null if no form has the field.
            found = form.containsKey(field) ? form : found;
        }
        return found;
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        insertDownloadedCity();
        for (Object answer : new Object[] {6, ""}) {
            // Neither version code 6 nor an empty answer may bring the dialog. Each launch is
            // destroyed before the next one.
            server.data.put("newest_version_code", answer);
            startChecked().pause().stop().destroy();
            assertNull(shownDialog());
        }
        // With the server unreachable, no dialog may appear within 1.5 seconds. A fresh server
        // with its own data then does bring the update dialog.
        server.stop();
        ActivityController<? extends Activity> main = Device.launch();
        Device.idle(1500);
        assertNull(shownDialog());
        main.pause().stop().destroy();

        server = StopsServer.useAsProxy();
        Device.launch();
        waitForDialog("Обновление");
    }

    @Test
    public void updateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        // Mounted storage lets the package be written. The installer intent must point at
        // StopsUpdate/stops-7.apk with the package MIME type, and the file must hold the
        // downloaded content.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        insertDownloadedCity();
        Activity main = Device.launch().get();
        waitForDialog("Обновление");
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent install = shadowOf(main).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "StopsUpdate/stops-7.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("version 7"));
    }

    @Test
    public void updateFailuresShowTheirDialogs() throws Exception {
        // Each failure is reached in turn. First, removed storage fails; then a plain file named
        // StopsUpdate stops the folder from being created. Finally the server's apk entry names a
        // package it cannot serve.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        insertDownloadedCity();
        Device.launch();
        waitForDialog("Обновление");
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForDialog("Ошибка обновления");
        assertEquals("Память устройства недоступна", shownDialog().getContentView().getText().toString());

        File blocker = new File(Environment.getExternalStorageDirectory(), "StopsUpdate");
        assertTrue(blocker.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The error dialog's positive button retries the download, now with storage mounted but
        // the folder name taken by a file.
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();   // Повторить
        Device.waitFor(() -> shownDialog() != null && shownDialog().getContentView().getText().toString()
                .equals("Не удалось создать папку для обновления"));
        shownDialog().dismiss();

        assertTrue(blocker.delete());
        server.data.put("apk", "missing.apk");
        Device.launch();
        waitForDialog("Обновление");
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> shownDialog() != null && shownDialog().getContentView().getText().toString()
                .equals("Не удалось скачать обновление"));
    }

    @Test
    public void menuOpensTheCityListAndHelp() {
        insertDownloadedCity();
        Activity main = Device.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_city);
        // The menu items start activities rather than opening views in main; follow starts each
        // one so its type and texts can be checked.
        assertTrue(Device.follow(main).get() instanceof CityActivity);

        shadowOf(main).clickMenuItem(R.id.action_help);
        Activity help = Device.follow(main).get();
        assertTrue(help instanceof HelpActivity);
        assertTrue(Device.texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
    }

    @Test
    public void analyticsAndCrashReportingStartWithTheApp() {
        // The first download opens the main screen, which sends the analytics hits and the city
        // request read below.
        downloadFirstCity();
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Tracker tracker = application.getDefaultTracker();
        assertSame(tracker, application.getDefaultTracker());
        // The client_id sent with the city download must be the tracker's client id.
        assertEquals(tracker.get("&cid"), form("city_num").get("client_id"));

        String hits = "";
        // Hits are read back from the log under the GAv4 tag. One must be an event labelled with
        // the city's name and id, and one a screenview of the main screen.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits += item.msg + "\n";
        }
        assertTrue(hits, hits.contains("&el=Херсон (1)"));
        assertTrue(hits, hits.matches("(?s).*&cd=Главная.*&t=screenview.*"));
        // The crash reporter must hold the application as its static context once the app has
        // started.
        assertSame(application, ReflectionHelpers.getStaticField(RaygunClient.class, "context"));
    }
}
