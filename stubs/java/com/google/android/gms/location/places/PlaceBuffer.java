// Stand-in for Google Play services' PlaceBuffer: the status of a place look-up and the places it found.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer {
    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        if (index >= places.size()) {
            throw new IllegalStateException("Buffer holds " + places.size() + " places");
        }
        return places.get(index);
    }

    public void release() {
        places.clear();
    }
}
