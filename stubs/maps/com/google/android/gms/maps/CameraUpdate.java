/* Stands in for Google's map library, which can't be had here: it keeps what the app gives it and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, on a map view of the given size. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, zoom != null ? zoom : current.zoom);
        // The largest zoom at which the bounds fit inside the view less the padding.
        double dx = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
        double dy = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
        double z = Math.min(log2((width - 2 * padding) / (256 * dx)), log2((height - 2 * padding) / (256 * dy)));
        z = z >= 2 ? Math.min(z, 21) : 2;
        return new CameraPosition(bounds.getCenter(), (float) z);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
