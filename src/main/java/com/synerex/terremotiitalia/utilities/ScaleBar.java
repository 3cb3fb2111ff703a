/*
 * Draws a map scale bar: a horizontal line with end ticks and a label such as 200m or 5km, sized
 * to a round distance. setup must be called first with the map and a pixel width; until then the
 * view measures to zero and draws nothing. Each measure pass turns screen points into coordinates,
 * rounds the distance and stores the bar end and label. onDraw paints them in a colour chosen by
 * map type.
 */
package com.synerex.terremotiitalia.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBar extends ImageView {
    private GoogleMap map = null;
    Paint paint = null;
    String label = "";
    Point barEnd = new Point(5, 5);
    Point originPoint = new Point(5, 5);
    Point midPoint = new Point(5, 5);
    int barWidth;
    Rect textBounds = new Rect();

    public ScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures the metres between x=5 and half of barWidth, then shortens midPoint so that its
     * pixel length matches the rounded distance. With width 200, x=100 may span 3,700 m: pow10 is
     * 1000, 5000 is not below 3700 but 2000 is, and midPoint.x = 5 + (int)(95 × 2000/3700) = 56.
     */
    private double computeScaleMeters() {
        Projection projection = this.map.getProjection();
        LatLng originLatLng = projection.fromScreenLocation(this.originPoint);
        this.midPoint.set(this.barWidth / 2, 5);
        LatLng midPointLatLng = projection.fromScreenLocation(this.midPoint);
        Location originLocation = new Location("");
        originLocation.setLatitude(originLatLng.latitude);
        originLocation.setLongitude(originLatLng.longitude);
        Location midPointLocation = new Location("");
        midPointLocation.setLatitude(midPointLatLng.latitude);
        midPointLocation.setLongitude(midPointLatLng.longitude);
        double midPointDistance = originLocation.distanceTo(midPointLocation);
        // Round the distance down to 5, 2 or 1 times a power of ten
        final double pow10 = Math.pow(10.0D, Math.floor(Math.log10(midPointDistance)));
        double unit = 5.0D * pow10;
        if (!(unit < midPointDistance)) {
            unit = 2.0D * pow10;
            if (!(unit < midPointDistance))
                unit = pow10;
        }
        this.midPoint.set(this.originPoint.x + (int)((this.midPoint.x - this.originPoint.x) *
                (unit / midPointDistance)), 5);
        return unit;
    }

    public void setup(GoogleMap newMap, int width) {
        // Density is held at 1 or more, so low-density screens keep the base stroke and text size;
        // density 2 gives a 4 px stroke and doubled text.
        float scaleFactor = ((getResources().getDisplayMetrics().density < 1.0F) ? 1.0F : getResources().getDisplayMetrics().density);
        this.map = newMap;
        this.barWidth = width;
        this.paint = new Paint();
        this.paint.setARGB(128, 0, 0, 255);
        this.paint.setAntiAlias(true);
        this.paint.setFakeBoldText(true);
        this.paint.setStrokeWidth(2.0F * scaleFactor);
        this.paint.setTextSize(this.paint.getTextSize() * scaleFactor);
    }

    public void updatePaintColor() {
        // Hybrid and satellite maps get half-transparent yellow, and all other types get blue.
        if (this.map.getMapType() == GoogleMap.MAP_TYPE_HYBRID || this.map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            this.paint.setARGB(128, 255, 255, 0);
        } else {
            this.paint.setARGB(128, 0, 0, 255);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.map != null && this.barEnd != null && this.paint != null) {
            updatePaintColor();
            canvas.drawLine(5.0F, 5.0F, this.barEnd.x, 5.0F, this.paint);
            canvas.drawLine(5.0F, 2.0F, 5.0F, 10.0F, this.paint);
            canvas.drawLine(this.barEnd.x, 2.0F, this.barEnd.x, 10.0F, this.paint);
            // The text starts halfway along the bar, with its baseline below the ticks.
            canvas.drawText(this.label, (5 + this.barEnd.x) / 2, this.textBounds.height() + 7, this.paint);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.map == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        double mapScaleMeters = computeScaleMeters();
        // Scales of 1,000 km or more hide the bar by measuring it to zero.
        if (mapScaleMeters < 1000000.0D) {
            String unit = "m";
            // The int cast then drops fractions, so 2000 m becomes "2km".
            if (mapScaleMeters >= 1000.0D) {
                unit = "km";
                mapScaleMeters /= 1000.0D;
            }
            this.label = String.valueOf((int)mapScaleMeters) + unit;
            this.paint.getTextBounds(this.label, 0, this.label.length(), this.textBounds);
            this.barEnd.set(this.midPoint.x, this.midPoint.y);
            // The extra 4 px and 10 px leave room for the end tick and for the ticks above the
            // text.
            setMeasuredDimension(this.barEnd.x + 4, this.textBounds.height() + 10);
        } else {
            setMeasuredDimension(0, 0);
        }
    }
}
