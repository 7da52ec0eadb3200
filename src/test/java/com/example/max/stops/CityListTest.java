/*
 * Robolectric tests of the city screen, run against the test server started in AppTest. They cover
 * a first launch with an empty database passing from MainActivity to CityActivity, and the
 * server's two cities appearing in the list. They also cover retrying after a failed request, the
 * first download writing settings and opening the map, later downloads staying on the list, row
 * reuse in RecyclerAdapter, and the radio-button choice becoming the current city. Loading runs
 * off the main thread, so each test clicks, waits with Device.waitFor and then checks SQL results
 * or static fields.
 */
package com.example.max.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stopsserver.StopsServer;

/** The first start, the city list, downloading a city, choosing the current city. */
public class CityListTest extends AppTest {
    /**
     * Joins every settings column with spaces, so one equality checks the whole row. For example,
     * after the first download the row reads "1 0.0 0.0 0 10 300 1000".
     */
    private static final String SETTINGS = "SELECT current_city||' '||last_lat||' '||last_lng||' '||mode||' '"
            + "||time_update||' '||radius||' '||max_radius FROM settings";

    private static View row(Activity city, int position) {
        return list(city).getChildAt(position);
    }

    @Test
    public void firstStartOpensTheCityList() {
        Activity main = Device.launch().get();
        assertTrue(main instanceof MainActivity);
        // With no settings row, MainActivity finishes itself and starts the city list. follow
        // starts the intent it sent.
        assertTrue(main.isFinishing());
        assertTrue(Device.follow(main).get() instanceof CityActivity);
    }

    @Test
    public void cityListShowsTheServersCities() {
        Activity city = waitForCities(openCityList().get());
        assertEquals(Arrays.asList("Херсон", "Голая Пристань"), Device.texts(list(city)));
    }

    @Test
    public void withoutTheServerRetryAsksAgain() throws Exception {
        // The server is stopped before the screen opens, so the first LoadRequest fails. The list
        // stays empty because the city table is empty too.
        server.stop();
        Activity city = openCityList().get();
        View screen = city.getWindow().getDecorView();
        Device.waitFor(() -> Device.texts(screen).contains("Нет соединения с сервером"));
        assertEquals(0, list(city).getChildCount());

        // A fresh server is started before the snackbar's action is clicked, so the retry reaches
        // it and the two cities appear.
        server = StopsServer.useAsProxy();
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitForCities(city);
    }

    @Test
    public void firstDownloadWritesTheSettingsAndOpensTheMap() {
        assertTrue(downloadFirstCity().get() instanceof MainActivity);

        // The first download stores the city's route count and its routes and stops under city_num
        // 1. It also creates the settings row with its starting values.
        assertEquals("4", dbValue("SELECT routes_count FROM city WHERE id = 1"));
        assertEquals("8", dbValue("SELECT count(*) FROM routes WHERE city_num = 1"));
        assertEquals("8", dbValue("SELECT count(*) FROM stops WHERE city_num = 1"));
        assertEquals("1 0.0 0.0 0 10 300 1000", dbValue(SETTINGS));
        // The current city is set in the static field as well as in the database row.
        assertEquals(1, MainActivity.sCurrentCity);
    }

