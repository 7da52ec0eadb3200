package com.example.max.stops;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stopsserver.StopsServer;

/** A new device for each test: the server stand-in, an empty database and the app's statics as at a first start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    StopsServer server;

    @Before
    public void startServer() throws Exception {
        server = StopsServer.useAsProxy();
        MainActivity.sCurrentCity = 0;
        CityActivity.status = 0;
        ReflectionHelpers.setStaticField(MainActivity.class, "sInvState", false);
    }

    @After
    public void stopServer() throws Exception {
        Device.closeAll();
        server.stop();
    }

    /** The first row of the query's column, or null. */
    static String dbValue(String sql) {
        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }

    /** Puts a row into a table of the app's database. */
    static void dbInsert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(table, null, values);
        helper.close();
    }

    static ActivityController<? extends Activity> openCityList() {
        return Device.start(new Intent(RuntimeEnvironment.getApplication(), CityActivity.class));
    }

    static RecyclerView list(Activity city) {
        return (RecyclerView) city.findViewById(R.id.city_list);
    }

    /** Waits for the city list to show the server stand-in's two cities. */
    static Activity waitForCities(Activity city) {
        Device.waitFor(() -> list(city).getChildCount() == 2);
        return city;
    }

    /** Downloads the first city from the city list, as at a first start, and gives the main screen it opens. */
    static ActivityController<? extends Activity> downloadFirstCity() {
        Activity cities = waitForCities(openCityList().get());
        list(cities).getChildAt(0).findViewById(R.id.imageView).performClick();
        Device.waitFor(cities::isFinishing);
        return Device.follow(cities);
    }
}
