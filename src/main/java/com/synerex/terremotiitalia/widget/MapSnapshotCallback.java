/*
 * Turns the loaded map into a bitmap. When the map reports it has loaded, it measures and lays out
 * the same MapView again at the stored size. It then draws the view into a new ARGB_8888 bitmap of
 * that size and hands the bitmap and size code to the worker's drawWidgetBitmap.
 */
package com.synerex.terremotiitalia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

class MapSnapshotCallback implements GoogleMap.OnMapLoadedCallback {

    final MapReadyCallback outer;

    MapSnapshotCallback(MapReadyCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onMapLoaded() {

        outer.mapView.measure(View.MeasureSpec.makeMeasureSpec(outer.width,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(outer.height,
                View.MeasureSpec.EXACTLY));
        outer.mapView.layout(0, 0, outer.width, outer.height);

        Bitmap bitmap = Bitmap.createBitmap(outer.width, outer.height, Bitmap.Config.ARGB_8888);
        Canvas snapshotCanvas = new Canvas(bitmap);
        outer.mapView.draw(snapshotCanvas);
        outer.worker.drawWidgetBitmap(outer.size, bitmap);
    }
}
