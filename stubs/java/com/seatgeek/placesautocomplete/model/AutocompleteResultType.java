// Stand-in for the places-autocomplete library's AutocompleteResultType (the library is not served here).
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    ADDRESS
}
