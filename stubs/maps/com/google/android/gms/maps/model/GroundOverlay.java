// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private float transparency;

    /** stand-in only: built by GoogleMap.addGroundOverlay; remove() takes it out of owner. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        transparency = options.transparency;
    }

    /** 0 is opaque, 1 is invisible. */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    /** stand-in only: lets a run inspect the overlay. */
    public float getTransparency() {
        return transparency;
    }
}
