// Stand-in for Baidu's map SDK (not served by any registry here): the map object. It keeps its overlays, status,
// type and my-location data, moves as told, reports each move to its status-change listener and taps on markers to
// its marker-click listener, and computes its bounds from the status and the view's size on a spherical Mercator
// plane where level z shows 2^(19 - z) metres a pixel.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final float MAX_ZOOM = 21;
    private static final float MIN_ZOOM = 4;
    private static final double EARTH_RADIUS = 6378137;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private OnMapStatusChangeListener onMapStatusChangeListener;
    private OnMarkerClickListener onMarkerClickListener;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * The type is only kept: nothing here draws map images, unlike the SDK, where the satellite
     * type switches the map to satellite imagery.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The data and the configuration are only kept: nothing draws the phone's position, unlike the
     * SDK, which shows a location icon while my-location is enabled.
     */
    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** The overlays on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    /** Moves the map at once; the listener hears of it from the main thread, as after the SDK's drawing. */
    public void setMapStatus(MapStatusUpdate update) {
        if (update.bounds != null) {
            LatLngBounds bounds = update.bounds;
            double metresPerPixel = Math.max((x(bounds.northeast) - x(bounds.southwest)) / width(),
                    (y(bounds.northeast) - y(bounds.southwest)) / height());
            // rounded down, so that the rectangle's edges stay in view
            zoom = clamp(metresPerPixel > 0 ? Math.nextDown((float) (19 - Math.log(metresPerPixel) / Math.log(2))) : MAX_ZOOM);
            target = toLatLng((x(bounds.northeast) + x(bounds.southwest)) / 2, (y(bounds.northeast) + y(bounds.southwest)) / 2);
        } else {
            if (update.status.target != null) {
                target = update.status.target;
            }
            if (!Float.isNaN(update.status.zoom)) {
                zoom = clamp(update.status.zoom);
            }
        }
        mapView.requestLayout();
        final MapStatus status = getMapStatus();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onMapStatusChangeListener != null) {
                    onMapStatusChangeListener.onMapStatusChangeStart(status);
                    onMapStatusChangeListener.onMapStatusChange(status);
                    onMapStatusChangeListener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public MapStatus getMapStatus() {
        double halfWidth = width() / 2 * metresPerPixel();
        double halfHeight = height() / 2 * metresPerPixel();
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(toLatLng(x(target) + halfWidth, y(target) + halfHeight))
                .include(toLatLng(x(target) - halfWidth, y(target) - halfHeight)).build();
        // Rotation is always 0 here, since nothing in this stub turns the map, unlike the SDK,
        // whose status carries the map's rotation.
        return new MapStatus(0, zoom, target, bound);
    }

    Point toScreen(LatLng position) {
        return new Point((int) Math.round(width() / 2 + (x(position) - x(target)) / metresPerPixel()),
                (int) Math.round(height() / 2 - (y(position) - y(target)) / metresPerPixel()));
    }

    /** A tap on a marker's icon goes to the marker-click listener, the topmost marker first. */
    void tap(float tapX, float tapY) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!(overlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlays.get(i);
            Bitmap icon = marker.icon == null ? null : marker.icon.bitmap;
            if (icon == null) {
                continue;
            }
            Point point = toScreen(marker.position);
            float left = point.x - marker.anchorX * icon.getWidth();
            float top = point.y - marker.anchorY * icon.getHeight();
            if (tapX >= left && tapX < left + icon.getWidth() && tapY >= top && tapY < top + icon.getHeight()) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    private float clamp(float level) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    }

    private double metresPerPixel() {
        return Math.pow(2, 19 - zoom);
    }

    /** The view's size; before its first layout the map fills the screen. */
    private double width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    private double height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    private static double x(LatLng point) {
        return EARTH_RADIUS * Math.toRadians(point.longitude);
    }

    private static double y(LatLng point) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.latitude) / 2));
    }

    private static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2),
                Math.toDegrees(x / EARTH_RADIUS));
    }
}
