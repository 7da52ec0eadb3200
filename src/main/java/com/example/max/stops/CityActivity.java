/*
 * Shows the list of cities. On creation it sets the static status flag from whether the settings
 * table has any row. It then fills the RecyclerView from the city table and starts a LoadRequest
 * task to fetch the cities from the server. loadData is static and takes any Activity, so it can
 * rebuild the list from the database again later. It reads three parallel lists of id, name and
 * routes count and passes them to RecyclerAdapter as one dataset.
 */
package com.example.max.stops;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CityActivity extends AppCompatActivity {
    /**
     * Static fields, so other code can reach the layout and the flag without a reference to this
     * activity; each onCreate overwrites them.
     */
    public static RelativeLayout relative_content;
    public static int status = 0;   // 0 - настроек в БД ещё нет, 1 - есть

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        relative_content = (RelativeLayout) findViewById(R.id.relative_content);

        DataBaseHelper dbHelper = new DataBaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(DataBaseHelper.SETTINGS, null, null, null, null, null, null);
        // An empty settings table means no city has been set up yet, so status stays 0. One or
        // more rows give 1.
        status = cursor.getCount() > 0 ? 1 : 0;
        cursor.close();
        dbHelper.close();

        // The list from the database is shown first, before the server's answer arrives.
        loadData(this);                     // города, что уже есть в БД
        new LoadRequest(this).execute();    // и список городов с сервера
    }

    // Список городов из БД: id, название, количество маршрутов
    public static void loadData(Activity activity) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> routesCounts = new ArrayList<>();

        DataBaseHelper dbHelper = new DataBaseHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(DataBaseHelper.CITY, null, null, null, null, null, null);
        // Each row appends to all three lists, so index i in each list describes the same city. An
        // empty table gives three empty lists and an empty screen.
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("id")));
            names.add(cursor.getString(cursor.getColumnIndex("name")));
            routesCounts.add(cursor.getString(cursor.getColumnIndex("routes_count")));
        }
        cursor.close();
        dbHelper.close();

        // The adapter receives the lists in this order: ids at index 0, names at 1, route counts
        // at 2.
        ArrayList<ArrayList<String>> dataset = new ArrayList<>();
        dataset.add(ids);
        dataset.add(names);
        dataset.add(routesCounts);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.city_list);
        // A new layout manager and adapter are set on every call, so a repeated call replaces the
        // whole list rather than adding to it.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerAdapter(activity, dataset));
    }
}
