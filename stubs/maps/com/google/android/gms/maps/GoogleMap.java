/* Stands in for Google's map library, which can't be had here: it keeps what the app gives it and draws no map. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled, myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /** Called by Marker.remove and Circle.remove; as in Google's library, only on the main thread. */
    public void remove(Object shape) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not on the main thread");
        markers.remove(shape);
        circles.remove(shape);
        if (shape == infoWindowMarker) showInfoWindow(null, null);
    }

    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The update is applied at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update.apply(cameraPosition, getWidth(), getHeight());
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(cameraPosition);
        // onFinish runs before animateCamera returns, whereas Google's map calls it only when the
        // animation ends.
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public Projection getProjection() {
        return new Projection(cameraPosition, getWidth(), getHeight());
    }

    int getWidth() {
        View v = fragment.getView();
        return v != null && v.getWidth() > 0 ? v.getWidth() : fragment.getResources().getDisplayMetrics().widthPixels;
    }

    int getHeight() {
        View v = fragment.getView();
        return v != null && v.getHeight() > 0 ? v.getHeight() : fragment.getResources().getDisplayMetrics().heightPixels;
    }

    /** The device's last known location. */
    public Location getMyLocation() {
        LocationManager lm = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /** Shows the marker's window over the map, or takes it away when the window is null. */
    public void showInfoWindow(Marker marker, View window) {
        infoWindowMarker = window == null ? null : marker;
        fragment.showInfoWindow(window);
    }

    public boolean isInfoWindowShown(Marker marker) { return marker == infoWindowMarker; }

    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * Ignored here; Google's map turns its 3D buildings on or off with this.
     */
    public void setBuildingsEnabled(boolean enabled) { }
    /**
     * The padding is dropped, while Google's map uses it to shift its controls and camera;
     * animateCamera and getProjection here use the whole view.
     */
    public void setPadding(int left, int top, int right, int bottom) { }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * Neither click listener is kept, so no map click or long click ever reaches the app here,
     * while Google's map calls them on the user's taps.
     */
    public void setOnMapClickListener(OnMapClickListener listener) { }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }
}
