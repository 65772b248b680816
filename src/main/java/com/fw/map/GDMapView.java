/*
 * Wraps the AMap SDK map behind the IFMapView interface as a fragment, hosting the SDK's own
 * MapFragment inside it and turning FLatLon values into LatLng using the WGS84 or GCJ02 getters,
 * chosen by coorType. Every shape drawn is recorded twice: by overlay id in hashMapOverlay, so a
 * later set call for the same id can update or replace the SDK object, and by SDK Marker in
 * hashMapMarker, so clicks can be mapped back to the FMarker. Camera moves refresh mapStatus at
 * once, and the status listener is told through cameraHandler after a 100 ms debounce. The
 * location flag and camera status are stored when set and applied in onActivityCreated, once aMap
 * exists. Location fixes come from an AMapLocationClient that lives between activate and
 * deactivate, and reverse geocoding runs on a worker thread and returns through geocodeHandler.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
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
import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.Application;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Acts as map view, camera listener, location source for the SDK's my-location layer, location
 * callback, and marker and info-window click handler, so the SDK calls back into this one object
 * for each of these.
 */
public class GDMapView extends FMapFragment implements IFMapView, AMap.OnCameraChangeListener, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {//---------------------------------引用---------------------------------------
    /**
     * The application instance, set in the constructor and used for SDK initialisation, the
     * location client, the tile providers, the geocoder and drawable lookups.
     */
    private Context context;//---------------------------------变量---------------------------------------
    /**
     * Last type passed to setMapType; it is stored even when aMap is still null and is read only
     * inside setMapType.
     */
    private int mapType;
    /**
     * When 1, every conversion between FLatLon and LatLng uses the WGS84 getters; any other value,
     * including the default 0 before setMapType has run, uses the GCJ02 getters. Types 3 and 4 set
     * it to 2 and type 5 sets it to 1.
     */
    private int coorType;
    /**
     * Overlay id to the current FOverlay, holding markers and polygons alike; setMarker looks here
     * first so that a repeated id updates the existing SDK marker instead of adding a second one.
     */
    private ConcurrentMap<String, FOverlay> hashMapOverlay;
    /**
     * Reverse lookup from the SDK marker to its FMarker, used by the click callbacks; a repeated
     * setMarker puts under the same Marker key, so the newest FMarker replaces the old one.
     */
    private ConcurrentMap<Marker, FMarker> hashMapMarker;
    private AMap aMap;
    /**
     * A polygon covering the whole globe at zIndex 1 with a solid fill, created once and shown for
     * types 4 and 5 under their tile overlays, and hidden again for type 3.
     */
    private Polygon polygonMapLoad;
    /**
     * Each tile overlay is created on first use, then kept and only toggled visible or hidden when
     * the map type changes.
     */
    private TileOverlay tileOverlay_Google_Standard;
    private TileOverlay tileOverlay_Google_Satellite;
    private TileOverlay tileOverlay_TDT_Standard_Base;
    private TileOverlay tileOverlay_TDT_Satellite_Base;
    private TileOverlay tileOverlay_TDT_Standard_Mark;
    private TileOverlay tileOverlay_TDT_Satellite_Mark;
    /**
     * Last known camera state; it starts non-null, setMapStatus replaces the whole object and
     * onCameraChangeFinish overwrites its fields.
     */
    private FMapStatus mapStatus = new FMapStatus();
    /**
     * Debounce timer for status notifications; each finished camera move cancels the pending one
     * before scheduling a new one.
     */
    private Timer cameraTimer;
    //---------------------------------监听---------------------------------------
    private IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener;
    /**
     * Receives the empty message posted from the timer thread so the status listener runs on the
     * thread whose Looper this Handler was bound to when the fragment was built, not on the
     * Timer's own thread.
     */
    private Handler cameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Application.isLog)
                Log.i("MapView", "GDMapView.OnFMapStatusChanged:" + mapStatus.toString());
            // The listener may be unset; a notification with no listener is only logged.
            if (onFMapStatusChangedListener != null) {
                onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
            }
        }
    };
    /**
     * Called once from onActivityCreated after the map is configured, so it must be set before the
     * fragment's activity is created to be heard.
     */
    private IFMapView.OnFMapLoadedListener onFMapLoadedListener;
    //定位相关
    private IFMapView.OnFMyLocationListener onFMyLocationListener;
    /**
     * Listener handed over by AMap in activate and cleared in deactivate; while it is null,
     * onLocationChanged drops every fix.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * Created on the first fix after the compass is enabled, then moved and rotated on later fixes
     * and on camera changes; removed and nulled when the compass is disabled.
     */
    private Marker markerCompass;
    /**
     * Non-null only between activate and deactivate; activate checks it so that a second call does
     * not start a second client.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private IFMapView.OnPopClickListener onPopClickListener;
    private IFMapView.OnGeocodeListener onGeocodeListener;
    /**
     * The marker whose info window is open; camera changes re-show it, setMarker re-shows it after
     * an update, and hiddenPop or an info-window click clears it.
     */
    private Marker popMarker;
    /**
     * Delivers the address text from the geocoding thread to the listener; the message object is
     * always the String placed there by getGeocode.
     */
    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The listener is read when the message arrives, so a listener changed after the
                // request still gets the result.
                if (onGeocodeListener != null) {
                    onGeocodeListener.OnGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Built in activate only when null; onResume nulls it so the next activate builds the style
     * again and reapplies it to aMap.
     */
    private MyLocationStyle myLocationStyle;
    //圆点贴图
    BitmapDescriptor mGreenTexture;
    /**
     * Remembered so that onActivityCreated and onResume can apply it to aMap, which may not exist
     * when the setter is called.
     */
    private boolean enableMyLocation;
    /**
     * Read on each location fix; turning it on draws nothing until the next fix arrives.
     */
    private boolean enableMyLocationCompass;

    public GDMapView() {
        context = Application.getInstance();
        try {
            // The SDK is initialised before any map fragment is created; a RemoteException is only
            // printed and construction goes on.
            MapsInitializer.initialize(context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Concurrent maps because overlays may be set and removed from other threads than the
        // map's callbacks.
        hashMapOverlay = new ConcurrentHashMap<>();
        hashMapMarker = new ConcurrentHashMap<>();
    }

    /**
     * Takes no arguments; all setup happens through the setters and the fragment lifecycle.
     */
    public static GDMapView newInstance() {
        GDMapView mapView = new GDMapView();
        return mapView;
    }

    //------------------------------------------------主流程---------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the gdMapView container that onActivityCreated fills with the SDK's map
        // fragment.
        View mapView = inflater.inflate(R.layout.fmapview_gaode, container, false);
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The SDK fragment is created here, not in onCreateView, because the container view must
        // already be inflated before the transaction can replace into it.
        MapFragment mapFragment = new com.amap.api.maps.MapFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.gdMapView, mapFragment);
        fragmentTransaction.commit();
        // Every other method checks or uses aMap, so this assignment is what makes the stored
        // settings below take effect.
        aMap = mapFragment.getMap();

        // Info windows are drawn by the adapter below, which shows them only for markers with a
        // non-empty title.
        aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter()); //设置自定义弹窗的InfoWindow
        aMap.setOnCameraChangeListener(this);

        // The SDK's own location button and zoom buttons are hidden, while the scale bar is kept.
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);//设置监听事件
        // Registering this object as location source makes AMap call activate and deactivate when
        // its my-location layer is turned on and off.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMapTextZIndex(3);

        // Applies a flag stored before the map existed; the stored map type is not reapplied here,
        // so setMapType has to be called after this point to take effect.
        setMyLocationEnabled(enableMyLocation);
        // Moves the camera to any status set before the map existed.
        if (mapStatus != null) {
            setMapStatus(mapStatus);
        }
        // Fired last, after listeners, UI settings and stored state are in place.
        if (onFMapLoadedListener != null) {
            onFMapLoadedListener.OnFMapLoaded();
        }
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        enableMyLocation = enable;
        if (aMap != null) {
            aMap.setMyLocationEnabled(enableMyLocation);
        }
    }

    @Override
    public void setMyLocationCompassEnable(boolean enable) {
        enableMyLocationCompass = enable;
        // Disabling removes the marker at once; enabling only sets the flag, and the marker
        // appears with the next fix.
        if (!enableMyLocationCompass && markerCompass != null) {
            markerCompass.remove();
            markerCompass = null;
        }
    }

    @Override
    public void setOnFMapStatusChangedListener(OnFMapStatusChangedListener listener) {
        onFMapStatusChangedListener = listener;
    }

    @Override
    public void setOnFMapLoadedListener(OnFMapLoadedListener listener) {
        onFMapLoadedListener = listener;
    }

    @Override
    public void setOnFMyLocationListener(IFMapView.OnFMyLocationListener listener) {
        onFMyLocationListener = listener;
    }

    @Override
    public void setOnPopClickListener(IFMapView.OnPopClickListener onPopClickListener) {
        this.onPopClickListener = onPopClickListener;
    }

    @Override
    public void setOnGeocodeListener(IFMapView.OnGeocodeListener onGeocodeListener) {
        this.onGeocodeListener = onGeocodeListener;
    }

    @Override
    public void setMapStatus(FMapStatus fmapstatus) {
        if (Application.isLog)
            Log.i("MapView", "GDMapView.setMapStatus:" + fmapstatus.toString());
        mapStatus = fmapstatus;
        if (aMap != null) {
            // The camera listener is detached around moveCamera so that a callback fired from
            // inside moveCamera itself does not overwrite mapStatus or notify the listener about a
            // move the caller made.
            aMap.setOnCameraChangeListener(null);
            // Fields are tried in order: both corners, then center with a positive zoom, then
            // center alone, then zoom alone; if none is set the camera stays. For example, a
            // center with zoom 0 takes the third branch and keeps the current zoom.
            if (mapStatus.getNortheast() != null && mapStatus.getSouthwest() != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(new LatLng(coorType == 1 ? mapStatus.getNortheast().getWGS84Lat() : mapStatus.getNortheast().getGCJ02Lat(), coorType == 1 ? mapStatus.getNortheast().getWGS84Lon() : mapStatus.getNortheast().getGCJ02Lon()));
                builder.include(new LatLng(coorType == 1 ? mapStatus.getSouthwest().getWGS84Lat() : mapStatus.getSouthwest().getGCJ02Lat(), coorType == 1 ? mapStatus.getSouthwest().getWGS84Lon() : mapStatus.getSouthwest().getGCJ02Lon()));
                // Fits both corners with no padding, so the bounds touch the view's edges.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
            } else if (mapStatus.getCenter() != null && mapStatus.getZoom() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coorType == 1 ? mapStatus.getCenter().getWGS84Lat() : mapStatus.getCenter().getGCJ02Lat(), coorType == 1 ? mapStatus.getCenter().getWGS84Lon() : mapStatus.getCenter().getGCJ02Lon()), mapStatus.getZoom()));
            } else if (mapStatus.getCenter() != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(coorType == 1 ? mapStatus.getCenter().getWGS84Lat() : mapStatus.getCenter().getGCJ02Lat(), coorType == 1 ? mapStatus.getCenter().getWGS84Lon() : mapStatus.getCenter().getGCJ02Lon())));
            } else if (mapStatus.getZoom() > 0) {
                // Zoom only: keeps the current camera target and changes just the zoom.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, mapStatus.getZoom()));
            }
            // Reattached after the move so that user gestures report again.
            aMap.setOnCameraChangeListener(this);
        }
    }

    @Override
    public void setMapType(int type, int subType) {
        mapType = type;
        if (aMap != null) {
            // Type 3 uses the SDK's own base map, so the mask polygon and every added tile overlay
            // are hidden and SDK text and buildings are turned back on.
            if (mapType == 3) {
                coorType = 2;
                if (subType == 2) {
                    if (polygonMapLoad != null) {
                        polygonMapLoad.setVisible(false);
                    }
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(false);
                    }

                    aMap.showBuildings(true);//展示3D楼块
                    aMap.showIndoorMap(false);//无室内地图
                    aMap.showMapText(true);
                    aMap.getUiSettings().setLogoBottomMargin(0);
                    aMap.setMapType(2);
                } else if (subType == 1) {
                    if (polygonMapLoad != null) {
                        polygonMapLoad.setVisible(false);
                    }
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(false);
                    }
                    aMap.getUiSettings().setLogoBottomMargin(0);
                    aMap.showBuildings(true);//展示3D楼块
                    aMap.showIndoorMap(false);//无室内地图
                    aMap.showMapText(true);
                    aMap.setMapType(1);
                }
            } else if (mapType == 4) {
                // Type 4 covers the SDK base map with the mask polygon, turns off SDK text,
                // buildings and indoor maps, and draws the Google tiles as overlays at zIndex 50
                // above it.
                coorType = 2;
                if (polygonMapLoad == null) {
                    // Created hidden and made visible on the next step, so the same path works
                    // whether the polygon is new or already exists.
                    PolygonOptions ployGoogle = new PolygonOptions().zIndex(1).visible(false).fillColor(0xfffbf8f3).strokeWidth(0).add(new LatLng(-90, -180, false)).add(new LatLng(-90, 180, false)).add(new LatLng(90, 180, false)).add(new LatLng(90, -180, false));
                    polygonMapLoad = this.aMap.addPolygon(ployGoogle);
                }
                polygonMapLoad.setVisible(true);

                // Moves the SDK logo by a negative bottom margin while the tile overlays are
                // shown; type 3 sets it back to 0.
                aMap.getUiSettings().setLogoBottomMargin(-50);
                aMap.showBuildings(false);//不展示3D楼块
                aMap.showIndoorMap(false);//无室内地图
                aMap.showMapText(false);
                aMap.setMapType(4);
                // Only the overlay for the chosen subType is shown; all others, including the
                // Tianditu pairs from type 5, are hidden first.
                if (subType == 1) {
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                    }
                    // The overlay is reused if it already exists; otherwise it is built once with
                    // a LocalTileTileProvider and stored for later switches.
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(true);
                    } else {
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.zIndex(50f);
                        tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "googlestandard", Tile_Google_Standard, 4));
                        tileOverlay_Google_Standard = aMap.addTileOverlay(tileOverlayOptions);
                    }
                } else if (subType == 2) {
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(false);
                    }
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(true);
                    } else {
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.zIndex(50f);
                        tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "googlesatelite", Tile_Google_Satellite, 4));
                        tileOverlay_Google_Satellite = aMap.addTileOverlay(tileOverlayOptions);
                    }
                }
            } else if (mapType == 5) {
                // Type 5 has the same mask setup as type 4 but switches every conversion to the
                // WGS84 getters and draws Tianditu base and mark layers.
                coorType = 1;
                if (polygonMapLoad == null) {
                    PolygonOptions ployGoogle = new PolygonOptions().zIndex(1).visible(false).fillColor(0xfffbf8f3).strokeWidth(0).add(new LatLng(-90, -180, false)).add(new LatLng(-90, 180, false)).add(new LatLng(90, 180, false)).add(new LatLng(90, -180, false));
                    polygonMapLoad = this.aMap.addPolygon(ployGoogle);
                }
                polygonMapLoad.setVisible(true);

                aMap.getUiSettings().setLogoBottomMargin(-50);
                aMap.showBuildings(false);//不展示3D楼块
                aMap.showIndoorMap(false);//无室内地图
                aMap.showMapText(false);
                aMap.setMapType(4);
                // The chosen subType's base and mark overlays are shown and the other pair and
                // both Google overlays are hidden.
                if (subType == 1) {
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(true);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(true);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(false);
                    }
                    // The base and mark layers are created together, at zIndex 50 and 60, so the
                    // mark layer draws above the base; both are built again when either field is
                    // null.
                    if (tileOverlay_TDT_Standard_Base == null || tileOverlay_TDT_Standard_Mark == null) {
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.zIndex(50f);
                        tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "tdtstandardbase", "http://t{$s}.tianditu.gov.cn/DataServer?T=vec_w&x=%d&y=%d&l=%d", 8));
                        tileOverlay_TDT_Standard_Base = aMap.addTileOverlay(tileOverlayOptions);

                        TileOverlayOptions tileOverlayOptions1 = new TileOverlayOptions();
                        tileOverlayOptions1.zIndex(60f);
                        tileOverlayOptions1.tileProvider(new LocalTileTileProvider(context, "tdtstandardmark", "http://t{$s}.tianditu.gov.cn/DataServer?T=cva_w&x=%d&y=%d&l=%d", 8));
                        tileOverlay_TDT_Standard_Mark = aMap.addTileOverlay(tileOverlayOptions1);
                    }
                } else if (subType == 2) {
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Base != null) {
                        tileOverlay_TDT_Standard_Base.setVisible(false);
                    }
                    if (tileOverlay_TDT_Standard_Mark != null) {
                        tileOverlay_TDT_Standard_Mark.setVisible(false);
                    }
                    if (tileOverlay_TDT_Satellite_Base != null) {
                        tileOverlay_TDT_Satellite_Base.setVisible(true);
                    }
                    if (tileOverlay_TDT_Satellite_Mark != null) {
                        tileOverlay_TDT_Satellite_Mark.setVisible(true);
                    }
                    // Same pairing rule as the standard layers, for the satellite base and mark
                    // overlays.
                    if (tileOverlay_TDT_Satellite_Base == null || tileOverlay_TDT_Satellite_Mark == null) {
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.zIndex(50f);
                        tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "tdtsatelitebase", "http://t{$s}.tianditu.gov.cn/DataServer?T=img_w&x=%d&y=%d&l=%d", 8));
                        tileOverlay_TDT_Satellite_Base = aMap.addTileOverlay(tileOverlayOptions);

                        TileOverlayOptions tileOverlayOptions1 = new TileOverlayOptions();
                        tileOverlayOptions1.zIndex(60f);
                        tileOverlayOptions1.tileProvider(new LocalTileTileProvider(context, "tdtsatelitemark", "http://t{$s}.tianditu.gov.cn/DataServer?T=cia_w&x=%d&y=%d&l=%d", 8));
                        tileOverlay_TDT_Satellite_Mark = aMap.addTileOverlay(tileOverlayOptions1);
                    }
                }
            }
        }
    }

    @Override
    public void setZoom(float zoom) {
        if (zoom > aMap.getMaxZoomLevel()) {
            zoom = aMap.getMaxZoomLevel();
        } else if (zoom < aMap.getMinZoomLevel()) {
            zoom = aMap.getMinZoomLevel();
        }
        // Moves only when the clamped zoom differs from the current one, keeping the current
        // target as center.
        if ((zoom) != aMap.getCameraPosition().zoom) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, zoom));
            // Updated at once so getMapStatus reflects the new zoom before the camera-finish
            // callback runs.
            mapStatus.setZoom(zoom);
        }
    }

    @Override
    public FMapStatus getMapStatus() {
        if (aMap != null) {
            if (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNortheast() == null || mapStatus.getSouthwest() == null) {
                // Each FLatLon is tagged with the same code as coorType, 1 or 2, so callers read
                // it in the system the map is drawing in.
                FLatLon geoPtNortheast = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
                FLatLon geoPtSouthwest = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
                FLatLon geoPtCenter = new FLatLon(coorType == 1 ? 1 : 2, aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);

                mapStatus.setZoom(aMap.getCameraPosition().zoom);
                mapStatus.setCenter(geoPtCenter);
                mapStatus.setNortheast(geoPtNortheast);
                mapStatus.setSouthwest(geoPtSouthwest);
            }
        }
        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        // Both zoom-limit getters read aMap directly and need the map to exist.
        return aMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return aMap.getMinZoomLevel();
    }

    //------------------------------------------------生命周期---------------------------------------------
    @Override
    public void onDestroy() {
        // Releases the location client if it is still running and the shared polyline texture,
        // after the base class teardown.
        super.onDestroy();

        if (mlocationClient != null) {
            mlocationClient.onDestroy();//定位释放
        }

        if (mGreenTexture != null) {
            mGreenTexture.recycle();
        }
    }

    @Override
    public void onPause() {
        // Turning the layer off and calling deactivate stops and destroys the location client
        // while the fragment is not visible.
        super.onPause();
        if (aMap != null) {
            aMap.setMyLocationEnabled(false);
        }
        deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nulling the style makes the next activate rebuild and reapply it.
        myLocationStyle = null;
        if (aMap != null) {
            // Restores the stored flag; turning the layer on lets AMap call activate again, which
            // builds a fresh client because deactivate nulled the old one.
            aMap.setMyLocationEnabled(enableMyLocation);
        }
    }

    //------------------------------------------------地图通用---------------------------------------------
    @Override
    public void onCameraChange(CameraPosition arg0) {
        //指南针的显示
        if (arg0.bearing != 0) {
            // The SDK compass is shown only while the map is rotated; at bearing 0 it is hidden.
            aMap.getUiSettings().setCompassEnabled(true);
        } else {
            aMap.getUiSettings().setCompassEnabled(false);
        }
        //旋转标志的变化
        if (markerCompass != null) {
            // Keeps the location compass marker turned with the map during the gesture, not only
            // at the end.
            markerCompass.setRotateAngle(arg0.bearing); //实时获取地图旋转角度改变指南针图标朝向
        }
        //PopWindow的变化
        if (popMarker != null) {
            // Re-shows the open info window on each camera step so it follows its marker.
            popMarker.showInfoWindow();
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition arg0) {
        // Corners come from the visible region and the center from the final camera target, each
        // tagged with the coorType code.
        FLatLon geoPtNortheast = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        FLatLon geoPtSouthwest = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        FLatLon geoPtCenter = new FLatLon(coorType == 1 ? 1 : 2, arg0.target.latitude, arg0.target.longitude);

        // mapStatus is updated right away; only the listener notification below is delayed.
        mapStatus.setZoom(arg0.zoom);
        mapStatus.setCenter(geoPtCenter);
        mapStatus.setNortheast(geoPtNortheast);
        mapStatus.setSouthwest(geoPtSouthwest);
        // Debounce: each finished move cancels the pending timer and starts a new 100 ms one, so
        // three moves finishing 40 ms apart give one notification, 100 ms after the last.
        if (cameraTimer != null) cameraTimer.cancel();
        // The task keeps its own Timer in a final local, so it cancels its own thread and not a
        // newer timer already stored in cameraTimer.
        final Timer timer = cameraTimer = new Timer();
        cameraTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The notification is handed to cameraHandler rather than called on the timer
                // thread.
                cameraHandler.sendEmptyMessage(0);
                timer.cancel();
            }
        }, 100);
    }

    //------------------------------------------------覆盖物---------------------------------------------
    @Override
    public void setMarker(FMarker marker) {
        // With no map, nothing is added and the marker is not recorded.
        if (aMap != null) {
            FMarker oldFMarker = (FMarker) hashMapOverlay.get(marker.getOverlayId());
            // An id already mapped to an SDK marker is updated in place, keeping its identity, so
            // an open info window and the click lookup stay valid.
            if (oldFMarker != null && oldFMarker.getObject() != null) {
                Marker markerOld = (Marker) oldFMarker.getObject();

                // Circle and triangle icons are rebuilt from the drawable resource only when its
                // id differs from the one drawn last time.
                if (marker.getType() == FOverlay.Type_Marker_Circle || marker.getType() == FOverlay.Type_Marker_Triangle) {
                    if (marker.getDrawable() != oldFMarker.getNowDrawable()) {
                        markerOld.setIcon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable()))));
                    }
                } else if (marker.getType() > FOverlay.Type_Marker_Triangle) {
                    if (marker.getDrawable() != oldFMarker.getNowDrawable()) {
                        // Rectangle types reuse the view inflated when the marker was first added:
                        // the image is swapped and the whole view is rendered again as the icon.
                        View markerView = (View) oldFMarker.getMarkerView();
                        ImageView iconImagView = (ImageView) markerView.findViewById(R.id.imageView_map_item);
                        iconImagView.setImageResource(marker.getDrawable());
                        markerOld.setIcon(BitmapDescriptorFactory.fromView(markerView));
                    }
                    // The new FMarker takes over the inflated view so the next update can find the
                    // image view again.
                    marker.setMarkerView(oldFMarker.getMarkerView());
                }
                // An empty or null pop text leaves the earlier title in place instead of clearing
                // it.
                if (marker.getPopText() != null && marker.getPopText().length() > 0) {
                    markerOld.setTitle("" + marker.getPopText());
                }
                // The position is always rewritten, converted with the current coorType.
                LatLng latLngNewPosition = new LatLng(coorType == 1 ? marker.getPostion().getWGS84Lat() : marker.getPostion().getGCJ02Lat(), coorType == 1 ? marker.getPostion().getWGS84Lon() : marker.getPostion().getGCJ02Lon());
                markerOld.setPosition(latLngNewPosition);
                // The new FMarker replaces the old one in both maps while still pointing at the
                // same SDK marker.
                marker.setObject(markerOld);
                hashMapMarker.put(markerOld, marker);
            } else {
                // A first-time id builds a new SDK marker from scratch.
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLngPosition = new LatLng(coorType == 1 ? marker.getPostion().getWGS84Lat() : marker.getPostion().getGCJ02Lat(), coorType == 1 ? marker.getPostion().getWGS84Lon() : marker.getPostion().getGCJ02Lon());
                markerOptions.position(latLngPosition);
                // Circle icons are anchored at their center; triangle icons at their bottom
                // middle, so the tip sits on the point.
                if (marker.getType() == FOverlay.Type_Marker_Circle) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable()))));
                    markerOptions.anchor(0.5f, 0.5f);
                } else if (marker.getType() == FOverlay.Type_Marker_Triangle) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable()))));
                    markerOptions.anchor(0.5f, 1f);
                } else if (marker.getType() == FOverlay.Type_Marker_Rectangle_Circle) {
                    // Rectangle types inflate a marker layout with the icon and the marker's title
                    // as text, and keep that view on the FMarker for later updates.
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                    ImageView mImageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                    Drawable mDrawable = context.getResources().getDrawable(marker.getDrawable());
                    mImageView.setImageDrawable(mDrawable);
                    textView.setText(marker.getTitle());
                    marker.setMarkerView(view);

                    // The x anchor is half the icon's width over the view's width, placing the
                    // icon's middle on the point; a 40 px icon in a 200 px view gives 20/200 =
                    // 0.1.
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor((float) (mDrawable.getIntrinsicWidth() / 2.0 / view.getWidth()), 0.5f);
                    // Shifts the info window by the gap between the icon's middle and the view's
                    // middle, using integer division: 40/2 - 200/2 = -80 for the same numbers.
                    markerOptions.setInfoWindowOffset(mDrawable.getIntrinsicWidth() / 2 - view.getWidth() / 2, 0);
                } else if (marker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                    ImageView mImageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                    Drawable mDrawable = context.getResources().getDrawable(marker.getDrawable());
                    mImageView.setImageDrawable(mDrawable);
                    textView.setText(marker.getTitle());
                    marker.setMarkerView(view);

                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor((float) (mDrawable.getIntrinsicWidth() / 2.0 / view.getWidth()), 1f);
                    markerOptions.setInfoWindowOffset(mDrawable.getIntrinsicWidth() / 2 - view.getWidth() / 2, 0);
                }
                // Only a non-empty pop text becomes the title, and only titled markers get an info
                // window from the adapter.
                if (marker.getPopText() != null && marker.getPopText().length() > 0) {
                    markerOptions.title(marker.getPopText());
                }
                // Markers sit at zIndex 200, above polylines at 100 and the compass marker at 80.
                markerOptions.zIndex(200);
                Marker markernew = aMap.addMarker(markerOptions);
                hashMapMarker.put(markernew, marker);
                marker.setObject(markernew);
            }
            // Records the drawn drawable id, which the next update compares against to decide
            // whether to rebuild the icon.
            marker.setNowDrawable(marker.getDrawable());
            hashMapOverlay.put(marker.getOverlayId(), marker);

            // If this marker's window is open, it is shown again so it reflects the new title and
            // position.
            if (popMarker == marker.getObject()) {
                showPop(marker);
            }
        }
    }

    static Bitmap drawableToBitmap(Drawable drawable) {
        // Needs a positive intrinsic width and height, since Bitmap.createBitmap rejects zero or
        // negative sizes.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Opaque drawables get the smaller RGB_565 config; anything else keeps an alpha channel
        // with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable would paint at its default bounds.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void removeMarker(FMarker marker) {
        //-------------------从MAP中移除-----------------------
        FOverlay fOverlay = hashMapOverlay.get(marker.getOverlayId());
        // Acts only when the stored object's class is exactly Marker; otherwise neither map is
        // changed.
        if (fOverlay != null && fOverlay.getObject() != null && fOverlay.getObject().getClass() == Marker.class) {
            Marker mMaker = (Marker) fOverlay.getObject();
            mMaker.remove();
            //-------------------两个MAP列表均要移除-----------------------
            hashMapMarker.remove(mMaker);
            // Both maps are cleared so a later click or setMarker does not find the removed
            // marker.
            hashMapOverlay.remove(marker.getOverlayId());
        }
    }

    @Override
    public void setPolygon(FPolygon polygon) {
        // Despite its name this draws an open polyline through the points. An existing SDK object
        // for the id is removed and a new one added each time, so nothing is updated in place.
        if (aMap != null) {
            FPolygon oldFPolygon = (FPolygon) hashMapOverlay.get(polygon.getOverlayId());
            if (oldFPolygon != null && oldFPolygon.getObject() != null) {
                Polyline oldPolyline = (Polyline) oldFPolygon.getObject();
                oldPolyline.remove();
            }
            // Points are added in list order, each converted with the current coorType.
            PolylineOptions polylineOpt = new PolylineOptions();
            for (int position = 0; position < polygon.getPoints().size(); position++) {
                polylineOpt.add(new LatLng(coorType == 1 ? polygon.getPoints().get(position).getWGS84Lat() : polygon.getPoints().get(position).getGCJ02Lat(), coorType == 1 ? polygon.getPoints().get(position).getWGS84Lon() : polygon.getPoints().get(position).getGCJ02Lon()));
            }
            // With a texture, width is fixed at 32 and the FPolygon's color and width are not
            // used.
            if (polygon.isEnableTexture()) {
                // The texture is loaded once and shared by every textured line.
                if (mGreenTexture == null) {
                    mGreenTexture = BitmapDescriptorFactory.fromResource(R.drawable.map_gd_road_green_arrow);
                }
                polylineOpt.setDottedLine(true);
                polylineOpt.setCustomTexture(mGreenTexture);
                polylineOpt.width(32);
            } else {
                polylineOpt.color(polygon.getColor());
                polylineOpt.width(polygon.getWitdh());
            }
            // Lines sit at zIndex 100, under markers at 200.
            polylineOpt.zIndex(100);
            Polyline polyline = aMap.addPolyline(polylineOpt);
            polygon.setObject(polyline);
        }
        // Recorded even with no map, in which case it has no SDK object and a later remove only
        // drops the entry.
        hashMapOverlay.put(polygon.getOverlayId(), polygon);
    }

    @Override
    public void removePolygon(FPolygon polygon) {
        FOverlay fOverlay = hashMapOverlay.get(polygon.getOverlayId());
        if (fOverlay != null) {
            // The entry is removed before the SDK object, and an entry with no object is still
            // dropped.
            hashMapOverlay.remove(polygon.getOverlayId());
            if (fOverlay.getObject() != null) {
                Polyline object = (Polyline) fOverlay.getObject();
                object.remove();
            }
        }
    }

    @Override
    public void removeAll() {
        // Clears the SDK map and empties both lookup maps, so ids set afterwards are treated as
        // new.
        if (aMap != null)
            aMap.clear();
        hashMapOverlay.clear();
        hashMapMarker.clear();
    }

    public static Bitmap convertViewToBitmap(View view) {
        // Measures with UNSPECIFIED in both directions so the view takes its natural size, then
        // lays it out at the origin so it can be drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The returned bitmap is the view's drawing cache, owned by the view.
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    @Override
    public void showAll(List<FLatLon> fLatLons) {
        if (aMap != null) {
            // Fewer than two points do nothing, so a single point never moves the camera.
            if (fLatLons.size() >= 2) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int index = 0; index < fLatLons.size(); index++) {
                    builder.include(new LatLng(coorType == 1 ? fLatLons.get(index).getWGS84Lat() : fLatLons.get(index).getGCJ02Lat(), coorType == 1 ? fLatLons.get(index).getWGS84Lon() : fLatLons.get(index).getGCJ02Lon()));
                }
                // Fits all points with 100 px of padding on each side.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // Called by AMap when its location layer turns on; the listener is always replaced, but a
        // client is built only if none is running.
        locationChangedListener = listener;
        if (mlocationClient == null) {
            // The style, with a 2000 ms interval on the layer and the direction icon, is set
            // before the client starts.
            if (myLocationStyle == null) {
                myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationType(5);
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_gps_direction));
                myLocationStyle.interval(2000);
                myLocationStyle.showMyLocation(true);
                aMap.setMyLocationStyle(myLocationStyle);
            }
            // A new client reporting to this object in high-accuracy mode; its first fixes reach
            // onLocationChanged.
            mlocationClient = new AMapLocationClient(context);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();//启动定位
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener first means a fix that arrives during shutdown is dropped.
        locationChangedListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();//停止定位
            mlocationClient.onDestroy();//销毁定位客户端。
        }
        // Nulled so that the next activate builds a new client.
        mlocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationChangedListener != null && amapLocation != null) {
            // Only fixes with error code 0 are used; failed fixes are ignored silently.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                if (coorType == 1) {
                    // In WGS84 mode the SDK's reading is wrapped with code 2, the code used for
                    // the GCJ02 case elsewhere, and its WGS84 values are written back into the
                    // location, so the dot uses the same system as the other overlays in this
                    // mode.
                    FLatLon point = new FLatLon(2, amapLocation.getLatitude(), amapLocation.getLongitude());
                    amapLocation.setLatitude(point.getWGS84Lat());
                    amapLocation.setLongitude(point.getWGS84Lon());
                }
                // The converted location is passed to the SDK to draw its location dot.
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点

                if (enableMyLocationCompass) {
                    // The compass marker is centered on the fix at zIndex 80 and turned to the
                    // current map bearing.
                    if (markerCompass == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(R.drawable.map_compass))));
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.zIndex(80f);
                        markerOptions.rotateAngle(aMap.getCameraPosition().bearing);

                        markerCompass = aMap.addMarker(markerOptions);
                    } else {
                        markerCompass.setPosition(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                        markerCompass.setRotateAngle(aMap.getCameraPosition().bearing);
                    }
                }
                if (onFMyLocationListener != null) {
                    // The fix was already converted above, so it is tagged with the coorType code
                    // to match.
                    FLatLon location = new FLatLon(coorType == 1 ? 1 : 2, amapLocation.getLatitude(), amapLocation.getLongitude());
                    onFMyLocationListener.onReceiveLocation(location);
                }
            }
        }
    }

    @Override//显示和隐藏
    public void showPop(FMarker marker) {
        // Works only for ids recorded with an SDK marker of class Marker; other ids do nothing.
        FOverlay fOverlay = hashMapOverlay.get(marker.getOverlayId());
        if (fOverlay != null && fOverlay.getObject() != null && fOverlay.getObject().getClass() == Marker.class) {
            Marker mMaker = (Marker) fOverlay.getObject();
            // Closes the window of any other marker first, so at most one window is open.
            if (popMarker != null && popMarker != mMaker) {
                popMarker.hideInfoWindow();
            }
            popMarker = mMaker;
            popMarker.showInfoWindow();
        }
    }

    @Override//显示和隐藏
    public void hiddenPop() {
        // Clearing popMarker stops camera moves and setMarker from reopening the window.
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
        popMarker = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers not in the map, such as the compass marker, fire no callback.
        FMarker fMarker = hashMapMarker.get(marker);
        if (fMarker != null && fMarker.onMarkerClickListener != null) {
            fMarker.onMarkerClickListener.OnMarkerClick(fMarker);
        }
        // Returns false so the SDK still runs its default click handling.
        return false;
    }

    @Override//显示和隐藏
    public void onInfoWindowClick(Marker marker) {
        // Closes both the clicked window and the tracked one, then clears the tracking.
        marker.hideInfoWindow();
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
        popMarker = null;
        if (onPopClickListener != null) {
            // Passes the FMarker for the clicked SDK marker, which is null for markers not
            // recorded in the map.
            onPopClickListener.OnPopClick(hashMapMarker.get(marker));
        }
    }

    //------------------------------------------------弹窗显示---------------------------------------------
    class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter {

        /**
         * One view inflated in the constructor is reused for every info window; render overwrites
         * its text each time.
         */
        private final View mWindow;

        CustomInfoWindowAdapter() {
            // Uses getActivity, so the adapter can only be built once the fragment is attached; it
            // is built in onActivityCreated.
            mWindow = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_pop_view, null);
        }

        /**
         * 监听自定义infowindow窗口的infocontents事件回调
         */
        @Override
        public View getInfoContents(Marker marker) {
            // Returns null, leaving the window's look entirely to getInfoWindow.
            return null;
        }

        /**
         * 监听自定义infowindow窗口的infowindow事件回调
         */
        @Override
        public View getInfoWindow(Marker marker) {
            // Markers with a null or empty title get no custom window.
            String string = marker.getTitle();
            if (string != null && string.length() > 0) {
                render(marker, mWindow);
                return mWindow;
            }

            // Null is returned for untitled markers, so the shared view is not shown for them.
            return null;
        }

        private void render(Marker marker, View view) {
            // Sets only the title text; nothing else in the layout is changed.
            TextView title = ((TextView) view.findViewById(R.id.textcache));
            title.setText(marker.getTitle());
        }
    }

    //------------------------------------------------地址编辑---------------------------------------------
    @Override
    public void getGeocode(final FLatLon fLatLon) {
        // Each call starts its own thread, so several requests can be in flight and their results
        // can reach the listener in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder mGeocoder = new Geocoder(context);
                try {
                    // Always uses the GCJ02 getters, whatever coorType is, and asks for at most
                    // five results.
                    List<Address> places = mGeocoder.getFromLocation(fLatLon.getGCJ02Lat(), fLatLon.getGCJ02Lon(), 5);
                    // Only the first address line of the first result is sent; no results or an
                    // IOException sends nothing.
                    if (places != null && places.size() > 0) {
                        Message msg = new Message();
                        // The string goes through geocodeHandler so the listener is not called on
                        // the worker thread.
                        msg.obj = places.get(0).getAddressLine(0);
                        geocodeHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean isSupoortSmoothMove() {
        return true;
    }

}
