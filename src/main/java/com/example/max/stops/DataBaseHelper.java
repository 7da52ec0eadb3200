/*
 * Defines the SQLite schema of the local stops database, with settings, city, routes and stops
 * tables, and creates it on first open. No table has a primary key or constraint, so LoadRequest
 * deletes a city's rows by city_num before inserting them again.
 */
package com.example.max.stops;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String SETTINGS = "settings";
    public static final String CITY = "city";
    public static final String ROUTES= "routes";
    public static final String STOPS = "stops";

    public static final String SETTINGS_CREATE = "CREATE TABLE " + SETTINGS + " " +
            "(current_city INTEGER, last_lat REAL, last_lng REAL, mode INTEGER," +
            " time_update INTEGER, radius INTEGER, max_radius INTEGER);";

    public static final String CITY_CREATE = "CREATE TABLE " + CITY + " " +
            "(id INTEGER, name TEXT, routes_count INTEGER);";

    public static final String ROUTES_CREATE = "CREATE TABLE " + ROUTES + " " +
            "(id INTEGER, name TEXT, direction INTEGER, stops_list TEXT, city_num INTEGER);";

    public static final String STOPS_CREATE = "CREATE TABLE " + STOPS + " " +
            "(id INTEGER, name TEXT, lat REAL, lng REAL, city_num INTEGER);";

    public static final String SETTINGS_DELETE = "DROP TABLE IF EXISTS " + SETTINGS;

    public static final String CITY_DELETE = "DROP TABLE IF EXISTS "+ CITY;

    public static final String ROUTES_DELETE = "DROP TABLE IF EXISTS "+ ROUTES;

    public static final String STOPS_DELETE = "DROP TABLE IF EXISTS "+ STOPS;

    private static final String DB_NAME = "stops.db";
    /**
     * Raising this makes onUpgrade drop all four tables and recreate them empty, discarding
     * downloaded data and settings.
     */
    private static final int DB_VERSION = 1;

    public DataBaseHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SETTINGS_CREATE);
        db.execSQL(CITY_CREATE);
        db.execSQL(ROUTES_CREATE);
        db.execSQL(STOPS_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade keeps no data: each table is dropped if present, then onCreate rebuilds the
        // empty schema.
        db.execSQL(SETTINGS_DELETE);
        db.execSQL(CITY_DELETE);
        db.execSQL(ROUTES_DELETE);
        db.execSQL(STOPS_DELETE);
        onCreate(db);
    }
}
