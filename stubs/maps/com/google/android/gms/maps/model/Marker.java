/* Stands in for Google's map library, which can't be had here: it keeps what the app gives it and draws no map. */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String title;
    private LatLng position;
    private float rotation;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.title = options.title;
        this.position = options.position;
        this.rotation = options.rotation;
    }

    public String getTitle() { return title; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { map.remove(this); }

    /** Builds the window through the map's InfoWindowAdapter: its own window, else its contents. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View window = adapter == null ? null : adapter.getInfoWindow(this);
        if (window == null && adapter != null) window = adapter.getInfoContents(this);
        map.showInfoWindow(this, window);
    }

    public boolean isInfoWindowShown() { return map.isInfoWindowShown(this); }
}
