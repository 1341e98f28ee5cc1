// Stand-in for Google Analytics' Tracker: every hit sent is kept, by tracker id, so runs and tests
// can read it back through Tracker.getSentHits(trackerId).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final Map<String, List<Map<String, String>>> sentHits = new HashMap<>();

    private final String trackingId;
    private String clientId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** The hits sent so far to trackers with this id, oldest first (a copy). */
    public static List<Map<String, String>> getSentHits(String trackingId) {
        synchronized (sentHits) {
            List<Map<String, String>> hits = sentHits.get(trackingId);
            return hits == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(hits);
        }
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setUseSecure(boolean useSecure) {
    }

    /** Null means an anonymous client; a set id goes with each later hit as "&cid". */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (clientId != null) {
            hit.put("&cid", clientId);
        }
        Log.d("Tracker(stand-in)", trackingId + " " + hit);
        synchronized (sentHits) {
            List<Map<String, String>> hits = sentHits.get(trackingId);
            if (hits == null) {
                hits = new ArrayList<>();
                sentHits.put(trackingId, hits);
            }
            hits.add(hit);
        }
    }
}
