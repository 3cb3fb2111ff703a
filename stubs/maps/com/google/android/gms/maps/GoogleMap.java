// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapView. It keeps what is added to it in lists, a camera and a map type; nothing
 * is rendered except the plain picture MapView draws.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed: no info window and no camera move. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to use getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView mapView;
    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<>());
    private final List<Circle> circles = Collections.synchronizedList(new ArrayList<>());
    private final List<Polyline> polylines = Collections.synchronizedList(new ArrayList<>());
    private final List<Polygon> polygons = Collections.synchronizedList(new ArrayList<>());
    private final List<GroundOverlay> groundOverlays = Collections.synchronizedList(new ArrayList<>());
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private boolean dispatchingCameraChange;
    private boolean cameraMovedDuringDispatch;

    GoogleMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        camera = clampZoom(initialCamera != null ? initialCamera
                : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f));
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker;
        synchronized (markers) {
            marker = new Marker("m" + nextMarkerId++, options, markers, this::renderInfoWindow);
            markers.add(marker);
        }
        mapView.postInvalidate();
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applies the update at once, then tells the OnCameraChangeListener. */
    public final void moveCamera(CameraUpdate update) {
        camera = clampZoom(update.resolve(viewWidth(), viewHeight()));
        mapView.postInvalidate();
        if (dispatchingCameraChange) {
            // A move made from inside onCameraChange is reported once that call returns, to the
            // listener set by then, as the real map reports it on a later frame.
            cameraMovedDuringDispatch = true;
            return;
        }
        dispatchingCameraChange = true;
        try {
            do {
                cameraMovedDuringDispatch = false;
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null)
                    listener.onCameraChange(camera);
            } while (cameraMovedDuringDispatch && cameraChangeListener != null);
        } finally {
            dispatchingCameraChange = false;
            cameraMovedDuringDispatch = false;
        }
    }

    /** Same as moveCamera: there is no animation. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        mapView.postInvalidate();
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called once when the map has loaded; at once (posted) if it already has. */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null)
            mapView.mainHandler.post(this::mapLoaded);
    }

    // stand-in only: lets a run act as the user on the map
    /** Taps a marker: the click listener, then unless it consumed the tap, info window and centring. */
    public final void clickMarker(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && listener.onMarkerClick(marker))
            return;
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder(camera).target(marker.getPosition()).build()));
    }

    // stand-in only: lets a run act as the user on the map
    /** Taps a marker's info window. */
    public final void clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (listener != null)
            listener.onInfoWindowClick(marker);
    }

    /** stand-in only: lets a run inspect the map; a copy of the markers on it, oldest first. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** stand-in only: lets a run inspect the map; a copy of the circles on it. */
    public final List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    /** stand-in only: lets a run inspect the map; a copy of the polylines on it. */
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** stand-in only: lets a run inspect the map; a copy of the polygons on it. */
    public final List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    /** stand-in only: lets a run inspect the map; a copy of the ground overlays on it. */
    public final List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    /** Run by MapView on the main looper after onMapReady: the map counts as loaded from then on. */
    final void mapLoaded() {
        loaded = true;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null; // called once
        if (callback != null)
            callback.onMapLoaded();
    }

    private void renderInfoWindow(Marker marker) {
        InfoWindowAdapter adapter = infoWindowAdapter;
        if (adapter != null && adapter.getInfoWindow(marker) == null)
            adapter.getInfoContents(marker);
        mapView.postInvalidate();
    }

    private int viewWidth() {
        int width = mapView.getWidth();
        return width > 0 ? width : 256;
    }

    private int viewHeight() {
        int height = mapView.getHeight();
        return height > 0 ? height : 256;
    }

    private static CameraPosition clampZoom(CameraPosition position) {
        float zoom = position.zoom;
        if (zoom >= 0f && zoom <= MAX_ZOOM)
            return position;
        zoom = zoom > MAX_ZOOM ? MAX_ZOOM : 0f; // also for NaN
        return new CameraPosition.Builder(position).zoom(zoom).build();
    }
}
