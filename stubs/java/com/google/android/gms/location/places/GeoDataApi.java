// Stand-in for Google's place look-up (Places.GeoDataApi), which needs Google's servers: a place id of the form
// "latitude, longitude" is that point; any other id gives an unsuccessful status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeoDataApi {
    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            String[] parts = id.split(",");
            try {
                if (parts.length != 2) {
                    throw new NumberFormatException(id);
                }
                places.add(new Place(new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()))));
            } catch (NumberFormatException e) {
                return new PendingResult<>(new PlaceBuffer(new Status(false), Collections.<Place>emptyList()));
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(true), places));
    }
}
