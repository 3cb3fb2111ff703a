// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or overlay: a bitmap, or a drawable resource id that is never decoded. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
    }

    /** stand-in only: lets a run inspect the image; null when made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
