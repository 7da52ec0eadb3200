/*
 * Shows a map of public transport stops around a chosen point and, for a tapped stop, a table of
 * approaching vehicles fetched from a server and refreshed on a timer. At startup onCreate builds
 * the views and clients, then loadData reads the saved settings from the local database and
 * requests the map. onMapReady installs the map listeners and connects the Google API client, and
 * onConnected starts the first stopSearch. stopSearch clears the map, draws the search point and
 * circle, and starts VisibleStops, which filters stops from the database by distance and fills
 * mStops with their markers. Tapping a stop runs markerClick, which schedules carsUpdate to start
 * NearCars every mTimeUpdate seconds; each result rebuilds carsTable and restarts a shrinking
 * progress bar. onPause cancels the timers and writes the current point, radius, mode and city
 * back to the settings table.
 */
package com.example.max.stops;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready callback and its own connection listener for the Google API
 * client, so the map and location flow is wired through the overrides below.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Filled only by VisibleStops and emptied by stopSearch in the same step as mMap.clear()
     * removes every marker. The search point marker is never put here, which lets markerClick
     * ignore taps on it.
     */
    private HashMap<Integer, Marker> mStops = new HashMap<>();   // [id stop, marker]
    /**
     * One HTTP client shared by every NearCars request, with the timeouts and cookie store set in
     * onCreate.
     */
    private OkHttpClient mClient;
    /**
     * Found in loadData; markerClick uses its view width to offset the camera.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady; stopSearch, markerClick and VisibleStops.onPostExecute all
     * dereference it, so they must only run after the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Last search point, loaded from and saved to the settings table; onResume and onConnected
     * treat 0 in both coordinates as no point yet.
     */
    private double mLastLat = 0;
    private double mLastLng = 0;
    /**
     * Seconds between car refreshes, read from settings, and also the number of one-second steps
     * of the progress bar. It must be above zero, because scheduleAtFixedRate rejects a period of
     * zero or less.
     */
    private int mTimeUpdate = 0;
    /**
     * Search circle radius from settings; CircleOptions.radius takes metres, and VisibleStops
     * compares it with distances in metres.
     */
    private int mRadius = 0;
    private int mMaxRadius = 0;
    /**
     * 0 marks a point taken from the device location, 1 a point picked by a map tap or an address;
     * onConnected uses it to decide whether to ask for a fresh location.
     */
    private int mMode = 0;
    /**
     * Database id of the stop whose cars are shown; a map tap sets it to 0 for none. carsUpdate
     * reads it on every tick and onResume uses it to reopen the panel.
     */
    private int stopId = 0;
    /**
     * Title of the selected stop's marker; NearCars uses it only to build the analytics label.
     */
    private String stopName;
    /**
     * Set once the Google API client has connected, been suspended or failed; until then onResume
     * does not redraw, leaving the first search to onConnected.
     */
    private boolean appStart = false;
    /**
     * Handle of the repeating carsUpdate run; each path that selects another point or leaves the
     * screen cancels it first, so only one stop is polled.
     */
    private ScheduledFuture carsTimer;
    /**
     * Static, so a new instance of the activity, for example after a rotation, can cancel the
     * previous instance's update timer in onCreate before starting its own.
     */
    private static Timer updateTimer;
    // панель/кнопка/таблица/вэйтлейбл/лоудер
    private LinearLayout carsPanel;
    private ImageButton myLocationButton;
    private TableLayout carsTable;
    private TextView carsTextLoadWait;
    private AVLoadingIndicatorView carsLoader;
    /**
     * Single thread that runs carsUpdate; the task only posts work to the UI handler, so this
     * thread does no slow work itself.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Created in onMapReady; markerClick schedules this same object each time, so it must exist
     * before the first marker tap.
     */
    private TimerTask carsUpdate;
    // прогрессбар
    private LinearLayout linearProgress;
    /**
     * Ticks once a second after each successful car load to shrink the progress bar; replaced on
     * each new result and cancelled on pause and on a map tap.
     */
    private Timer mProgressTime;
    /**
     * Full bar width, captured on the first tick and used as the base for every later step.
     */
    private int linearWidth = 0;
    /**
     * Remaining steps of the bar: reset to mTimeUpdate on each result and lowered by one per tick
     * until 0.
     */
    private int linearCoeff;
    // автокомплит, инвалид
    private GoogleApiClient mGoogleApiClient;
    /**
     * Root layout, used as the anchor for the permission snackbars.
     */
    private RelativeLayout main_content;
    private ImageView mInvSwitch;
    /**
     * Address search box; hidden in onCreate and made visible only when the Places API is
     * connected.
     */
    private PlacesAutocompleteTextView mAutocomplete;
    /**
     * Static, so the toggle survives the activity being recreated; when true, NearCars adds an
     * extra field to its request form.
     */
    private static boolean sInvState = false;
    /**
     * Analytics tracker from the application, used for screen views, the client id and the
     * per-stop request events.
     */
    private Tracker mTracker;
    /**
     * Analytics client id read in onCreate and sent with each car request and screen view.
     */
    private String clientId = "";
    /**
     * Identifier built by getDeviceUuid and sent with each car request.
     */
    private String deviceId = "";
    /**
     * While false, the next tap on the address box or on the map clears its text and closes the
     * drop-down. It goes back to false after a place is chosen, so the chosen address stays
     * visible until that next tap.
     */
    private boolean mAutoCompleteFocus = false;
    /**
     * Endpoint for the NearCars POST requests.
     */
    public static String url = "https://stops-server.example/app_scripts/stops_data.php";
    /**
     * City whose stops VisibleStops loads; loaded from and saved to the settings table.
     */
    public static int sCurrentCity = 0;

    /**
     * Wires the views and listeners, builds the HTTP and Google API clients, starts the periodic
     * app update and reads the analytics identifiers. It then calls loadData, which may finish
     * this activity in favour of the city picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up before the rest of onCreate, so an uncaught exception later in setup already goes
        // to the crash reporter.
        RaygunClient.Init(getApplicationContext());
        RaygunClient.AttachExceptionHandler();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ищем View и элементы
        main_content = (RelativeLayout) findViewById(R.id.main_content);
        myLocationButton = (ImageButton) findViewById(R.id.myLocationButton);
        carsPanel = (LinearLayout) findViewById(R.id.carsPanel);
        carsTable = (TableLayout) findViewById(R.id.carsTable);
        carsTextLoadWait = (TextView) findViewById(R.id.carsTextLoadWait);
        carsLoader = (AVLoadingIndicatorView) findViewById(R.id.cars_loader);
        linearProgress = (LinearLayout) findViewById(R.id.linear_progress);
        mInvSwitch = (ImageView) findViewById(R.id.invSwitch);
        mAutocomplete = (PlacesAutocompleteTextView) findViewById(R.id.places_autocomplete);

        // автоподсказки
        mAutocomplete.setVisibility(View.GONE);
        // Restricts suggestions to address results.
        mAutocomplete.setResultType(AutocompleteResultType.ADDRESS);
        // The first tap after a search clears the old address so a new one can be typed; later
        // taps leave the text alone until a place is chosen.
        mAutocomplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mAutoCompleteFocus){
                    mAutoCompleteFocus = true;
                    mAutocomplete.setText("");
                    mAutocomplete.dismissDropDown();
                }
            }
        });
        mAutocomplete.setOnPlaceSelectedListener(
                new OnPlaceSelectedListener() {
                    @Override
                    public void onPlaceSelected(final Place place) {
                        // A suggestion carries only a place id, so the coordinates are fetched
                        // asynchronously from the Places API through the connected client.
                        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, place.place_id);
                        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {    // получаем LatLng из place_id
                            @Override
                            public void onResult(PlaceBuffer places) {
                                // The buffer is released on the failure path, the exception path
                                // and the success path, because a PlaceBuffer holds its data until
                                // it is released.
                                if (!places.getStatus().isSuccess()){
                                    places.release();
                                }else{
                                    com.google.android.gms.location.places.Place place;
                                    try{
                                        // An IllegalStateException here drops the selection after
                                        // releasing the buffer.
                                        place = places.get(0);
                                    }catch (IllegalStateException e){
                                        places.release();
                                        return;
                                    }
                                    // Scrolls the field back to the start of the chosen address
                                    // and closes the keyboard before the map moves.
                                    mAutocomplete.setSelection(0);
                                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    in.hideSoftInputFromWindow(mAutocomplete.getWindowToken(), 0);
                                    mAutoCompleteFocus = false;
                                    // Mode 1 marks a user-picked point, which stopSearch draws
                                    // with the move marker.
                                    stopSearch(place.getLatLng().latitude, place.getLatLng().longitude, mRadius, 1);  // ищем маршруты
                                    places.release();
                                }
                            }
                        });
                    }
                });

        // настройки индикатора
        if (sInvState){
            // Restores the icon from the static flag, which may already be true from an earlier
            // instance.
            mInvSwitch.setImageResource(R.drawable.ic_inv_active);
        }else {
            mInvSwitch.setImageResource(R.drawable.ic_inv);
        }
        mInvSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the static flag; the next NearCars request reads it.
                if (sInvState){
                    sInvState = false;
                    mInvSwitch.setImageResource(R.drawable.ic_inv);
                }else{
                    sInvState = true;
                    mInvSwitch.setImageResource(R.drawable.ic_inv_active);
                }
            }
        });

        // cookie
        CookieManager cookie = new CookieManager();
        // ACCEPT_ALL stores every cookie the server sets, and the HTTP client below sends them
        // back on later requests.
        cookie.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // компонент запроса
        mClient = new OkHttpClient();
        // Connect, read and write each time out after 15 seconds. A timeout raises IOException in
        // NearCars, which ends as result "0" and leaves the wait text and loader showing until the
        // next tick.
        mClient.setConnectTimeout(15, TimeUnit.SECONDS);
        mClient.setReadTimeout(15, TimeUnit.SECONDS);
        mClient.setWriteTimeout(15, TimeUnit.SECONDS);
        mClient.setCookieHandler(cookie);           // присваиваем cookie

        // создаем клиент для местоположения и автоподсказок
        if (mGoogleApiClient == null) {
            // Places is added only if available, so onConnected and the other callbacks check
            // hasConnectedApi before showing the address box.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApiIfAvailable(Places.GEO_DATA_API)
                    .build();
        }

        // обновляем приложение каждые 10 минут
        int timeAutoUpdate = 10 * 60 * 1000;
        // Runs one update check now; the timer below repeats it every 10 minutes (600000 ms),
        // first after one full interval.
        new AppUpdate().init(this).execute();
        // Cancels a timer left by a previous instance, so recreating the activity does not stack
        // update loops.
        if (updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
        updateTimer = new Timer();
        // Created on the main thread, so its posts run there; the Timer thread only posts, which
        // keeps the AsyncTask execute call on the UI thread.
        final Handler uiHandler = new Handler();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AppUpdate().execute();
                        Log.e("restart", "ok");
                    }
                });
            }
        }, timeAutoUpdate, timeAutoUpdate);

        // google analytics
        AnalyticsApplication application = (AnalyticsApplication)getApplication();
        // Turns on advertising id collection and keeps the tracker's client id for car requests
        // and screen views.
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        clientId = mTracker.get("&cid");
        deviceId = getDeviceUuid();

        // Last step: it either requests the map or starts the city picker and finishes this
        // activity.
        loadData();     // загрузка информации
    }

    /**
     * Stops the car scheduler, disconnects the API client and cancels the static update timer.
     * After shutdown the scheduler rejects new tasks, so markerClick must not run once this has
     * been called.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduler.shutdown();
        if (mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
        if (updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Sends a screen view, then either reopens the selected stop's panel or redraws the last
     * search. The redraw waits for appStart, so the first search stays with onConnected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Аналитика
        mTracker.setScreenName("Главная");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, clientId).build());

        // mStops still holds the markers from before the pause, so markerClick restarts the
        // refresh that onPause cancelled.
        if (mStops.containsKey(stopId)){                        //возвращаемся из дополнительного окна
            markerClick(mStops.get(stopId));
        }else if (appStart && mLastLat != 0 && mLastLng != 0){  //просто перерисовываем маршруты
            stopSearch(mLastLat, mLastLng, mRadius, mMode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // останавливаем таймеры
        if (carsTimer != null) {
            // Both timers are stopped so no request or progress tick runs while the screen is
            // hidden; onResume starts the refresh again.
            carsTimer.cancel(true);
            carsTimer = null;
        }
        if (mProgressTime != null) {
            mProgressTime.cancel();
            mProgressTime = null;
        }
        // Записываем в БД позицию, если перейдем к маршруту
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a plain thread because it writes the database. The fields are read when
                // the thread runs, not when onPause was called.
                DataBaseHelper dbHelper = new DataBaseHelper(MainActivity.this);
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.query("settings", null, null, null, null, null, null);
                // Only an existing settings row is changed. update with no where clause rewrites
                // every row and never inserts, so an empty table stays empty.
                if (cursor.getCount() > 0){
                    ContentValues cv = new ContentValues();
                    cv.put("current_city", sCurrentCity);
                    cv.put("last_lat", mLastLat);
                    cv.put("last_lng", mLastLng);
                    cv.put("radius", mRadius);
                    cv.put("mode", mMode);
                    db.update("settings", cv, null, null);
                }
                cursor.close();
                dbHelper.close();
                db.close();
            }
        }).start();
    }

    // Загрузка данных
    private void loadData(){
        // Runs on the UI thread during onCreate. When at least one city has routes it loads the
        // settings and asks for the map, which continues in onMapReady; otherwise it opens
        // CityActivity and finishes this activity.
        DataBaseHelper dbHelper = new DataBaseHelper(this);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Проверяем есть ли выбранные города
        Cursor cursor = db.query("city", null, "routes_count > 0", null, null, null, null);
        if (cursor.getCount() > 0) {    // города есть
            cursor.close();
            // Смотрим какой город выбран
            cursor = db.query("settings", null, null, null, null, null, null);
            // Each row overwrites the fields, so with several rows the last one read wins; with no
            // row the field defaults stay.
            while (cursor.moveToNext()) {
                sCurrentCity = cursor.getInt(cursor.getColumnIndex("current_city"));
                mLastLat = cursor.getDouble(cursor.getColumnIndex("last_lat"));
                mLastLng = cursor.getDouble(cursor.getColumnIndex("last_lng"));
                mMode = cursor.getInt(cursor.getColumnIndex("mode"));
                mTimeUpdate = cursor.getInt(cursor.getColumnIndex("time_update"));
                mRadius = cursor.getInt(cursor.getColumnIndex("radius"));
                mMaxRadius = cursor.getInt(cursor.getColumnIndex("max_radius"));
            }
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Asynchronous; onMapReady runs later with the map.
            mMapFragment.getMapAsync(this);
        }else{      // открываем панель выбора городов
            Intent intent = new Intent(this, CityActivity.class);
            startActivity(intent);
            // The activity ends before getMapAsync is called, so none of the map callbacks run for
            // it.
            finish();
        }

        cursor.close();
        dbHelper.close();
        db.close();
    }

    // Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Раздуваем меню; это добавляет элементы на панель действий, если она есть.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Opens the city or help screen; unlike loadData, this starts the city picker without
     * finishing the activity. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Здесь обрабатываются клики по элементам на панели действий.
        int id = item.getItemId();

        switch (id){
            case R.id.action_city:{
                Intent intent = new Intent(this, CityActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_help:{
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // показать/скрыть панель с информацией о транспорте
    private void showCarsPanel(boolean on){
        // Both directions check the visibility first, so a repeated call with the same flag does
        // nothing. Showing slides the panel in from one panel width to the left while fading it in
        // over 300 ms.
        if (on){
            if (carsPanel.getVisibility() == View.GONE){
                carsPanel.setVisibility(View.VISIBLE);
                ObjectAnimator showStartA = ObjectAnimator.ofFloat(carsPanel, "translationX", -carsPanel.getWidth(), 0);
                showStartA.setDuration(300);
                ObjectAnimator showStartB = ObjectAnimator.ofFloat(carsPanel, "alpha", 0f, 1f);
                showStartB.setDuration(300);
                AnimatorSet setOn = new AnimatorSet();
                setOn.play(showStartA).with(showStartB);
                setOn.start();
            }
        }else{
            if (carsPanel.getVisibility() == View.VISIBLE){
                // The content is cleared at once, before the slide-out, so the next slide-in
                // starts with an empty table.
                carsTextLoadWait.setVisibility(View.GONE);
                carsLoader.setVisibility(View.GONE);
                carsTable.removeAllViews();
                ObjectAnimator showStartA = ObjectAnimator.ofFloat(carsPanel, "translationX", 0, -carsPanel.getWidth());
                showStartA.setDuration(300);
                ObjectAnimator showStartB = ObjectAnimator.ofFloat(carsPanel, "alpha", 1f, 0f);
                showStartB.setDuration(300);
                AnimatorSet setOff = new AnimatorSet();
                setOff.play(showStartA).with(showStartB);
                setOff.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        carsPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                setOff.start();
            }
        }
    }

    // клик по маркеру
    private void markerClick(Marker marker){
        // Cancels any running refresh first, so only one stop is polled at a time.
        if (carsTimer != null) {
            carsTimer.cancel(true);
            carsTimer = null;
        }
        // Only stop markers are in mStops, so a tap on the search point marker falls through and
        // does nothing.
        if (mStops.containsValue(marker)) {
            if(mMapFragment.getView() != null) {
                // Moves the camera centre a fifth of the map width to the left of the marker, so
                // the marker sits right of centre beside the panel that slides in from the left.
                // For a 1000 px wide map and a marker at x = 500, the new centre is x = 300 and
                // the marker ends 200 px right of it.
                Point mappoint = mMap.getProjection().toScreenLocation(marker.getPosition());
                mappoint.set(mappoint.x - mMapFragment.getView().getWidth() / 5, mappoint.y);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(mMap.getProjection().fromScreenLocation(mappoint)), 500, null);
            }else{
                // Without a map view the width is unknown, so the camera simply centres on the
                // marker.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 500, null);
            }

            // Находим id остановки по маркеру
            for (Map.Entry<Integer, Marker> e : mStops.entrySet()) {
                // Markers are matched by their id strings; the matching stop's database id and
                // title become what the refresh requests.
                if (e.getValue().getId().equals(marker.getId())) {
                    stopId = e.getKey();
                    stopName = marker.getTitle();
                    break;
                }
            }
            marker.showInfoWindow();                                    // Показываем информационное окно
            // An initial delay of 0 fetches at once, then every mTimeUpdate seconds; carsUpdate
            // must already have been created by onMapReady.
            carsTimer = scheduler.scheduleAtFixedRate(carsUpdate, 0, mTimeUpdate, TimeUnit.SECONDS);   // запускаем таймер на обновление
            showCarsPanel(true);                                        // показываем панель
        }
    }

    // вызывается когда карта готова к использованию
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Builds the refresh task, installs the map and marker listeners, then connects the API
        // client, whose onConnected starts the first search.
        mMap = googleMap;
        // Каждые mTimeUpdate секунд отправляем запрос на получение машин
        final Handler uiHandler = new Handler();
        // Runs on the scheduler thread and only posts to the UI handler, because the AsyncTask
        // start and the view changes belong on the main thread. Each tick reads stopId and
        // stopName as they are at that moment.
        carsUpdate = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The request starts first and the panel is then put into its loading
                        // state; onPostExecute runs later on the same thread and replaces that
                        // state.
                        new NearCars().execute(String.valueOf(stopId), stopName);
                        // The bar stays hidden until a successful result restarts it.
                        linearProgress.setVisibility(View.GONE);
                        carsTable.removeAllViews();
                        carsTextLoadWait.setVisibility(View.VISIBLE);
                        carsLoader.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        // Если нажали на карту
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A map tap abandons the selected stop: refresh and progress stop, the address box
                // is reset, and stopId 0 keeps onResume from reopening it.
                if (carsTimer != null) {
                    carsTimer.cancel(true);
                    carsTimer = null;
                }
                if (mProgressTime != null){
                    mProgressTime.cancel();
                    mProgressTime = null;
                }
                if (!mAutoCompleteFocus){
                    mAutoCompleteFocus = true;
                    mAutocomplete.setText("");
                    mAutocomplete.dismissDropDown();
                }

                stopId = 0;
                showCarsPanel(false);
                // Searches around the tapped point as a user-picked point.
                stopSearch(latLng.latitude, latLng.longitude, mRadius, 1);
            }
        });

        // По клику на Маркер
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                markerClick(marker);
                // Returning true consumes the event, so the map's default centring and info window
                // do not run; markerClick does its own offset camera move and info window.
                return true;
            }
        });

        // Connecting only here means mMap exists before onConnected calls stopSearch.
        if (!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    // подключение клиента
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Если нажали на экран местоположения
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            // The location button is wired only once connected, because it needs the client for
            // getLastLocation. Without fine location permission it shows a snackbar; otherwise it
            // hides the panel and searches around the last known location with mode 0, doing
            // nothing when none is known.
            @Override
            public void onClick(View v) {
                // Проверяем есть ли разрешение на местоположение
                if (ActivityCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    // Показываем сообщение - нет разрешения
                    Snackbar snack = Snackbar.make(main_content, getString(R.string.error_no_location), Snackbar.LENGTH_LONG);
                    snack.show();
                }else {
                    if (carsTimer != null) {
                        carsTimer.cancel(true);
                        carsTimer = null;
                    }
                    showCarsPanel(false);
                    Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (location != null) {
                        stopSearch(location.getLatitude(), location.getLongitude(), mRadius, 0);
                    }
                }
            }
        });
        // Выполняем поиск
        if (mMode == 0){
            // Проверяем есть ли разрешение
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // Показываем сообщение - нет разрешения
                Snackbar snack = Snackbar.make(main_content, getString(R.string.error_no_location), Snackbar.LENGTH_LONG);
                // Returning here also skips setting appStart and showing the address box for this
                // connection.
                snack.show();
                return;
            }else{ // Разрешение есть ищем местоположение и запускаем поиск
                // getLastLocation can return null when no location is available; then the fixed
                // default coordinates below are searched instead.
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location != null) {
                    stopSearch(location.getLatitude(), location.getLongitude(), mRadius, 0);
                }else{ // Если достать последнее местоположение не вышло, то запускаем с координат по умолчанию
                    stopSearch(46.636116, 32.615126, mRadius, 0);
                }
            }
        }else{ // Если до смены ориентации выбрали через autocomplete
            // A point picked before the activity was recreated is restored with its own mode; with
            // no saved point nothing is drawn.
            if (mLastLat != 0 && mLastLng != 0){
                stopSearch(mLastLat, mLastLng, mRadius, mMode);
            }
        }
        // From now on onResume may redraw the last search.
        appStart = true;
        // Если есть подключение по автоподсказкам, раскрываем поле для их ввода
        if (mGoogleApiClient.hasConnectedApi(Places.GEO_DATA_API)){
            mAutocomplete.setVisibility(View.VISIBLE);
        }
    }

    // Приостановлено соединение
    @Override
    public void onConnectionSuspended(int i) {
        // Marks the start as done even without a working connection, so onResume can still redraw;
        // the address box appears only if Places is connected.
        appStart = true;
        // если есть подключение по автоподсказкам, раскрываем поле для их ввода
        if (mGoogleApiClient.hasConnectedApi(Places.GEO_DATA_API)){
            mAutocomplete.setVisibility(View.VISIBLE);
        }
    }

    // Ошибка соединения
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Same handling as a suspension: no first search is started here, but onResume may now
        // redraw a saved point.
        appStart = true;
        // если есть подключение по автоподсказкам, раскрываем поле для их ввода
        if (mGoogleApiClient.hasConnectedApi(Places.GEO_DATA_API)){
            mAutocomplete.setVisibility(View.VISIBLE);
        }
    }

    // получаем информацию по остановкам
    private void stopSearch(double latitude, double longitude, int radius, int mode){
        // Stored first, so onPause persists this point and onResume can redraw it. Only the marker
        // icon depends on the mode.
        mLastLat = latitude;
        mLastLng = longitude;
        mMode = mode;

        CircleOptions circleOptions = new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(radius)
                .strokeWidth(1)
                .strokeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        Bitmap bitmap;
        if (mode == 1){ // выбранное user-ом местоположение
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_move);
            circleOptions.fillColor(ContextCompat.getColor(getApplicationContext(), R.color.fillCircleBlue));
        }else{          // автоматически взятое (по gps) или запомнившееся местоположение
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_location);
            circleOptions.fillColor(ContextCompat.getColor(getApplicationContext(), R.color.fillCircleBlue));
        }
        // Рисуем свое местоположение
        mStops.clear();
        // clear removes every marker and the circle, which is why mStops is emptied in the same
        // step; otherwise markerClick could match markers no longer on the map.
        mMap.clear();
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        // Переходим к выбранной точке
        mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 1000, null);
        // The circle's centre and radius in metres are handed to VisibleStops, which adds the stop
        // markers after its database scan.
        Circle circle = mMap.addCircle(circleOptions);  // рисуем круг

        // Ищем остановки в радиусе
        new VisibleStops(circle.getCenter(), circle.getRadius()).execute();
    }

    /**
     * Запрос машин
     * Возвращает:
     *      0 - нет соединения с сервером или ошибка разбора ответа
     *      1 - ошибка запроса
     *      2 - ошибка маршрута
     *      -1 - удачно скачали машины
     */

    private class NearCars extends AsyncTask<String, Integer, String> {
        /**
         * Parallel lists filled in key order: nearCarsInfo.get(i) holds the route label and the
         * status text or time, and status.get(i) holds the raw status code of the same route.
         */
        private ArrayList<ArrayList<String>> nearCarsInfo = new ArrayList<>();
        private ArrayList<Integer> status = new ArrayList<>();
        /**
         * Analytics label in the form "name (id)".
         */
        private String sendStopName;

        /**
         * Takes the stop id as params[0] and the name as params[1] and POSTs the token, stop id,
         * client id and device id as a form. A non-2xx reply or an IOException gives "0", a body
         * of exactly "1" or "2" is passed on, and anything else is parsed as JSON whose keys are
         * route ids and whose values are [time, status] arrays.
         */
        @Override
        protected String doInBackground(String... params) {
            sendStopName = params[1] + " (" + params[0] + ")";
            FormEncodingBuilder form = new FormEncodingBuilder()
                    .add("token", getString(R.string.token))
                    .add("stop_id", params[0])
                    .add("client_id", clientId)
                    .add("device_id", deviceId);
            if (sInvState){
                form.add("get_exsl", "0");  // получаем все транспортные средства
            }

            RequestBody body = form.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try {
                Response response = mClient.newCall(request).execute();
                // The body is closed on the failure path too, so the connection is released.
                if (!response.isSuccessful()) {
                    response.body().close();
                    Log.e("Car load", response + "");
                    return "0";
                }else{
                    String text = response.body().string();     // получ. 1, 2 или jSON

                    if (text.equals("1") || text.equals("2")){
                        return text;
                    }else{
                        DataBaseHelper dbHelper = new DataBaseHelper(MainActivity.this);
                        try {
                            final SQLiteDatabase db = dbHelper.getWritableDatabase();

                            // Получаем названия маршрутов и время с jSON
                            JSONObject json = new JSONObject(text);
                            Iterator<String> iter = json.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                // In each value array, index 0 is the time in minutes and index 1
                                // is the status code.
                                JSONArray value = (JSONArray) json.get(key);
                                double time;
                                // org.json returns a whole number as Integer rather than Double,
                                // so this cast fails for it and the value is converted through int
                                // instead.
                                try {
                                    time = (double) value.get(0);
                                }catch (ClassCastException e){
                                    time = Double.valueOf((int) value.get(0));
                                }
                                // Получаем информацию из БД по маршруту
                                String name = "";
                                // Defaults used when the route id is not in the routes table: an
                                // empty name and city 1.
                                int city = 1;
                                // The key is bound as a parameter; with one matching row the loop
                                // reads it once.
                                Cursor cursor = db.query("routes", null, "id = ?", new String[]{key}, null, null, null);
                                while (cursor.moveToNext()) {
                                    name = cursor.getString(cursor.getColumnIndex("name"));
                                    city = cursor.getInt(cursor.getColumnIndex("city_num"));
                                }
                                cursor.close();

                                String timeFormated = "0";
                                // The time is in fractional minutes: 3.5 gives minutes 3 and
                                // seconds round(0.5 × 60) = 30, shown as " ≈ 3 min, 30 sec." with
                                // the localised units. A time of 0 or less keeps "0", which
                                // onPostExecute checks before adding the limit time row.
                                if (time > 0){
                                    double minutes = Math.floor(time);
                                    double seconds = Math.round((time - minutes) * 60);
                                    timeFormated = " ≈ " + (int) minutes + " " + getString(R.string.min) + ", " + (int) seconds + " " + getString(R.string.sec) + ".";
                                }

                                ArrayList<String> cars = new ArrayList<>();
                                // Routes of city 1 get a number sign prefix; other cities show the
                                // bare name.
                                if (city == 1){
                                    cars.add("№ " + name);
                                }else{
                                    cars.add(name);
                                }

                                // Statuses 1, 3 and 5 replace the time with a fixed message; any
                                // other code, including 0 and 4, shows the formatted time.
                                switch ((int) value.get(1)){
                                    case 1: cars.add(getString(R.string.car_on_stop)); break;
                                    case 3: cars.add(getString(R.string.car_not_found)); break;
                                    case 5: cars.add(getString(R.string.car_on_finish)); break;
                                    default: cars.add(timeFormated);
                                }

                                // The raw code is kept separately because onPostExecute picks the
                                // icon, the background and the limit case from it.
                                status.add((int) value.get(1));
                                nearCarsInfo.add(cars);
                            }
                            // Reached only after every key is read. A JSONException on any key
                            // makes the result "0" once the helper is closed, so the partly filled
                            // lists are ignored.
                            return "-1";
                        } catch (JSONException e) {
                            Log.e("Json parse", "cars error");
                        } finally {
                            dbHelper.close();
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("Get car Load Error", e + "");
            }
            return "0";
        }

        /**
         * Results "0" and "1" leave the panel in its loading state until the next tick. "2" shows
         * a single route error row and stops; "-1" rebuilds the table, then sends an analytics
         * event and restarts the progress bar.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("0") && !result.equals("1")) {
                carsTextLoadWait.setVisibility(View.GONE);
                carsLoader.setVisibility(View.GONE);
                carsTable.removeAllViews();

                if (result.equals("2")){
                    TableRow tr1 = new TableRow(MainActivity.this);
                    TableLayout.LayoutParams trParams1 = new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tr1.setLayoutParams(trParams1);

                    TextView text1 = new TextView(MainActivity.this);
                    TableRow.LayoutParams txtParams1 = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    txtParams1.setMargins(
                            getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                            getResources().getDimensionPixelOffset(R.dimen.route_error_vertical),
                            getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                            getResources().getDimensionPixelOffset(R.dimen.route_error_vertical));
                    text1.setLayoutParams(txtParams1);
                    text1.setText(getString(R.string.route_error));
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.carsDescriptionSize));
                    text1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.carsColorGrey));
                    text1.setTypeface(Typeface.DEFAULT_BOLD);
                    tr1.addView(text1);

                    carsTable.addView(tr1);
                    return;
                }else{
                    // Строим таблицу с машинами
                    for(int i = 0, size = nearCarsInfo.size(); i < size; i++) {
                        // ошибка лимита
                        if (status.get(i) == 4){
                            // A status 4 route shows the limit message, plus a second row with
                            // that route's time when it has one. The return ends the method, so
                            // later routes, the analytics event and the progress bar are all
                            // skipped.
                            TableRow tr1 = new TableRow(MainActivity.this);
                            TableLayout.LayoutParams trParams1 = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                            tr1.setLayoutParams(trParams1);

                            TextView text1 = new TextView(MainActivity.this);
                            TableRow.LayoutParams txtParams1 = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                            txtParams1.setMargins(
                                    getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                                    getResources().getDimensionPixelOffset(R.dimen.carsImageMarginVertical),
                                    getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                                    getResources().getDimensionPixelOffset(R.dimen.carsImageMarginVertical));
                            text1.setLayoutParams(txtParams1);
                            text1.setText(getString(R.string.limit_error));
                            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimension(R.dimen.carsDescriptionSize));
                            text1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.carsColorGrey));
                            text1.setTypeface(Typeface.DEFAULT_BOLD);
                            tr1.addView(text1);

                            carsTable.addView(tr1);

                            // For status 4 this entry is the formatted time; "0" means the server
                            // gave no positive time.
                            if (!nearCarsInfo.get(i).get(1).equals("0")){
                                TableRow.LayoutParams txtParams2 = new TableRow.LayoutParams(
                                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                                txtParams2.setMargins(
                                        getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                                        getResources().getDimensionPixelOffset(R.dimen.carsImageMarginVertical),
                                        0,
                                        getResources().getDimensionPixelOffset(R.dimen.carsImageMarginVertical));
                                TextView text2 = new TextView(MainActivity.this);
                                text2.setLayoutParams(txtParams2);
                                String str = getString(R.string.limit_error_time) + " " + nearCarsInfo.get(i).get(1);
                                text2.setText(str);
                                text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        getResources().getDimension(R.dimen.carsDescriptionSize));
                                text2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.carsColorGrey));

                                TableRow tr2 = new TableRow(MainActivity.this);
                                TableLayout.LayoutParams trParams2 = new TableLayout.LayoutParams(
                                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                                tr2.setLayoutParams(trParams2);
                                tr2.addView(text2);
                                carsTable.addView(tr2);
                            }
                            return;
                        }

                        TableRow tr = new TableRow(MainActivity.this);
                        TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

                        // Only the first row gets a top margin, so neighbouring rows are separated
                        // by a single bottom margin.
                        if (i == 0){
                            trParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.carsTableRowMargin),
                                    0, getResources().getDimensionPixelOffset(R.dimen.carsTableRowMargin));
                        }else{
                            trParams.setMargins(0, 0,
                                    0, getResources().getDimensionPixelOffset(R.dimen.carsTableRowMargin));
                        }

                        tr.setLayoutParams(trParams);

                        ImageView car = new ImageView(MainActivity.this);
                        TableRow.LayoutParams CarParams = new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        CarParams.setMargins(
                                getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                                0,
                                getResources().getDimensionPixelOffset(R.dimen.carsImageMarginLeftRight),
                                0);
                        CarParams.gravity = Gravity.CENTER_VERTICAL;
                        car.setLayoutParams(CarParams);
                        // Status 0 gets the driving icon; every other status gets the stopped
                        // icon.
                        if (status.get(i) == 0){
                            car.setImageResource(R.drawable.ic_car_status_drive);
                        }else{
                            car.setImageResource(R.drawable.ic_car_status_stop);
                        }
                        tr.addView(car);

                        TextView text1 = new TextView(MainActivity.this);
                        TableRow.LayoutParams txtParams1 = new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        txtParams1.setMargins(0, 0,
                                getResources().getDimensionPixelOffset(R.dimen.carsTextMarginLeftRight),
                                0);
                        text1.setLayoutParams(txtParams1);
                        text1.setPadding(
                                getResources().getDimensionPixelOffset(R.dimen.carsTextPaddingLeftRight),
                                0,
                                getResources().getDimensionPixelOffset(R.dimen.carsTextPaddingLeftRight),
                                0);
                        // Route label in the first text column, status text or time in the second.
                        text1.setText(nearCarsInfo.get(i).get(0));
                        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.carsTitleSize));

                        // Status 3 gets the accent background; all others get the green one.
                        if (status.get(i) == 3){
                            text1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                        }else {
                            text1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));
                        }
                        text1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        tr.addView(text1);

                        TextView text2 = new TextView(MainActivity.this);
                        TableRow.LayoutParams txtParams2 = new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        txtParams2.setMargins(
                                0,
                                0,
                                getResources().getDimensionPixelOffset(R.dimen.carsTextMarginLeftRight),
                                0);
                        text2.setLayoutParams(txtParams2);
                        text2.setText(nearCarsInfo.get(i).get(1));
                        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.carsDescriptionSize));
                        text2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.carsColorGrey));
                        tr.addView(text2);

                        carsTable.addView(tr);
                    }
                }

                // google analitics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Остановки")
                        .setAction("Запрос")
                        .setLabel(sendStopName)
                        .build());

                // progress bar
                if (mProgressTime != null){
                    // A previous bar timer is cancelled so only one timer drives the bar.
                    mProgressTime.cancel();
                    mProgressTime = null;
                }
                // The bar counts down one step per second for mTimeUpdate seconds, the same period
                // as the next refresh.
                linearCoeff = mTimeUpdate;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelOffset(R.dimen.linear_progress_height));
                // The bar is reset to full width before the first tick measures it.
                linearProgress.setLayoutParams(params);
                linearProgress.setVisibility(View.VISIBLE);

                mProgressTime = new Timer();
                final Handler uiProgressHandler = new Handler();
                // Ticks start after 50 ms, then repeat every second, and post to the main thread
                // because they change layout params.
                mProgressTime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        uiProgressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // progress
                                int part;
                                // When linearCoeff equals mTimeUpdate, the first tick records the
                                // full width. Later ticks aim at (linearWidth / mTimeUpdate) ×
                                // linearCoeff with integer division: for width 600 and 20 seconds
                                // the step is 30, so the targets run 570, 540 and so on down to
                                // 30. Once linearCoeff reaches 0 the ticks do nothing.
                                if (linearCoeff > 0){
                                    if (linearCoeff == mTimeUpdate){
                                        linearWidth = linearProgress.getWidth();
                                        part = linearWidth;
                                    }else{
                                        part = (linearWidth / mTimeUpdate) * linearCoeff;
                                    }
                                    // Each step animates from the current width over 200 ms, well
                                    // inside the one-second tick.
                                    ValueAnimator anim = ValueAnimator.ofInt(linearProgress.getWidth(), part);
                                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            int val = (Integer) valueAnimator.getAnimatedValue();
                                            // The width changes by replacing the layout params on
                                            // every animation frame, keeping the fixed bar height.
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(val,
                                                    getResources().getDimensionPixelOffset(R.dimen.linear_progress_height));
                                            linearProgress.setLayoutParams(params);
                                        }
                                    });
                                    anim.setDuration(200);
                                    anim.start();
                                    linearCoeff --;
                                }
                            }
                        });
                    }
                }, 50, 1000);
            }
        }
    }

    /**
     * Видимые остановки
     */

    private class VisibleStops extends AsyncTask<String, Integer, String> {
        /**
         * Centre and radius of the drawn circle; the scan keeps stops whose distance to the centre
         * is at most the radius, both in metres.
         */
        private LatLng circleCenter;
        private double circleRadius;
        /**
         * Parallel lists with one entry per kept stop at the same index, filled in the background
         * and read only in onPostExecute.
         */
        private ArrayList<Integer> stops_id = new ArrayList<>();
        private ArrayList<LatLng> stops_list = new ArrayList<>();
        private ArrayList<String> stops_name = new ArrayList<>();

        VisibleStops(LatLng ciCenter, double ciRadius){
            circleCenter = ciCenter;
            circleRadius = ciRadius;
        }

        /**
         * Scans every stop of sCurrentCity in the database and keeps those inside the circle.
         * SphericalUtil gives the distance over the sphere in metres; with radius 500, a stop
         * 499.9 m away is kept and one 500.1 m away is not.
         */
        @Override
        protected String doInBackground(String... params) {
            DataBaseHelper dbHelper = new DataBaseHelper(MainActivity.this);
            final SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Составляем список остановок
            Cursor cursor = db.query("stops", null, "city_num = " + sCurrentCity, null, null, null, null);
            while (cursor.moveToNext()) {
                LatLng stop = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")),
                        cursor.getDouble(cursor.getColumnIndex("lng")));
                double distance = SphericalUtil.computeDistanceBetween(stop, circleCenter);
                if (distance <= circleRadius){  // ставим только в радиусе
                    stops_id.add(cursor.getInt(cursor.getColumnIndex("id")));
                    stops_list.add(stop);
                    stops_name.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
            cursor.close();
            dbHelper.close();
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, adding one marker per kept stop and recording it in mStops
            // under the stop id; one icon bitmap is decoded and reused for every marker.
            if (stops_list.size() > 0){
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_stop);
                for (int i = 0; i < stops_list.size(); i++) {
                    mStops.put(stops_id.get(i), mMap.addMarker(new MarkerOptions()
                            .position(stops_list.get(i))
                            .title(stops_name.get(i))
                            .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    ));
                }
            }
        }
    }

    // device id
    private String getDeviceUuid(){
        // Builds a UUID from string hashes: the Android id's hash is the high 64 bits, and the low
        // 64 bits combine the phone device id's hash, shifted into the upper half, with the SIM
        // serial's hash. Without READ_PHONE_STATE both phone values stay empty strings, so the
        // result then varies only with the Android id.
        TelephonyManager tm = ((TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE));
        String tmDevice = "", tmSerial = "";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Concatenating with an empty string turns a null result into the text "null", so
            // hashCode below is never called on null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }
        String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // hashCode returns int, so the Android id's hash is widened to long to form the most
        // significant half.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

}
