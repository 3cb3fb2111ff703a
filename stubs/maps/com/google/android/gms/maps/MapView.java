// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

/**
 * A view holding one GoogleMap. It draws a plain picture: a background colour for the map type
 * and a dot for each marker in view. The lifecycle calls do nothing.
 */
public class MapView extends FrameLayout {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMapOptions options;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    /** Used by XML inflation. */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        options = null;
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options;
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Hands this view's map to callback.onMapReady in a later main-looper message, never during
     * this call. After that the map counts as loaded and its OnMapLoadedCallback is called, in
     * another message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = map();
        mainHandler.post(() -> {
            callback.onMapReady(googleMap);
            mainHandler.post(googleMap::mapLoaded);
        });
    }

    private GoogleMap map() {
        if (map == null)
            map = new GoogleMap(this, options != null ? options.camera : null);
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int mapType = map != null ? map.getMapType() : GoogleMap.MAP_TYPE_NORMAL;
        canvas.drawColor(backgroundColor(mapType));
        if (map == null)
            return;
        Projection projection = map.getProjection();
        float radius = 4f * getResources().getDisplayMetrics().density;
        markerPaint.setColor(0xFFE53935);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null)
                continue;
            double[] xy = projection.toPixels(marker.getPosition());
            if (xy[0] >= 0 && xy[0] <= getWidth() && xy[1] >= 0 && xy[1] <= getHeight())
                canvas.drawCircle((float) xy[0], (float) xy[1], radius, markerPaint);
        }
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return 0xFF2E4A2E;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xFFDCE6C8;
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xFF3A5A3A;
            case GoogleMap.MAP_TYPE_NONE:
                return 0xFFF0F0F0;
            default:
                return 0xFFAADAFF; // normal: sea blue
        }
    }
}