    @Test
    public void laterDownloadsReloadTheListOrSayThereAreNoRoutes() {
        // A settings row makes this a later start (status 1), so a download must keep the list
        // open rather than finish it. The row's current_city 2 and radius 300 must also come
        // through unchanged.
        dbInsert("settings", "current_city", 2, "radius", 300);
        Activity city = waitForCities(openCityList().get());
        row(city, 0).findViewById(R.id.imageView).performClick();
        // The row is redrawn from the database after the download: its text gains the route count
        // and its icon turns into the database icon.
        Device.waitFor(() -> Device.texts(row(city, 0)).contains("Маршрутов: 4"));
        ImageView icon = (ImageView) row(city, 0).findViewById(R.id.imageView);
        assertEquals(R.drawable.ic_database, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(city.isFinishing());
        assertEquals("2 300", dbValue("SELECT current_city||' '||radius FROM settings"));

        // The server has no routes for the second city, so its download shows the no-routes
        // message and stores routes_count 0.
        row(city, 1).findViewById(R.id.imageView).performClick();
        Device.waitFor(() -> Device.texts(city.getWindow().getDecorView()).contains("В этом городе пока нет маршрутов"));
        assertEquals("0", dbValue("SELECT routes_count FROM city WHERE id = 2"));
    }

    @Test
    public void aReusedRowShowsItsNewCity() throws Exception {
        // City 1 is already stored, so row 0 binds as downloaded and row 1 as downloadable.
        dbInsert("city", "id", 1, "name", "Херсон", "routes_count", 4);
        Activity city = waitForCities(openCityList().get());
        RecyclerAdapter adapter = (RecyclerAdapter) list(city).getAdapter();
        RecyclerAdapter.ViewHolder downloaded = (RecyclerAdapter.ViewHolder) list(city).getChildViewHolder(
                row(city, 0));
        RecyclerAdapter.ViewHolder loading = (RecyclerAdapter.ViewHolder) list(city).getChildViewHolder(row(city, 1));
        // With the server stopped, row 1's download fails but its progress view stays visible,
        // which leaves that holder in a loading state.
        server.stop();
        loading.download.performClick();
        Device.waitFor(() -> Device.texts(city.getWindow().getDecorView()).contains("Нет соединения с сервером"));
        assertEquals(View.VISIBLE, loading.progress.getVisibility());

        adapter.onBindViewHolder(downloaded, 1);     // scrolling gives each row the other city
        adapter.onBindViewHolder(loading, 0);
        // Binding must set every view from the new position alone. The holder that showed the
        // downloaded city gets the download icon, and the loading holder moved to city 1 hides its
        // progress. Binding it back to position 1 shows progress again, so the loading state
        // follows the city, not the holder.
        assertEquals(R.drawable.ic_download, shadowOf(downloaded.download.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, loading.download.getVisibility());
        assertEquals(View.GONE, loading.progress.getVisibility());
        adapter.onBindViewHolder(loading, 1);
        assertEquals(View.VISIBLE, loading.progress.getVisibility());
    }

    @Test
    public void chosenCityIsTheCurrentOneAtTheNextStart() {
        ActivityController<? extends Activity> main = downloadFirstCity();

        shadowOf(main.get()).clickMenuItem(R.id.action_city);
        // Pausing and stopping main stands for leaving it for the city list that the menu item
        // started.
        main.pause().stop();
        ActivityController<? extends Activity> cities = Device.follow(main.get());
        waitForCities(cities.get());
        row(cities.get(), 1).findViewById(R.id.radioButton).performClick();
        // A short idle lets the radio button's handling run before the static field and the
        // checked states are read. Only the chosen row stays checked.
        Device.idle(100);
        assertEquals(2, MainActivity.sCurrentCity);
        assertFalse(((RadioButton) row(cities.get(), 0).findViewById(R.id.radioButton)).isChecked());
        assertTrue(((RadioButton) row(cities.get(), 1).findViewById(R.id.radioButton)).isChecked());

        // Going back, then restarting, resuming and destroying main runs through its lifecycle.
        // The database is polled rather than read once, since the current_city row may be written
        // after these calls return.
        cities.get().onBackPressed();
        cities.pause().stop().destroy();
        main.restart().resume();
        main.pause().stop().destroy();
        Device.waitFor(() -> "2".equals(dbValue("SELECT current_city FROM settings")));

        MainActivity.sCurrentCity = 0;      // a new process
        // The launch must read the current city back from the settings row into the static field.
        Device.launch();
        assertEquals(2, MainActivity.sCurrentCity);
    }
}
