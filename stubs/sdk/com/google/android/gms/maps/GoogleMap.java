// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has, and OnCameraChangeListener and OnMyLocationChangeListener are gone from its
// current versions): the map. It shows its markers, lines and info window on a plain panel,
// placed from its camera; the my-location position comes from Android's LocationManager.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<OnMapReadyCallback>();
    private FrameLayout panel;
    private boolean ready;
    private boolean loaded;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private boolean cameraChangePending;
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private final LocationListener locationListener = location -> {
        if (myLocationEnabled && onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap() {
    }

    /** The map is ready once its panel has a size, and loaded right after it has been handed out. */
    View createPanel(Context context) {
        panel = new FrameLayout(context);
        setMapType(MAP_TYPE_NORMAL);
        panel.setOnClickListener(v -> hideInfoWindow(infoWindowMarker));
        panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                return;
            }
            placeAll();
            cameraChanged();
            if (!ready && right > left && bottom > top) {
                ready = true;
                handler.post(() -> {
                    for (OnMapReadyCallback callback : readyCallbacks) {
                        callback.onMapReady(this);
                    }
                    readyCallbacks.clear();
                    handler.post(this::loaded);
                });
            }
        });
        return panel;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            handler.post(() -> callback.onMapReady(this));
        } else {
            readyCallbacks.add(callback);
        }
    }

    private void loaded() {
        loaded = true;
        if (onMapLoadedCallback != null) {
            OnMapLoadedCallback callback = onMapLoadedCallback;
            onMapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /** Called once, when the map has been drawn (at once if it has been already). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) {
            handler.post(this::loaded);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The panel shows a plain ground: light for the road map, dark for the satellite one. */
    public void setMapType(int type) {
        panel.setBackgroundColor(type == MAP_TYPE_HYBRID ? 0xff35452f : 0xffece8df);
    }

    public float getMaxZoomLevel() {
        // Fixed here, whereas Google's maximum zoom varies with the map type and the place shown.
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Ignores the camera's bearing, which Google's projection turns the view by.
        return new Projection(camera, panel.getWidth(), panel.getHeight(), panel.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.move.apply(camera, panel.getWidth(), panel.getHeight(),
                panel.getResources().getDisplayMetrics().density);
        camera = new CameraPosition(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)), moved.bearing);
        placeAll();
        cameraChanged();
    }

    /** Told once the moves of one turn of the main thread are done. */
    private void cameraChanged() {
        if (!cameraChangePending) {
            cameraChangePending = true;
            handler.post(() -> {
                cameraChangePending = false;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    /** Needs a location permission; reports the positions of the phone's enabled location providers. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = panel.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        // Unlike Google's map, no my-location dot or button is drawn; only the change listener
        // learns the positions.
        myLocationEnabled = enabled;
        if (!enabled) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        }
        if (last != null) {
            Location location = last;
            handler.post(() -> locationListener.onLocationChanged(location));
        }
    }

    /** Markers lie above the lines, the info window above all. */
    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(panel.getContext());
        Marker marker = new Marker(this, view, options);
        view.setOnClickListener(v -> {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
            }
        });
        int index = infoWindow != null ? panel.indexOfChild(infoWindow) : panel.getChildCount();
        panel.addView(view, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        LineView view = new LineView(panel.getContext());
        Polyline polyline = new Polyline(view, options);
        int index = 0;
        while (index < panel.getChildCount() && panel.getChildAt(index).getTag() instanceof Polyline) {
            index++;
        }
        panel.addView(view, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return polyline;
    }

    public void clear() {
        hideInfoWindow(infoWindowMarker);
        panel.removeAllViews();
    }

    /** The stand-in's own: what a marker tells its map when it moves or changes its image. */
    public void place(Marker marker) {
        PointF windowPoint = marker.place(getProjection().toScreenLocation(marker.getPosition()));
        if (marker == infoWindowMarker) {
            infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            infoWindow.setTranslationX(windowPoint.x - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setTranslationY(windowPoint.y - infoWindow.getMeasuredHeight());
        }
    }

    private void placeAll() {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getTag() instanceof Marker) {
                place((Marker) child.getTag());
            } else {
                child.invalidate();
            }
        }
    }

    /**
     * The stand-in's own, for Marker.showInfoWindow: the adapter's window, else its contents, else the title;
     * nothing when all are missing. A click on it is an info window click.
     */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // Contents are shown bare here, while Google puts them inside its default window
                // frame.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // Google's default window also shows the snippet; this one shows only the title.
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(panel.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(Color.WHITE);
            window = title;
        }
        hideInfoWindow(infoWindowMarker);
        if (window == null) {
            return;
        }
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        // The window stays a live view, so views inside it can take their own clicks, while Google
        // draws an info window as a still image.
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        panel.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place(marker);
    }

    /** The stand-in's own, for Marker.hideInfoWindow: closes the window if it is this marker's. */
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            panel.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /** Draws its line through the points where the camera puts them. */
    private final class LineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LineView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Polyline polyline = (Polyline) getTag();
            Projection projection = getProjection();
            Path path = new Path();
            for (int i = 0; i < polyline.getPoints().size(); i++) {
                PointF at = projection.toScreenLocation(polyline.getPoints().get(i));
                if (i == 0) {
                    path.moveTo(at.x, at.y);
                } else {
                    path.lineTo(at.x, at.y);
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
    }
}
