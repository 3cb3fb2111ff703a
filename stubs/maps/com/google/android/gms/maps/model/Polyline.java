// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** stand-in only: built by GoogleMap.addPolyline; remove() takes it out of owner. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
        color = options.color;
        width = options.width;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    /** stand-in only: lets a run inspect the line. */
    public List<LatLng> getPoints() {
        return points;
    }

    /** stand-in only: lets a run inspect the line. */
    public int getColor() {
        return color;
    }

    /** stand-in only: lets a run inspect the line. */
    public float getWidth() {
        return width;
    }
}
