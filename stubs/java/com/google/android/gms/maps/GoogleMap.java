// Stand-in for Google Play services' GoogleMap (the Play services app, which draws real maps, is not on this
// host): keeps its markers and circles, draws them on the map view without tiles, moves its camera target,
// and turns a click on the view into onMarkerClick for a marker within TOUCH_SLOP pixels, else onMapClick.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when a camera move ends; the stand-in moves at once and the app passes none. */
    public interface CancelableCallback {
    }

    private static final int TOUCH_SLOP = 24;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final View view;
    private LatLng target = new LatLng(0, 0);
    private int nextMarkerId = 0;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(target, view.getWidth(), view.getHeight());
    }

    /**
     * durationMs is ignored, where the real map animates over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        target = update.target;
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        circles.clear();
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    void click(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.abs(p.x - x) <= TOUCH_SLOP && Math.abs(p.y - y) <= TOUCH_SLOP) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(markers.get(i))) {
                    return;
                }
                // If no marker listener is set or it returns false, the click falls through to
                // onMapClick. The real map instead centres that marker, opens its info window and
                // reports no map click.
                break;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(232, 236, 224));
        for (Circle circle : circles) {
            Point c = projection.toScreenLocation(circle.getCenter());
            float r = (float) (circle.getRadius() / Projection.METRES_PER_PIXEL);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(24);
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            // A marker without an icon is not drawn, where the real map shows its default marker
            // image.
            if (marker.getIconBitmap() != null) {
                canvas.drawBitmap(marker.getIconBitmap(), p.x - marker.getIconBitmap().getWidth() / 2f,
                        p.y - marker.getIconBitmap().getHeight() / 2f, paint);
            }
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), p.x + TOUCH_SLOP, p.y, paint);
            }
        }
    }
}
