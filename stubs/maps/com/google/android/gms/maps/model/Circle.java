// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final double radius;
    private final float strokeWidth;

    /** stand-in only: built by GoogleMap.addCircle; remove() takes it out of owner. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    /** stand-in only: lets a run inspect the circle (metres). */
    public double getRadius() {
        return radius;
    }

    /** stand-in only: lets a run inspect the circle. */
    public float getStrokeWidth() {
        return strokeWidth;
    }
}
