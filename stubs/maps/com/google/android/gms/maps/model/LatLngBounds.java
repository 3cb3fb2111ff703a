// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; when southwest.longitude > northeast.longitude it crosses 180. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
            return false;
        double lng = point.longitude;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= lng && lng <= northeast.longitude;
        return lng >= southwest.longitude || lng <= northeast.longitude;
    }
}
