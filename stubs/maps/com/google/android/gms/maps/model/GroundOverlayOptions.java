// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;
    float transparency;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    /** 0 is opaque, 1 is invisible. */
    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0f || transparency > 1f)
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        this.transparency = transparency;
        return this;
    }
}
