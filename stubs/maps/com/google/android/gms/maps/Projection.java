// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of one camera on a view of width x height pixels, a snapshot taken by
 * GoogleMap.getProjection. The world is 256 * 2^zoom pixels wide, the camera target is at the view
 * centre and pixel (0, 0) is the top-left corner. Tilt and bearing are ignored.
 */
public final class Projection {
    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromPixels(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromPixels(0, height);
        LatLng northeast = fromPixels(width, 0);
        if (width >= worldSize()) // the whole world across
            return new VisibleRegion(new LatLngBounds(new LatLng(southwest.latitude, -180.0),
                    new LatLng(northeast.latitude, Math.nextDown(180.0))));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Pixel position of a point in this view: {x, y}. */
    double[] toPixels(LatLng point) {
        double world = worldSize();
        double dx = (point.longitude - camera.target.longitude) / 360.0 * world;
        // take the shorter way round the world
        if (dx > world / 2)
            dx -= world;
        else if (dx < -world / 2)
            dx += world;
        double dy = (worldY(point.latitude) - worldY(camera.target.latitude)) * world;
        return new double[] {width / 2.0 + dx, height / 2.0 + dy};
    }

    private LatLng fromPixels(double x, double y) {
        double world = worldSize();
        double lng = camera.target.longitude + (x - width / 2.0) / world * 360.0;
        double lat = latitudeAt(worldY(camera.target.latitude) + (y - height / 2.0) / world);
        return new LatLng(lat, lng);
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2.0, camera.zoom);
    }

    /** Mercator y of a latitude as a fraction of the world height: 0 at the top, 1 at the bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Inverse of worldY. */
    static double latitudeAt(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
