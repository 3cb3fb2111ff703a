// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;

    /** stand-in only: built by GoogleMap.addPolygon; remove() takes it out of owner. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }
}
