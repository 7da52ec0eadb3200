// Stand-in for Google Analytics' Tracker: builds each hit from its own fields and the hit's, and logs it (tag
// "GAv4"). Its client id ("&cid") is made once and kept in the app's preferences.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(Context context, String trackingId) {
        SharedPreferences prefs = context.getSharedPreferences("gaClientId", Context.MODE_PRIVATE);
        String clientId = prefs.getString("cid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("cid", clientId).apply();
        }
        fields.put("&tid", trackingId);
        fields.put("&cid", clientId);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // this host has no advertising id to collect
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(fields);
        all.putAll(hit);
        Log.i("GAv4", "hit " + all);
    }
}
