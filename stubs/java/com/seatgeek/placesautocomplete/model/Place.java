// Stand-in for the places-autocomplete library's Place: what the user chose, by its place id.
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String place_id;

    public Place(String placeId) {
        place_id = placeId;
    }
}
