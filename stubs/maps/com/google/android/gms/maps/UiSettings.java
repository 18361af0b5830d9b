/* Stands in for Google's map library, which can't be had here: it keeps what the app gives it and draws no map. */
package com.google.android.gms.maps;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) { }
    public void setMyLocationButtonEnabled(boolean enabled) { }
}
