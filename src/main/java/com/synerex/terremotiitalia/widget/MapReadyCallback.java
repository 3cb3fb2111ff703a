/*
 * Draws the given earthquakes as markers on a lite-mode map, coloured by magnitude, and sets the
 * off-screen MapView to its target pixel size so it can later be drawn into a bitmap. createMap in
 * the worker builds this callback with the quake list, the MapView and the size. onMapReady adds
 * one marker per quake and then registers a MapSnapshotCallback, which reads these same fields
 * once the map has loaded. The MapView is built in code without a parent, so its measure and
 * layout are done by hand here.
 */
package com.synerex.terremotiitalia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.synerex.terremotiitalia.R;

class MapReadyCallback implements OnMapReadyCallback {

    final UpdateWidgetListenableWorker.Earthquake[] quake_list;
    /**
     * Both are in pixels; createMap passes the same value for width and height, so the map is
     * square.
     */
    final int width;
    final int height;
    /**
     * Widget size code, passed unchanged to drawWidgetBitmap, where it picks the bitmap slot and
     * the icon scale.
     */
    final int size;
    final UpdateWidgetListenableWorker worker;
    final MapView mapView;

    MapReadyCallback(UpdateWidgetListenableWorker worker, UpdateWidgetListenableWorker.Earthquake[] quake_list, MapView mapView, int width, int height, int size) {
        super();
        this.worker = worker;
        this.quake_list = quake_list;
        this.mapView = mapView;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        Log.d("mdc:", "UpdateWidgetListenableWorker.onMapReady");

        // One generator is reused for every marker. With the background removed and zero padding,
        // each icon is just the inflated layout with the magnitude text in the small app style.
        IconGenerator mClusterIconGenerator = new IconGenerator(worker.getApplicationContext());
        mClusterIconGenerator.setBackground(null);
        mClusterIconGenerator.setContentPadding(0, 0, 0, 0);
        mClusterIconGenerator.setTextAppearance(R.style.AppTheme_Small);

        LayoutInflater inflater = (LayoutInflater) worker.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bitmap marker;

        for (int i = 0; i < quake_list.length; i++) {
            float magnitude = quake_list[i].magnitude;
            // Below 3 is blue, 3 up to but not including 6 is yellow, and 6 or more is red. The
            // label is rounded, so 2.6 shows "3" on a blue icon and 5.5 shows "6" on a yellow one.
            if (magnitude < 3) {
                View v = inflater.inflate(R.layout.clusterblue, null, false);
                mClusterIconGenerator.setContentView(v);
                marker = mClusterIconGenerator.makeIcon(String.valueOf(Math.round(quake_list[i].magnitude)));
            } else if (magnitude < 6) {
                View v = inflater.inflate(R.layout.clusteryellow, null, false);
                mClusterIconGenerator.setContentView(v);
                marker = mClusterIconGenerator.makeIcon(String.valueOf(Math.round(quake_list[i].magnitude)));
            } else {
                View v = inflater.inflate(R.layout.clusterred, null, false);
                mClusterIconGenerator.setContentView(v);
                marker = mClusterIconGenerator.makeIcon(String.valueOf(Math.round(quake_list[i].magnitude)));
            }
            mMap.addMarker(new MarkerOptions().position(new LatLng(quake_list[i].latitude, quake_list[i].longitude)).icon(BitmapDescriptorFactory.fromBitmap(marker)));
        }

        // Measuring with EXACTLY and laying out at the origin gives the parentless view its width
        // × height size.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, width, height);
        // The snapshot waits until the map reports it has loaded, because drawing now could
        // capture an incomplete map.
        mMap.setOnMapLoadedCallback(new MapSnapshotCallback(this));
    }
}
