/*
 * Adapts the Baidu map SDK to the app's IFMapView interface as a fragment. It hosts a MapFragment,
 * polls until that fragment's map is ready, then wires SDK listeners and reapplies the location
 * and camera settings stored while it was loading. Coordinates come in as FLatLon values read as
 * BD09 latitude and longitude. Camera changes flow back through onMapStatusChange into one shared
 * FMapStatus, with zoom levels translated between the caller's scale and the SDK's scale. Markers
 * and the pop bubble are Android views added to the MapView, lines are SDK overlays, and both are
 * tracked by overlay id in hashMapOverlay so later calls can update or remove them.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BDMapView extends FMapFragment implements IFMapView {
    /**
     * Null until the load timer sees the hosted fragment return both map objects. setMapType,
     * setZoom and setMyLocationCompassEnable use baiduMap without a null check, so they need the
     * map to have loaded first.
     */
    private MapFragment mapFragment;
    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Polls for map readiness. It is set to null once the map is found or the fragment is
     * destroyed.
     */
    private Timer timerLoad;
    private TextView PopViewText;
    private View popView = null;
    /**
     * Last accepted location fix. The sensor listener reuses it to redraw the location layer with
     * a new heading between fixes.
     */
    private BDLocation myLocation;
    private Marker markerCompass;
    /**
     * Previous raw heading sample. Each new sample is compared against it to filter small jitter.
     */
    private Double lastX = 0.0;
    /**
     * Heading in whole degrees, sent with every MyLocationData built in this class.
     */
    private int mCurrentDirection = 0;
    /**
     * Remembered so that loadhandler and onResume can reapply it after the map loads or the
     * fragment resumes.
     */
    private boolean enableMyLocation;
    private boolean enableMyLocationCompass;
    /**
     * Shared camera state. setMapStatus replaces it from callers, onMapStatusChange fills it in
     * place from the SDK, and this same object is passed to the status listener.
     */
    private FMapStatus mapStatus = new FMapStatus();
    /**
     * Marker whose bubble is showing. setMarker compares against it by identity so the bubble
     * follows that marker when it moves.
     */
    private FMarker popMarker;
    private IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener;
    private IFMapView.OnFMapLoadedListener onFMapLoadedListener;
    private IFMapView.OnFMyLocationListener onFMyLocationListener;
    private IFMapView.OnPopClickListener onPopClickListener;
    private IFMapView.OnGeocodeListener onGeocodeListener;
    /**
     * Arrow texture for textured lines. It is loaded on first use, shared by all textured lines
     * and recycled in onDestroy.
     */
    BitmapDescriptor mGreenTexture;

    public static BDMapView newInstance() {
        BDMapView fragment = new BDMapView();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds the R.id.bdMapView slot that onActivityCreated fills with the
        // SDK MapFragment.
        View view = inflater.inflate(R.layout.fmapview_baidu, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The committed transaction runs later, so the MapFragment's map is not available right
        // after commit. That is why readiness is polled below.
        mapFragment = new MapFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.bdMapView, mapFragment);
        transaction.commit();
        timerLoad = new Timer();
        // Runs on the Timer's background thread every 100 ms, starting 100 ms from now, until
        // getMapView and getBaiduMap both return non-null. It then cancels itself and posts to
        // loadhandler, so setup runs on the thread whose Looper that Handler was bound to when
        // this fragment was constructed.
        timerLoad.schedule(new TimerTask() {
            @Override
            public void run() {
                mapView = mapFragment.getMapView();
                baiduMap = mapFragment.getBaiduMap();
                if (mapView != null && baiduMap != null) {
                    timerLoad.cancel();
                    timerLoad = null;
                    loadhandler.sendEmptyMessage(0);
                }
            }
        }, 100, 100);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // Turning on creates and configures the LocationClient only once, then starts it. Turning
        // off stops it but keeps it for reuse. Before the map loads, baiduMap is null and the
        // location layer is not switched, so loadhandler calls this method again.
        enableMyLocation = enabled;
        if (enabled) {
            if (mLocClient == null) {
                mLocClient = new LocationClient(context);
                mLocClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        if (location == null) {
                            return;
                        }
                        if (location.getLongitude() == 0 && location.getLatitude() == 0) {
                            return;
                        }
                        // A fix is dropped when both coordinates lie strictly within 0.00000001 of
                        // zero. For example, latitude 0.000000005 with longitude -0.000000003 is
                        // ignored, while latitude 0.00001 with longitude 0 is kept.
                        if (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001
                                && location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001) {
                            return;
                        }
                        myLocation = location;
                        if (onFMyLocationListener != null) {
                            // Uses the same first argument, 3, as every other FLatLon built in
                            // this class.
                            FLatLon flatLon = new FLatLon(3, location.getLatitude(),
                                    location.getLongitude());
                            onFMyLocationListener.onReceiveLocation(flatLon);
                        }
                        if (baiduMap != null) {
                            // Accuracy comes from the fix radius and heading comes from the latest
                            // accepted sensor value, so heading and position are updated
                            // independently.
                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(location.getRadius())
                                    .direction(mCurrentDirection)
                                    .latitude(location.getLatitude())
                                    .longitude(location.getLongitude()).build();
                            baiduMap.setMyLocationData(locData);
                            // The compass marker is created on the first fix after the compass is
                            // enabled, and moved on later fixes. Its rotation copies the map's
                            // rotation so it stays aligned with the rotated map.
                            if (enableMyLocationCompass) {
                                if (markerCompass == null) {
                                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_compass);
                                    OverlayOptions option = new MarkerOptions()
                                            .position(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                                            .icon(bitmap).zIndex(9).anchor(0.5f, 0.5f).draggable(true).flat(true)
                                            .rotate(baiduMap.getMapStatus().rotate);
                                    markerCompass = (Marker) (baiduMap.addOverlay(option));
                                } else {
                                    markerCompass.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                    markerCompass.setRotate(baiduMap.getMapStatus().rotate);
                                }
                            }
                        }
                    }
                });
                // Requests GPS, coordinates in bd09ll (matching the BD09 getters used elsewhere)
                // and a scan span of 10000 ms, so a fix arrives about every ten seconds.
                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                option.setCoorType("bd09ll");
                option.setScanSpan(10000);
                mLocClient.setLocOption(option);
            }
            mLocClient.start();
            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(true);
            }
        } else {
            if (mLocClient != null) {
                mLocClient.stop();
            }
            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(false);
            }
        }
    }

    // 方向传感器的监听器
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // lastX is updated on every event, so the comparison is with the immediately preceding
            // sample, not with the last applied heading. For example, readings 10.0, 10.8 and 11.5
            // each differ from their predecessor by less than 1, so none of them changes the
            // heading. A jump from 11.5 to 13.0 sets the heading to 13.
            double x = sensorEvent.values[SensorManager.DATA_X];
            if (Math.abs(x - lastX) > 1.0) {
                mCurrentDirection = (int) x;
                // Before any fix has arrived, only mCurrentDirection is updated. The first fix
                // then carries that heading.
                if (myLocation != null) {
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(myLocation.getRadius())
                            .direction(mCurrentDirection)
                            .latitude(myLocation.getLatitude())
                            .longitude(myLocation.getLongitude()).build();
                    baiduMap.setMyLocationData(locData);
                }
            }
            lastX = x;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
    private SensorManager mSensorManager;

    @Override
    public void setMyLocationCompassEnable(boolean enabled) {
        this.enableMyLocationCompass = enabled;
        if (enableMyLocationCompass) {
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true, null));
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (markerCompass != null) {
                markerCompass.remove();
                markerCompass = null;
            }
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Runs once per load, after the timer has found the map. All steps share one try block, so an
     * exception at one step is printed and the steps after it do not run.
     */
    private Handler loadhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                mapView.showScaleControl(true);
                mapView.showZoomControls(false);
                baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                    @Override

                    public void onMapStatusChangeStart(MapStatus mapStatus) {
                    }

                    @Override

                    public void onMapStatusChange(final MapStatus mapStatus) {
                        // Keeps the compass aligned while a gesture is in progress. Only the
                        // finish callback updates mapStatus and notifies the listener, so callers
                        // see only settled states.
                        if (markerCompass != null) {
                            markerCompass.setRotate(mapStatus.rotate);
                        }
                    }

                    @Override

                    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
                    }

                    @Override

                    public void onMapStatusChangeFinish(MapStatus mapStatus) {
                        if (markerCompass != null) {
                            markerCompass.setRotate(mapStatus.rotate);
                        }
                        BDMapView.this.onMapStatusChange(mapStatus);
                    }
                });
                baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Resolves the SDK Marker to its FMarker through hashMapMarker, then
                        // forwards the click to that FMarker's own listener.
                        FMarker fMarker = hashMapMarker.get(marker);
                        if (fMarker != null && fMarker.onMarkerClickListener != null) {
                            fMarker.onMarkerClickListener.OnMarkerClick(fMarker);
                        }
                        return false;
                    }
                });
                // Reapplies the location flag and camera state that callers may have set while
                // baiduMap was still null.
                setMyLocationEnabled(enableMyLocation);
                if (mapStatus != null) {
                    setMapStatus(mapStatus);
                }
                // Called last, so the listener sees a map whose listeners and camera are already
                // set up.
                if (onFMapLoadedListener != null) {
                    onFMapLoadedListener.OnFMapLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void onMapStatusChange(MapStatus status) {
        // The center is the midpoint of the visible bounds, not the SDK target. For example,
        // northeast 40.0,117.0 and southwest 39.0,116.0 give center 39.5,116.5. All four fields
        // are written into the existing mapStatus object.
        FLatLon northeast = new FLatLon(3, status.bound.northeast.latitude,
                status.bound.northeast.longitude);
        FLatLon southwest = new FLatLon(3, status.bound.southwest.latitude,
                status.bound.southwest.longitude);
        FLatLon center = new FLatLon(3,
                (status.bound.northeast.latitude + status.bound.southwest.latitude) / 2,
                (status.bound.northeast.longitude + status.bound.southwest.longitude) / 2);
        mapStatus.setZoom(bZoomToGZoom(status.zoom));
        mapStatus.setNortheast(northeast);
        mapStatus.setSouthwest(southwest);
        mapStatus.setCenter(center);
        if (Application.isLog) {
            Log.i("MapView", "BDMapView.OnFMapStatusChanged:" + mapStatus.toString());
        }
        if (onFMapStatusChangedListener != null) {
            onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
        }
    }

    @Override
    public void setOnFMapStatusChangedListener(IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener) {
        this.onFMapStatusChangedListener = onFMapStatusChangedListener;
    }

    @Override
    public void setOnFMapLoadedListener(IFMapView.OnFMapLoadedListener onFMapLoadedListener) {
        this.onFMapLoadedListener = onFMapLoadedListener;
    }

    @Override
    public void setOnFMyLocationListener(IFMapView.OnFMyLocationListener onFMyLocationListener) {
        this.onFMyLocationListener = onFMyLocationListener;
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
    public void setMapStatus(FMapStatus mapStatus) {
        // The status is stored even before load so that loadhandler can apply it. A null center or
        // a zoom of 0 or less leaves that part of the camera unchanged.
        if (Application.isLog) {
            Log.i("MapView", "BDMapView.setMapStatus:" + mapStatus.toString());
        }
        this.mapStatus = mapStatus;
        if (baiduMap != null) {
            MapStatus.Builder builder = new MapStatus.Builder();
            if (mapStatus.getCenter() != null) {
                builder.target(new LatLng(mapStatus.getCenter().getBD09Lat(), mapStatus.getCenter().getBD09Lon()));
            }
            if (mapStatus.getZoom() > 0) {
                // The zoom is clamped in SDK scale and written back to mapStatus converted to the
                // caller's scale. The stored value therefore matches what was applied. For
                // example, a request above the maximum is stored as the caller-scale equivalent of
                // getMaxZoomLevel.
                float bZoom = gZoomToBZoom(mapStatus.getZoom());
                if (bZoom > baiduMap.getMaxZoomLevel()) {
                    bZoom = baiduMap.getMaxZoomLevel();
                } else if (bZoom < baiduMap.getMinZoomLevel()) {
                    bZoom = baiduMap.getMinZoomLevel();
                }
                mapStatus.setZoom(bZoomToGZoom(bZoom));
                builder.zoom(bZoom);
            }
            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    @Override
    public void setMapType(int baitonMapType, int maptype) {
        // Only maptype 2 selects satellite imagery. Every other value gives the normal map.
        if (maptype == 2) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setZoom(float zoom) {
        // The zoom is converted and clamped as in setMapStatus. When it equals the SDK's current
        // zoom nothing happens and no listener fires. Otherwise the listener is notified with the
        // status read right after the update.
        zoom = gZoomToBZoom(zoom);
        if (zoom > baiduMap.getMaxZoomLevel()) {
            zoom = baiduMap.getMaxZoomLevel();
        } else if (zoom < baiduMap.getMinZoomLevel()) {
            zoom = baiduMap.getMinZoomLevel();
        }
        if (zoom != baiduMap.getMapStatus().zoom) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
            mapStatus.setZoom(bZoomToGZoom(zoom));
            onMapStatusChange(baiduMap.getMapStatus());
        }
    }

    /**
     * PI times EARTH_RADIUS is about 20037508 m, which is 2 to the power 24.256. The expression
     * therefore reduces to 19 - (24.256 - 8 - (z - 1)), that is, z + 1.744. For example, caller
     * zoom 15 becomes SDK zoom 16.744.
     */
    private float gZoomToBZoom(float currentZoomLevel) {
        return (float) (19 - Math.log(PI * EARTH_RADIUS / (256 * Math.pow(2, currentZoomLevel - 1))) / Math.log(2));
    }

    /**
     * This is the exact inverse of gZoomToBZoom and reduces to z - 1.744. For example, SDK zoom
     * 16.744 maps back to 15, so a round trip keeps the value apart from float rounding.
     */
    private float bZoomToGZoom(float currentZoomLevel) {
        return (float) (1 + Math.log(PI * EARTH_RADIUS / (256 * Math.pow(2, 19 - currentZoomLevel))) / Math.log(2));
    }

    @Override
    public FMapStatus getMapStatus() {
        // Fills the status from the live map when it has loaded and the center or either bounds
        // corner is still missing. A status set only with center and zoom gets its bounds here on
        // first read.
        if (baiduMap != null && (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNortheast() == null || mapStatus.getSouthwest() == null)) {
            onMapStatusChange(baiduMap.getMapStatus());
        }
        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        // Converts the SDK's zoom limits to the caller's scale. The minimum below works the same
        // way.
        return bZoomToGZoom(baiduMap.getMaxZoomLevel());
    }

    @Override
    public float getMinZoomLevel() {
        return bZoomToGZoom(baiduMap.getMinZoomLevel());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load timer in case the map never became ready, so the poll does not outlive
        // the fragment.
        if (timerLoad != null) {
            timerLoad.cancel();
            timerLoad = null;
        }
        if (mGreenTexture != null) {
            mGreenTexture.recycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates and the sensor while paused. onResume restarts each of them only
        // if its flag is still set.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        if (enableMyLocationCompass) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLocClient != null && enableMyLocation) {
            mLocClient.start();
        }
        if (enableMyLocationCompass) {
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Keyed by overlay id and holding both FMarker and FPolygon entries. The casts on retrieval
     * assume each id is used by only one kind.
     */
    private ConcurrentMap<String, FOverlay> hashMapOverlay = new ConcurrentHashMap<String, FOverlay>();
    private ConcurrentMap<Marker, FMarker> hashMapMarker = new ConcurrentHashMap<Marker, FMarker>();
    /**
     * Field initializers run before the constructor body, so context is set when the constructor
     * fetches the sensor service.
     */
    private Context context = Application.getInstance();
    LocationClient mLocClient;

    public BDMapView() {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void setMarker(FMarker fMarker) {
        // Markers set before the map has loaded are neither drawn nor stored, and loadhandler does
        // not replay them.
        if (baiduMap == null) {
            return;
        }
        FMarker oldMarker = (FMarker) hashMapOverlay.get(fMarker.getOverlayId());
        Drawable drawable = null;
        // A drawable is loaded only for a new marker, or when the resource id differs from the one
        // last applied (nowDrawable). A null drawable keeps the current image.
        if (oldMarker == null) {
            drawable = context.getResources().getDrawable(fMarker.getDrawable());
        } else {
            if (fMarker.getDrawable() != oldMarker.getNowDrawable()) {
                drawable = context.getResources().getDrawable(fMarker.getDrawable());
            }
        }
        MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
        builder.position(new LatLng(fMarker.getPostion().getBD09Lat(), fMarker.getPostion().getBD09Lon()));
        // Circle and triangle types use different alignment values. The two rectangle types also
        // get a width of 200 dp to leave room for the title label. Other types keep the builder
        // defaults.
        if (fMarker.getType() == FOverlay.Type_Marker_Circle) {
            builder.align(4, 32);
        } else if (fMarker.getType() == FOverlay.Type_Marker_Triangle) {
            builder.align(4, 16);
        } else if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle) {
            builder.width(dip2px(200));
            builder.align(4, 32);
        } else if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
            builder.width(dip2px(200));
            builder.align(4, 16);
        }
        builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
        // Update path: the existing view is reused and moved with updateViewLayout instead of
        // being added again, and it is handed to the new FMarker.
        if (oldMarker != null && oldMarker.getMarkerView() != null) {
            if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle || fMarker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                RelativeLayout view = (RelativeLayout) oldMarker.getMarkerView();
                TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                view.setTag(fMarker.getOverlayId());
                textView.setText(fMarker.getTitle());
                mapView.updateViewLayout(view, builder.build());
                fMarker.setMarkerView(view);
            } else {
                ImageView markerView = (ImageView) oldMarker.getMarkerView();
                if (drawable != null) {
                    markerView.setImageDrawable(drawable);
                }
                mapView.updateViewLayout(markerView, builder.build());
                fMarker.setMarkerView(markerView);
            }
        } else {
            // The click resolves the FMarker by the view's tag at click time. It therefore reaches
            // whichever FMarker is currently stored under that id, not the one present when the
            // view was created.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMarker fMarker = (FMarker) hashMapOverlay.get(v.getTag());
                    if (fMarker != null && fMarker.onMarkerClickListener != null) {
                        fMarker.onMarkerClickListener.OnMarkerClick(fMarker);
                    }
                }
            };
            if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle || fMarker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_baidu_marker, null);
                TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                imageView.setOnClickListener(onClickListener);
                imageView.setTag(fMarker.getOverlayId());
                textView.setText(fMarker.getTitle());
                fMarker.setMarkerView(view);
                mapView.addView(view, builder.build());
            } else {
                ImageView imageView = new ImageView(context);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                fMarker.setMarkerView(imageView);
                imageView.setTag(fMarker.getOverlayId());
                imageView.setOnClickListener(onClickListener);
                mapView.addView(imageView, builder.build());
            }
        }
        // Records the applied resource id so the next call can skip reloading an unchanged
        // drawable.
        fMarker.setNowDrawable(fMarker.getDrawable());
        hashMapOverlay.put(fMarker.getOverlayId(), fMarker);
        // The comparison is by object identity. A bubble shown for this same FMarker object is
        // moved to the marker's new position and text.
        if (popMarker == fMarker) {
            showPop(popMarker);
        }
    }

    @Override
    public void removeMarker(FMarker fMarker) {
        // An unknown id does nothing. Otherwise the marker view is removed, or failing that the
        // stored object is removed as a view.
        FOverlay oldMarker = hashMapOverlay.get(fMarker.getOverlayId());
        if (oldMarker != null) {
            if (oldMarker.getMarkerView() != null) {
                mapView.removeView((View) oldMarker.getMarkerView());
            } else if (oldMarker.getObject() != null) {
                mapView.removeView((View) oldMarker.getObject());
            }
            hashMapOverlay.remove(fMarker.getOverlayId());
        }
    }

    @Override
    public void removeAll() {
        // Removes every child view of the map, which takes both marker views and the pop bubble.
        // SDK overlays such as lines are removed separately in the loop below.
        if (mapView != null) {
            mapView.removeAllViews();
        }
        for (FOverlay overlay : hashMapOverlay.values()) {
            if (overlay.getObject() instanceof Overlay) {
                ((Overlay) overlay.getObject()).remove();
            }
        }
        hashMapOverlay.clear();
        hashMapMarker.clear();
        // Resetting the pop state makes the next showPop inflate a new bubble instead of updating
        // a detached one.
        popView = null;
        popMarker = null;
    }

    @Override
    public boolean isSupoortSmoothMove() {
        return true;
    }

    /**
     * Used only by the two zoom conversions.
     */
    private int EARTH_RADIUS = 6378137;//赤道半径(单位m)

    private double PI = 3.1415926536;//圆周率


    @Override
    public void setPolygon(FPolygon polygon) {
        if (baiduMap != null) {
            FPolygon oldPolygon = (FPolygon) hashMapOverlay.get(polygon.getOverlayId());
            if (oldPolygon != null && oldPolygon.getObject() != null) {
                ((Overlay) oldPolygon.getObject()).remove();
            }
            List<LatLng> points = new ArrayList<LatLng>();
            for (int i = 0; i < polygon.getPoints().size(); i++) {
                points.add(new LatLng(polygon.getPoints().get(i).getBD09Lat(), polygon.getPoints().get(i).getBD09Lon()));
            }
            OverlayOptions ooPolyline;
            // A textured line is dotted, 15 wide and uses the shared arrow texture, ignoring the
            // polygon's color and width.
            if (polygon.isEnableTexture()) {
                if (mGreenTexture == null) {
                    mGreenTexture = BitmapDescriptorFactory.fromAsset("map_bd_road_green_arrow.png");
                }
                ooPolyline = new PolylineOptions().points(points).dottedLine(true).customTexture(mGreenTexture).width(15).zIndex(100);
            } else {
                ooPolyline = new PolylineOptions().points(points).color(polygon.getColor()).width(polygon.getWitdh()).zIndex(100);
            }
            Overlay overlay = (Overlay) baiduMap.addOverlay(ooPolyline);
            polygon.setObject(overlay);
        }
        // Runs even when the map has not loaded. In that case the entry is recorded without a
        // drawn overlay.
        hashMapOverlay.put(polygon.getOverlayId(), polygon);
    }

    @Override
    public void removePolygon(FPolygon polygon) {
        FOverlay oldPolygon = hashMapOverlay.get(polygon.getOverlayId());
        if (oldPolygon != null) {
            // The entry is removed from the map before its overlay is removed from the SDK.
            hashMapOverlay.remove(polygon.getOverlayId());
            if (oldPolygon.getObject() != null) {
                ((Overlay) oldPolygon.getObject()).remove();
            }
        }
    }

    public static Bitmap convertViewToBitmap(View view) {
        // Measuring with UNSPECIFIED lets the view take its natural size, and the layout at that
        // size gives the drawing cache its dimensions. The returned bitmap is the view's own
        // drawing cache.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    @Override
    public void showAll(List<FLatLon> flatLons) {
        // Fewer than two points are ignored. Otherwise the camera fits the bounds of all points
        // and the listener is notified straight away.
        if (baiduMap != null && flatLons.size() >= 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < flatLons.size(); i++) {
                builder.include(new LatLng(flatLons.get(i).getBD09Lat(), flatLons.get(i).getBD09Lon()));
            }
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
            onMapStatusChange(baiduMap.getMapStatus());
        }
    }

    @Override
    public void showPop(FMarker fMarker) {
        FOverlay oldMarker = hashMapOverlay.get(fMarker.getOverlayId());
        if (oldMarker != null && oldMarker.getMarkerView() != null) {
            MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
            builder.position(new LatLng(fMarker.getPostion().getBD09Lat(), fMarker.getPostion().getBD09Lon()));
            // The negative offset of 10 dp lifts the bubble above the marker's anchor point.
            builder.yOffset(-dip2px(10));
            builder.align(4, 16);
            builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
            if (popView == null) {
                popView = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_pop_view, null);
                PopViewText = (TextView) popView.findViewById(R.id.textcache);
                PopViewText.setText(fMarker.getPopText());
                popView.setTag(fMarker.getOverlayId());
                mapView.addView(popView, builder.build());
                popView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != popView) {
                            mapView.removeView(popView);
                        }
                        // Nulling popView makes the next showPop inflate a new bubble. popMarker
                        // keeps its value, so a later setMarker for the same FMarker object shows
                        // the bubble again.
                        mapView.removeView(v);
                        popView = null;
                        if (onPopClickListener != null) {
                            onPopClickListener.OnPopClick((FMarker) hashMapOverlay.get(v.getTag()));
                        }
                    }
                });
            } else {
                PopViewText.setText(fMarker.getPopText());
                popView.setTag(fMarker.getOverlayId());
                mapView.updateViewLayout(popView, builder.build());
            }
            popMarker = fMarker;
        }
    }

    @Override
    public void hiddenPop() {
        if (popView != null) {
            mapView.removeView(popView);
            popView = null;
            popMarker = null;
        }
    }

    public int dip2px(float dpValue) {
        // Adding 0.5 rounds to the nearest pixel. At density 2.0, 10.3 dp gives (int)(20.6 + 0.5)
        // = 21 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public int px2dip(float pxValue) {
        // This is the inverse of dip2px with the same rounding. At density 2.0, 21 px gives
        // (int)(10.5 + 0.5) = 11 dp.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    public void getGeocode(final FLatLon flatLn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 初始化搜索模块，注册事件监听
                GeoCoder geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(listener);
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                        .location(new LatLng(flatLn.getBD09Lat(), flatLn.getBD09Lon())));
            }
        }).start();
    }

    /**
     * Forward geocoding results are only checked for errors. Reverse results become a
     * comma-separated address string.
     */
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                return;
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(result.getAddress());
            if (result.getPoiList() != null && result.getPoiList().size() > 0) {
                // Appends at most the first two points of interest after the address, each as
                // name, direction and distance.
                for (int i = 0; i < 2; i++) {
                    if (i >= result.getPoiList().size()) {
                        break;
                    }
                    sb.append(",");
                    // Distances below 2000 are written in metres. Larger ones are divided by 1000
                    // and written as km. For example, 350 gives "350m".
                    if (result.getPoiList().get(i).getDistance() < 2000) {
                        sb.append(result.getPoiList().get(i).getName() + result.getPoiList().get(i).getDirection() + result.getPoiList().get(i).getDistance() + "m");
                    } else {
                        sb.append(result.getPoiList().get(i).getName() + result.getPoiList().get(i).getDirection() + result.getPoiList().get(i).getDistance() / 1000 + "km");
                    }
                }
            }
            // The result is built on the geocoder's callback thread and passed through
            // geocodeHandler, so onGeocodeListener runs on that Handler's thread.
            Message msg = new Message();
            msg.obj = sb.toString();
            geocodeHandler.sendMessage(msg);
        }
    };
    /**
     * The message object is always the String built above. The cast and the listener call share
     * one try block, so a failing listener only prints its stack trace.
     */
    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (onGeocodeListener != null) {
                    onGeocodeListener.OnGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
