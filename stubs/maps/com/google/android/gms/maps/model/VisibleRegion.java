// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

/** The part of the map on screen; only the bounding box is kept. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
