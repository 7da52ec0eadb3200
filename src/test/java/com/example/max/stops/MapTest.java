/*
 * Robolectric tests of the map screen reached after the first city's download. They cover the
 * stops marked around the last known location or a default point, and new searches started by a
 * map tap, the location button or an address. They also cover the table of vehicles arriving at a
 * tapped stop, the request limit, the accessibility switch, and keeping the position across a
 * pause and a new start. startMap sets the permission and last location before downloadFirstCity,
 * because the map screen opens at the end of it. The helpers read the activity's mMap and that
 * map's markers and circles through ReflectionHelpers, and tap by dispatching touch events at
 * projected screen points. They check the forms the server recorded in server.requests.
 */
package com.example.max.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stops around a point, the vehicles arriving at a stop, the accessibility switch, address search. */
public class MapTest extends AppTest {
    private static final String NO_LOCATION = "Нет доступа к местоположению";

    private ActivityController<? extends Activity> controller;
    private Activity main;

    /** The main screen after the first city's download, with the location permission and a last location. */
    private void startMap(boolean permission, Double lat, Double lng) {
        // Both the permission and the location must be in place before the download, because the
        // map screen starts at its end.
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (lat != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        controller = downloadFirstCity();
        main = controller.get();
        if (permission) {
            Device.waitFor(() -> !stopNames().isEmpty());     // every start here has stops around it
        } else {
            // Without the permission no stops ever appear, so there is no condition to wait on; a
            // fixed idle lets the screen settle instead.
            Device.idle(500);
        }
    }

    private GoogleMap map() {
        return ReflectionHelpers.getField(main, "mMap");
    }

    private List<Marker> markers() {
        return ReflectionHelpers.getField(map(), "markers");
    }

    private Circle circle() {
        // Exactly one circle is expected, the one around the searched point. A search that left an
        // older circle on the map would fail here.
        List<Circle> circles = ReflectionHelpers.getField(map(), "circles");
        assertEquals(1, circles.size());
        return circles.get(0);
    }

    /** The titles of the stop markers (the first marker is the searched point's). */
    private List<String> stopNames() {
        List<String> names = new ArrayList<>();
        for (Marker marker : markers()) {
            // Markers without a title are left out, so the searched point's marker is skipped.
            // Sorting makes the result independent of the order in which markers were added.
            if (marker.getTitle() != null) {
                names.add(marker.getTitle());
            }
        }
        names.sort(null);
        return names;
    }

    /** How many of the app's databases are open. */
    private static int openDatabases() {
        int open = 0;
        // Asks SQLiteDatabase for its active databases and counts those still open. The vehicles
        // test uses it to require that a stop tap leaves none open.
        for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class,
                "getActiveDatabases")) {
            open += db.isOpen() ? 1 : 0;
        }
        return open;
    }

    private void assertCircleAt(double lat, double lng) {
        // Centres are compared within 1e-6 degrees. The radius must be exactly 300, the radius
        // value the first download stores in settings.
        assertEquals(lat, circle().getCenter().latitude, 1e-6);
        assertEquals(lng, circle().getCenter().longitude, 1e-6);
        assertEquals(300, circle().getRadius(), 0);
    }

    private void tapMap(Point point) {
        View view = main.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap, which the map view turns into a
        // click at that screen point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** Taps a stop's marker and waits for the vehicles table; gives its texts. */
    private List<String> tapStop(String name) {
        // The request count is taken before tapping, so the wait below needs a new request and the
        // loader hidden again, meaning its answer has been shown.
        int asked = server.requests.size();
        for (Marker marker : markers()) {
            if (name.equals(marker.getTitle())) {
                // Every marker with this title is tapped; the marker's position is projected to
                // screen pixels first.
                tapMap(map().getProjection().toScreenLocation(marker.getPosition()));
            }
        }
        Device.waitFor(() -> server.requests.size() > asked
                && main.findViewById(R.id.cars_loader).getVisibility() == View.GONE);
        return Device.texts(main.findViewById(R.id.carsTable));
    }

    private int rowIcon(int row) {
        // In each table row, child 0 is the status icon and child 1 the route name, whose
        // background colour is checked.
        TableRow tableRow = (TableRow) ((TableLayout) main.findViewById(R.id.carsTable)).getChildAt(row);
        return shadowOf(((ImageView) tableRow.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private int rowNameColour(int row) {
        TableRow tableRow = (TableRow) ((TableLayout) main.findViewById(R.id.carsTable)).getChildAt(row);
        return ((ColorDrawable) tableRow.getChildAt(1).getBackground()).getColor();
    }

    @Test
    public void stopsOfTheCurrentCityAroundTheLastLocation() {
        // A stop of city 2 at exactly the last location must not be shown, since only the current
        // city's stops are searched.
        dbInsert("stops", "id", 99, "name", "Другой город", "lat", 46.6375, "lng", 32.6175, "city_num", 2);
        startMap(true, 46.6375, 32.6175);
        assertCircleAt(46.6375, 32.6175);
        assertEquals(Arrays.asList("Парк", "Площадь Свободы", "Суворова"), stopNames());
    }

    @Test
    public void withoutALastLocationTheDefaultPoint() {
        startMap(true, null, null);
        // With no last known location, the search starts at the default point (46.636116,
        // 32.615126) and finds a different set of four stops.
        assertCircleAt(46.636116, 32.615126);
        assertEquals(Arrays.asList("Площадь Свободы", "Причал", "Рынок", "Суворова"), stopNames());
    }

    @Test
    public void withoutThePermissionNoLocation() {
        startMap(false, 46.6375, 32.6175);
        assertTrue(Device.texts(main.getWindow().getDecorView()).contains(NO_LOCATION));
        assertTrue(markers().isEmpty());
    }

    @Test
    public void mapClickAndMyLocationButtonSearchAgain() {
        startMap(true, 46.6375, 32.6175);
        Point point = map().getProjection().toScreenLocation(new LatLng(46.6385, 32.6150));
        // Projecting to pixels and back rounds the point. The circle is therefore checked against
        // the round-tripped coordinates, not the requested ones.
        LatLng tapped = map().getProjection().fromScreenLocation(point);
        tapMap(point);
        Device.waitFor(() -> stopNames().equals(Arrays.asList("Суворова", "Университет")));
        assertCircleAt(tapped.latitude, tapped.longitude);
        // A map tap switches mMode to 1; the location button switches it back to 0 and returns to
        // the last location.
        assertEquals(1, (int) ReflectionHelpers.getField(main, "mMode"));

        main.findViewById(R.id.myLocationButton).performClick();
        Device.waitFor(() -> stopNames().equals(Arrays.asList("Парк", "Площадь Свободы", "Суворова")));
        assertCircleAt(46.6375, 32.6175);
        assertEquals(0, (int) ReflectionHelpers.getField(main, "mMode"));
    }

    @Test
    public void tappedStopShowsTheArrivingVehiclesUntilTheMapIsTapped() {
        startMap(true, null, null);
        // The table reads as pairs of route number and state: a time estimate, at the stop, not
        // found, or at the terminus.
        assertEquals(Arrays.asList("№ 1", " ≈ 1 мин, 9 сек.", "№ 5", "на остановке", "№ 7", "не найден",
                "№ 12", "на конечной"), tapStop("Площадь Свободы"));
        // The latest form asked for stop 1 and has no get_exsl field while the accessibility
        // switch is off.
        assertEquals("1", server.requests.get(server.requests.size() - 1).get("stop_id"));
        assertFalse(server.requests.get(server.requests.size() - 1).containsKey("get_exsl"));
        assertEquals(R.drawable.ic_car_status_drive, rowIcon(0));
        assertEquals(R.drawable.ic_car_status_stop, rowIcon(1));
        assertEquals(main.getColor(R.color.colorGreen), rowNameColour(0));
        assertEquals(main.getColor(R.color.colorAccent), rowNameColour(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_progress).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.carsPanel).getVisibility());
        // After the stop's table is shown, no database may still be open.
        assertEquals(0, openDatabases());

        // A stop that no route passes gets a single-line table with that message.
        assertEquals(Arrays.asList("Через эту остановку не идёт ни один маршрут"), tapStop("Причал"));

        // A tap at (10, 10), away from the markers, must hide the vehicles panel and set carsTimer
        // back to null.
        tapMap(new Point(10, 10));
        Device.idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.carsPanel).getVisibility());
        assertNull(ReflectionHelpers.getField(main, "carsTimer"));
    }

    @Test
    public void tooManyRequestsGiveTheLimitError() {
        startMap(true, null, null);
        // Each of the twelve taps waits for its own request, so the thirteenth request is the one
        // answered with the limit error and a retry time.
        for (int i = 0; i < 12; i++) {
            tapStop("Суворова");
        }
        List<String> table = tapStop("Суворова");
        assertEquals("Слишком много запросов", table.get(0));
        assertTrue(table.get(1), table.get(1).matches("Повторите через  ≈ 0 мин, \\d+ сек\\."));
    }

    @Test
    public void accessibilitySwitchAsksForAllVehicles() {
        startMap(true, null, null);
        ImageView invSwitch = (ImageView) main.findViewById(R.id.invSwitch);
        invSwitch.performClick();
        assertEquals(R.drawable.ic_inv_active, shadowOf(invSwitch.getDrawable()).getCreatedFromResId());
        List<String> table = tapStop("Площадь Свободы");
        // With the switch on, the form carries get_exsl "0", and route 7 gets a time estimate
        // where it was "не найден" with the switch off.
        assertEquals("0", server.requests.get(server.requests.size() - 1).get("get_exsl"));
        assertEquals("№ 7", table.get(4));
        assertTrue(table.get(5), table.get(5).startsWith(" ≈ "));

        invSwitch.performClick();
        assertEquals(R.drawable.ic_inv, shadowOf(invSwitch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addressSearchGoesToTheChosenPlace() {
        startMap(true, null, null);
        TextView address = (TextView) main.findViewById(R.id.places_autocomplete);
        assertEquals(View.VISIBLE, address.getVisibility());

        address.setText("вокзал");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.idle(300);
        // A place name leaves the circle where it was. Text in "lat, lng" form moves the search to
        // those coordinates and sets mode 1.
        assertCircleAt(46.636116, 32.615126);

        address.setText("46.6385, 32.6150");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.waitFor(() -> stopNames().equals(Arrays.asList("Суворова", "Университет")));
        assertCircleAt(46.6385, 32.6150);
        assertEquals(1, (int) ReflectionHelpers.getField(main, "mMode"));
    }

    @Test
    public void positionIsKeptWhenLeavingAndAtTheNextStart() {
        startMap(true, null, null);
        tapMap(map().getProjection().toScreenLocation(new LatLng(46.6385, 32.6150)));
        Device.waitFor(() -> stopNames().equals(Arrays.asList("Суворова", "Университет")));
        // Marker ids are per marker object, so a different first id after resume shows that the
        // markers were drawn again.
        String firstMarker = markers().get(0).getId();

        controller.pause();
        // Pausing stores the mode, radius and the tapped point; coordinates are checked to within
        // 1e-4 degrees.
        Device.waitFor(() -> "1 300".equals(dbValue("SELECT mode||' '||radius FROM settings")));
        assertEquals(46.6385, Double.parseDouble(dbValue("SELECT last_lat FROM settings")), 1e-4);
        assertEquals(32.6150, Double.parseDouble(dbValue("SELECT last_lng FROM settings")), 1e-4);
        controller.resume();
        Device.waitFor(() -> !markers().get(0).getId().equals(firstMarker) && stopNames().size() == 2);

        controller.pause().stop().destroy();
        controller = Device.launch();
        main = controller.get();
        // A new launch must restore the tapped point from settings and find the same two stops
        // around it.
        Device.waitFor(() -> map() != null && stopNames().equals(Arrays.asList("Суворова", "Университет")));
        assertEquals(46.6385, circle().getCenter().latitude, 1e-4);
    }

    @Test
    public void openStopIsAskedAgainOnReturn() {
        startMap(true, null, null);
        tapStop("Рынок");
        controller.pause();
        // Requests are counted after the pause, so the first request after resume must be the one
        // asking again for stop 4, the open stop.
        int asked = server.requests.size();
        controller.resume();
        Device.waitFor(() -> server.requests.size() > asked);
        assertEquals("4", server.requests.get(asked).get("stop_id"));
    }
}
