// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, resolved against the map's size when it is applied. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a view of width x height pixels. */
    CameraPosition resolve(int width, int height) {
        if (position != null)
            return position;
        // Fractions of the world (0..1) the bounds span, in Web-Mercator units.
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360.0;
        double xFraction = lngSpan / 360.0;
        double yNorth = Projection.worldY(bounds.northeast.latitude);
        double ySouth = Projection.worldY(bounds.southwest.latitude);
        double yFraction = ySouth - yNorth;
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double zoom = Math.min(log2(w / (Projection.TILE_SIZE * xFraction)),
                log2(h / (Projection.TILE_SIZE * yFraction)));
        // Centre of the bounds in Mercator space, so the bounds fit symmetrically.
        LatLng centre = new LatLng(Projection.latitudeAt((yNorth + ySouth) / 2),
                bounds.southwest.longitude + lngSpan / 2);
        float fitZoom = (float) zoom;
        if (fitZoom > zoom) // rounding to float must not zoom in past the fit
            fitZoom = Math.nextDown(fitZoom);
        return new CameraPosition.Builder().target(centre).zoom(fitZoom).build();
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
