/*
 * Fetches the city list from the server, optionally with one city's routes and stops, and stores
 * it in the local SQLite database. With no arguments it asks only for cities; with a city number,
 * and optionally a name, it also sends analytics and device ids, and uploadDb replaces that city's
 * routes and stops and refreshes the city table. onPostExecute shows a retry snackbar on failure.
 * On success it either writes default settings and opens MainActivity on first setup or reloads
 * the city screen. routes_count is filled on the worker thread and read afterwards in
 * onPostExecute.
 */
package com.example.max.stops;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadRequest extends AsyncTask<String, Integer, String> {
    private Activity activity;
    /**
     * 0 means no city was requested; set from the first argument in doInBackground.
     */
    private int city_num = 0;
    /**
     * Counts route rows inserted by uploadDb; stays 0 when the response held no routes, which
     * onPostExecute treats as a city without routes.
     */
    private int routes_count = 0;
    /**
     * Name plus number, such as "Name (12)", used as the analytics label; empty unless two
     * arguments were given.
     */
    private String cityName = "";
    private Tracker mTracker;

    public LoadRequest(Activity act){
        activity = act;
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getDefaultTracker();
    }
    /**
     * Expects element 0 to hold parallel arrays of city ids and names, and element 1, only for a
     * requested city, to hold the routes and stops column arrays. Returns false only on malformed
     * JSON; an empty array writes nothing and still returns true.
     */
    private boolean uploadDb(String data, int num) {
        DataBaseHelper dbHelper = new DataBaseHelper(activity);
        try {
            JSONArray json_array = new JSONArray(data);
            if (json_array.length() > 0) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();

                // Routes and stops are each an array of column arrays read by the same index i, so
                // every column must be at least as long as the first one.
                if ((num > 0) & (json_array.length() == 2)) {
                    JSONArray routes = json_array.getJSONArray(1).getJSONArray(0);
                    JSONArray stops = json_array.getJSONArray(1).getJSONArray(1);

                    // Old rows for this city are removed first so reloading it does not duplicate
                    // its routes; stops get the same treatment below.
                    db.delete(DataBaseHelper.ROUTES, "city_num = " + num, null);
                    for (int i = 0; i < routes.getJSONArray(0).length(); i++) {
                        cv.put("id", routes.getJSONArray(0).getString(i));
                        cv.put("name", routes.getJSONArray(1).getString(i));
                        cv.put("direction", routes.getJSONArray(2).getString(i));
                        cv.put("stops_list", routes.getJSONArray(3).getString(i));
                        cv.put("city_num", routes.getJSONArray(4).getString(i));
                        db.insert(DataBaseHelper.ROUTES, null, cv);
                        cv.clear();
                        routes_count++;
                    }

                    db.delete(DataBaseHelper.STOPS, "city_num = " + num, null);
                    for (int i = 0; i < stops.getJSONArray(0).length(); i++) {
                        cv.put("id", stops.getJSONArray(0).getString(i));
                        cv.put("name", stops.getJSONArray(1).getString(i));
                        cv.put("lat", stops.getJSONArray(2).getString(i));
                        cv.put("lng", stops.getJSONArray(3).getString(i));
                        cv.put("city_num", stops.getJSONArray(4).getString(i));
                        db.insert(DataBaseHelper.STOPS, null, cv);
                        cv.clear();
                    }
                }

                String city_id, comp_id;
                int index;
                ArrayList<String> id_list = new ArrayList<>();
                ArrayList<String> name_list = new ArrayList<>();

                // Copies the parallel id and name columns into lists so ids can be removed as
                // existing cities are matched.
                for (int i = 0; i < json_array.getJSONArray(0).getJSONArray(0).length(); i++) {
                    id_list.add(json_array.getJSONArray(0).getJSONArray(0).getString(i));
                    name_list.add(json_array.getJSONArray(0).getJSONArray(1).getString(i));
                }

                Cursor ctCursor = db.query(DataBaseHelper.CITY, null, null,
                        null, null, null, null);
                // Each existing city row gets its name refreshed, plus routes_count if it is the
                // requested city; its id is then removed from the lists so only new cities remain
                // for the insert loop.
                while (ctCursor.moveToNext()) {
                    city_id = String.valueOf(ctCursor.getInt(ctCursor.getColumnIndex("id")));
                    index = id_list.indexOf(city_id);
                    if (index != -1) {
                        cv.put("name", name_list.get(index));
                        comp_id = id_list.get(index);

                        if (Integer.valueOf(comp_id) == num) {
                            // Stored count is half the inserted route rows: 10 rows give 5.
                            cv.put("routes_count", (routes_count / 2));
                        }

                        db.update(DataBaseHelper.CITY, cv, "id = " + id_list.get(index), null);
                        cv.clear();
                        id_list.remove(index);
                        name_list.remove(index);
                    }
                }

                ctCursor.close();
                // Cities not yet in the table are inserted; the requested city gets the halved
                // count and every other city gets 0.
                for (int i = 0; i < id_list.size(); i++) {
                    cv.put("id", id_list.get(i));
                    cv.put("name", name_list.get(i));
                    comp_id = id_list.get(i);
                    if (Integer.valueOf(comp_id) == num) {
                        cv.put("routes_count", (routes_count / 2));
                    } else {
                        cv.put("routes_count", 0);
                    }
                    db.insert(DataBaseHelper.CITY, null, cv);
                    cv.clear();
                }
                dbHelper.close();
                db.close();
            }
        } catch (JSONException e) {
            Log.e("LoadRequest", "Json error " + e);
            return false;
        } finally {
            // Closes the helper on every path, including the JSON error return.
            dbHelper.close();
        }
        return true;
    }

    /**
     * Inserts one settings row with the chosen city and fixed defaults: radius 300, max_radius
     * 1000, time_update 10, mode and last position 0.
     */
    private void uploadSettings() {
        DataBaseHelper dbHelper = new DataBaseHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("current_city", city_num);
        cv.put("last_lat", 0);
        cv.put("last_lng", 0);
        cv.put("mode", 0);
        cv.put("time_update", 10);
        cv.put("radius", 300);
        cv.put("max_radius", 1000);
        db.insert(DataBaseHelper.SETTINGS, null, cv);
        dbHelper.close();
        db.close();
    }

    /**
     * Builds a UUID with the ANDROID_ID hash as the high 64 bits and, as the low 64 bits, the
     * device id hash shifted into the upper 32 bits OR'd with the SIM serial hash. Without
     * READ_PHONE_STATE both telephony strings stay empty and only ANDROID_ID varies the result.
     */
    private String getDeviceId(){
        TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "",  tmSerial = "", androidId = "";

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Prefixing with "" turns a null return into the text "null" instead of throwing.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }

        androidId = "" + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
    @Override
    protected String doInBackground(String... args) {
        RequestBody formBody;
        // Any argument means a city load; args[0] must parse as an integer or valueOf throws
        // NumberFormatException.
        if (args.length >= 1){ //Downloads Routes database
            city_num = Integer.valueOf(args[0]);

            if(args.length == 2){
                cityName = args[1] + " (" + args[0] + ")";
            }

            // Read from the shared analytics Tracker's &cid field.
            String clientId = mTracker.get("&cid"); // GAnalytics Client ID

            formBody = new FormEncodingBuilder()
                    .add("token", activity.getString(R.string.token))
                    .add("load", "1")
                    .add("city_num", args[0])
                    .add("client_id", clientId)
                    .add("device_id", getDeviceId())
                    .build();

        } else { //Only city name
            formBody = new FormEncodingBuilder()
                    .add("token", activity.getString(R.string.token))
                    .add("load", "1")
                    .build();
        }

        Request request = new Request.Builder()
                .url(MainActivity.url)
                .post(formBody)
                .build();

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        httpClient.setReadTimeout(15, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(15, TimeUnit.SECONDS);
        String response_code;
        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) { //Error
                response.body().close();
                response_code = "0";
                Log.e("City load", "" + response);
            } else { //Update database
                String json = response.body().string();
                // "1" only when uploadDb parsed and stored the response; JSON errors become "0"
                // like network errors.
                response_code = uploadDb(json, city_num) ? "1" : "0";
            }
        } catch (IOException e) {
            response_code = "0"; //Error
            Log.e("City Load Error", "" + e);
        }
        return response_code;
    }

    @Override
    protected void onPostExecute(String response){
        // Retry repeats the request with the same city number, or with none; the name is not
        // passed again, so a retried load sends no analytics event.
        if (response.equals("0")) {
            Snackbar snack = Snackbar.make(CityActivity.relative_content,
                    activity.getString(R.string.error_no_internet),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction
                    (
                            activity.getString(R.string.retry_request),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(city_num > 0){
                                        new LoadRequest(activity).execute(String.valueOf(city_num));
                                    } else {
                                        new LoadRequest(activity).execute();
                                    }
                                }
                            }
                    );
            snack.show();
        } else { // Response 1
            if (city_num > 0 && !cityName.equals("")){ // City name
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Город")
                        .setAction("Загрузка")
                        .setLabel(cityName)
                        .build());
            }

            // First successful setup: no settings yet, a city was loaded and it has routes.
            // Setting status to 1 keeps this branch from running again, defaults are saved, and
            // the current activity is replaced by MainActivity.
            if ((CityActivity.status == 0) && (city_num > 0) && (routes_count > 0)) { //No settings in database
                CityActivity.status = 1;
                MainActivity.sCurrentCity = city_num;
                uploadSettings();
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // A loaded city with no route rows gets a short notice; in every non-setup case
                // the city list is reloaded to show the new counts.
                if ((city_num > 0) && (routes_count == 0)) {
                    Snackbar snack = Snackbar.make(CityActivity.relative_content,
                            activity.getString(R.string.error_no_routes),
                            Snackbar.LENGTH_SHORT);
                    snack.show();
                }
                CityActivity.loadData(activity);
            }
        }
    }
}
