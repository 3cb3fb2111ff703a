// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final int fillColor;
    private final float strokeWidth;

    /** stand-in only: built by GoogleMap.addPolygon; remove() takes it out of owner. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    /** stand-in only: lets a run inspect the polygon. */
    public List<LatLng> getPoints() {
        return points;
    }

    /** stand-in only: lets a run inspect the polygon. */
    public int getFillColor() {
        return fillColor;
    }

    /** stand-in only: lets a run inspect the polygon. */
    public float getStrokeWidth() {
        return strokeWidth;
    }
}
