// Stand-in for the Google Maps Android API (Google Play services), used because the real map
// renderer needs Google Play services on a device. Only what the app calls is here.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/** A marker on a map. At most one marker of a map shows its info window at a time. */
public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final Consumer<Marker> infoWindowRenderer;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /**
     * stand-in only: built by GoogleMap.addMarker. owner is the map's marker list, which remove()
     * leaves; infoWindowRenderer is how the map draws the info window (its InfoWindowAdapter).
     */
    public Marker(String id, MarkerOptions options, List<Marker> owner, Consumer<Marker> infoWindowRenderer) {
        this.id = id;
        this.owner = owner;
        this.infoWindowRenderer = infoWindowRenderer;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Shows this marker's info window and closes any other one on the same map. */
    public void showInfoWindow() {
        synchronized (owner) {
            if (!owner.contains(this))
                return;
            for (Marker other : owner)
                other.infoWindowShown = false;
            infoWindowShown = true;
        }
        infoWindowRenderer.accept(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
        infoWindowShown = false;
    }

    /** stand-in only: lets a run inspect the icon last set (null means the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + title + ", " + position + "}";
    }
}
