// Stand-in for Google Play services' Projection: maps points to the map view's pixels around the camera target,
// at a fixed scale of METRES_PER_PIXEL (no tiles are drawn, so there is no zoom).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double METRES_PER_PIXEL = 2;
    private static final double METRES_PER_DEGREE = 111320;

    private final LatLng target;
    private final int width;
    private final int height;

    Projection(LatLng target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
    }

    private double pixelsPerDegreeLng() {
        return METRES_PER_DEGREE * Math.cos(Math.toRadians(target.latitude)) / METRES_PER_PIXEL;
    }

    public Point toScreenLocation(LatLng location) {
        double x = width / 2.0 + (location.longitude - target.longitude) * pixelsPerDegreeLng();
        double y = height / 2.0 - (location.latitude - target.latitude) * METRES_PER_DEGREE / METRES_PER_PIXEL;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double lat = target.latitude - (point.y - height / 2.0) * METRES_PER_PIXEL / METRES_PER_DEGREE;
        double lng = target.longitude + (point.x - width / 2.0) / pixelsPerDegreeLng();
        return new LatLng(lat, lng);
    }
}
