/* Stands in for Google's map library, which can't be had here: it keeps what the app gives it and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener listener;

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
        if (listener != null) listener.onStreetViewPanoramaChange(location);
    }

    public void setPosition(LatLng position, int radius) {
        setPosition(position);
    }

    public StreetViewPanoramaLocation getLocation() { return location; }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.listener = listener;
    }
}
