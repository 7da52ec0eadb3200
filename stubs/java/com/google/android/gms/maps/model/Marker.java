// Stand-in for Google Play services' Marker: a point of the map with its icon, title and info window.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public Bitmap getIconBitmap() {
        return options.icon == null ? null : options.icon.bitmap;
    }
}
