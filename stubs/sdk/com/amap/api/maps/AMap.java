// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// the map object. It keeps what is put on the map and its camera on a web-Mercator plane (256 px tiles), moves
// the camera as told, places the info window on its panel above its marker, hands a tap on a marker to the
// marker-click listener, tells the camera-change listener of each move, loads the tiles in view of each
// visible tile layer on a worker thread, and shows the phone's position it gets from its LocationSource.
package com.amap.api.maps;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;
    private static final int TILE_SIZE = 256;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private static final ExecutorService TILE_LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AMap tiles");
        thread.setDaemon(true);
        return thread;
    });
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private ViewGroup panel;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;
    private int mapType = 1;
    private Marker infoWindowMarker;
    private View infoWindow;

    /** By MapFragment: the panel the map shows on (null once its view is gone). */
    void attach(ViewGroup view) {
        panel = view;
        infoWindow = null;
        if (panel != null) {
            panel.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null && (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))) {
                        marker.showInfoWindow();
                    }
                }
                return true;
            });
            panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (r - l != or - ol || b - t != ob - ot) {
                    v.post(this::invalidate);
                }
            });
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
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

    // The panel draws no base map of its own, so the base map's text, buildings and indoor plans have nothing to change.
    public void setMapTextZIndex(int zIndex) {
    }

    public void showBuildings(boolean show) {
    }

    public void showIndoorMap(boolean show) {
    }

    public void showMapText(boolean show) {
    }

    /** 1 normal, 2 satellite, 4 none (only the layers laid over it). */
    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    // ---------------------------------------------------------------- my location
    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** On: asks the LocationSource for the phone's position and shows each one it reports; off: lets it go. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled || locationSource == null) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            locationSource.activate(location -> myLocation = location);
        } else {
            locationSource.deactivate();
            myLocation = null;
        }
    }

    /** The phone's position as last shown, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    // ---------------------------------------------------------------- camera
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        if (update.bounds != null) {
            double west = x(update.bounds.southwest.longitude), east = x(update.bounds.northeast.longitude);
            double north = y(update.bounds.northeast.latitude), south = y(update.bounds.southwest.latitude);
            target = latLng((west + east) / 2, (north + south) / 2);
            double scale = Math.min(Math.max(1, width() - 2 * update.padding) / ((east - west) * TILE_SIZE),
                    Math.max(1, height() - 2 * update.padding) / ((south - north) * TILE_SIZE));
            zoom = (float) (Math.log(scale) / Math.log(2));
        }
        cameraPosition = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, cameraPosition.bearing);
        invalidate();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
            onCameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
    }

    /** The visible region, from the camera and the panel's size. */
    public Projection getProjection() {
        double[] center = pixel(cameraPosition.target);
        LatLng southwest = latLngAt(center[0] - width() / 2.0, center[1] + height() / 2.0);
        LatLng northeast = latLngAt(center[0] + width() / 2.0, center[1] - height() / 2.0);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    // ---------------------------------------------------------------- overlays
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        invalidate();
        return overlay;
    }

    /** Takes everything off the map: markers, lines, polygons and tile layers. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        tileOverlays.clear();
        setInfoWindowMarker(null);
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /** For the overlays: takes one off the map. */
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        if (overlay == infoWindowMarker) {
            setInfoWindowMarker(null);
        }
    }

    /** For Marker: opens its info window (closing any other), or with null closes it. */
    public void setInfoWindowMarker(Marker marker) {
        infoWindowMarker = marker;
        placeInfoWindow();
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** For the overlays, after a change: places the info window again and loads the tiles now in view. */
    public void invalidate() {
        placeInfoWindow();
        loadTiles();
    }

    // ---------------------------------------------------------------- drawing on the panel
    /** The adapter's view (its window, else its contents) above the marker's icon; a click on it goes to the listener. */
    private void placeInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() != null) {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
        final Marker marker = infoWindowMarker;
        if (panel == null || marker == null || infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float[] point = toScreen(marker.getPosition());
        int iconHeight = marker.getIcon() != null ? marker.getIcon().getHeight() : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.round(point[0] - view.getMeasuredWidth() / 2f) + marker.infoWindowOffsetX;
        params.topMargin = Math.round(point[1] - marker.anchorV * iconHeight - view.getMeasuredHeight()) + marker.infoWindowOffsetY;
        panel.addView(view, params);
        infoWindow = view;
    }

    /** The topmost marker whose icon covers the panel's point x, y. */
    private Marker markerAt(float x, float y) {
        Marker hit = null;
        for (Marker marker : markers) {
            if (marker.getIcon() == null || (hit != null && hit.zIndex > marker.zIndex)) {
                continue;
            }
            float[] point = toScreen(marker.getPosition());
            float left = point[0] - marker.anchorU * marker.getIcon().getWidth();
            float top = point[1] - marker.anchorV * marker.getIcon().getHeight();
            if (x >= left && x < left + marker.getIcon().getWidth() && y >= top && y < top + marker.getIcon().getHeight()) {
                hit = marker;
            }
        }
        return hit;
    }

    /** Has the loader thread fetch the tiles in view (at the nearest whole zoom) of each visible tile layer. */
    private void loadTiles() {
        int zoom = Math.round(cameraPosition.zoom);
        int count = 1 << zoom;
        double scale = Math.pow(2, zoom - cameraPosition.zoom) / TILE_SIZE;
        double[] center = pixel(cameraPosition.target);
        int left = (int) Math.floor((center[0] - width() / 2.0) * scale), right = (int) Math.floor((center[0] + width() / 2.0) * scale);
        int top = Math.max(0, (int) Math.floor((center[1] - height() / 2.0) * scale));
        int bottom = Math.min(count - 1, (int) Math.floor((center[1] + height() / 2.0) * scale));
        for (final TileOverlay overlay : tileOverlays) {
            if (!overlay.isVisible()) {
                continue;
            }
            for (int x = left; x <= right; x++) {
                for (int y = top; y <= bottom; y++) {
                    final int tileX = (x % count + count) % count, tileY = y;
                    TILE_LOADER.execute(() -> overlay.load(tileX, tileY, zoom));
                }
            }
        }
    }

    private int width() {
        return panel != null && panel.getWidth() > 0 ? panel.getWidth() : MapsInitializer.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return panel != null && panel.getHeight() > 0 ? panel.getHeight() : MapsInitializer.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    // ---------------------------------------------------------------- web Mercator
    /** 0..1 from west to east. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0..1 from north to south. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180, false);
    }

    /** World pixels at the camera's zoom. */
    private double[] pixel(LatLng latLng) {
        double size = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        return new double[]{x(latLng.longitude) * size, y(latLng.latitude) * size};
    }

    private LatLng latLngAt(double pixelX, double pixelY) {
        double size = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        return latLng(pixelX / size, pixelY / size);
    }

    /** Panel pixels. */
    private float[] toScreen(LatLng latLng) {
        double[] point = pixel(latLng);
        double[] center = pixel(cameraPosition.target);
        return new float[]{(float) (point[0] - center[0] + width() / 2.0), (float) (point[1] - center[1] + height() / 2.0)};
    }
}
