// Stand-in for the places-autocomplete library's PlacesAutocompleteTextView (not served here; the real one asks
// Google's Places web service for suggestions): the typed text, confirmed with the keyboard's action, is handed
// to the OnPlaceSelectedListener as a Place whose place_id is that text.
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = getText().toString().trim();
                if (listener == null || text.isEmpty()) {
                    return false;
                }
                listener.onPlaceSelected(new Place(text));
                return true;
            }
        });
    }

    public void setResultType(AutocompleteResultType type) {
        // no suggestions are looked up here, so the typed text is taken whatever the type
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener placeSelectedListener) {
        listener = placeSelectedListener;
    }
}
