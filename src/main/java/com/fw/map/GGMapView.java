/*
 * Puts a Google Maps map behind the IFMapView interface: the fragment swaps a MapFragment into its
 * layout, and once the map is ready it attaches its own listener methods and replays the stored
 * location flag and camera state. Callers hand in FMarker and FPolygon overlays keyed by overlay
 * id, and each is drawn as a Google Marker or Polyline. Every overlay is kept in hashMapOverlay by
 * id, and markers are also kept in hashMapMarker by Google Marker so click callbacks can find the
 * caller's FMarker again. Camera moves update the shared mapStatus and are reported to a status
 * listener, except during setMapStatus, which detaches the camera listener and reattaches it
 * through a timer and handler about 100 ms later. Location fixes drive an optional compass marker,
 * and reverse geocoding runs on a worker thread and returns its first address line through a
 * handler.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 基于谷歌地图的IFMapView实现
 */
public class GGMapView extends FMapFragment implements IFMapView, GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,GoogleMap.OnMapLoadedCallback {
	/**
	 * Null until onMapReady runs; most methods check it first, but setMapType, setZoom and the
	 * zoom level getters call it directly, so they must only be called after the map is ready.
	 */
	private GoogleMap googleMap;
	/**
	 * Every overlay drawn or stored, keyed by overlay id; its getObject holds the Google Marker or
	 * Polyline that draws it, or null if nothing was drawn.
	 */
	private ConcurrentMap<String, FOverlay> hashMapOverlay;//FOverlay的id为key
	/**
	 * Reverse lookup from a Google Marker to the FMarker it draws, used by the click and info
	 * window callbacks.
	 */
	private ConcurrentMap<Marker, FMarker> hashMapMarker;//谷歌的Marker为key
	private IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener;
	/**
	 * Last known camera state, either set by callers or filled in by camera callbacks; a value set
	 * before the map is ready is applied in onMapReady.
	 */
	private FMapStatus mapStatus=new FMapStatus();//地图状态
	private boolean enableMyLocation;//是否启动自身位置功能
	private boolean enableMyLocationCompass;//是否启动定位的箭头
	
	/**
	 * Marker whose info window is currently open, or null; setMarker reopens it when that marker
	 * is updated.
	 */
	private Marker popMarker;
	private OnPopClickListener onPopClickListener;
	private Context context=Application.getInstance();
	
	private OnFMyLocationListener onFMyLocationListener;
	/**
	 * Pending one-shot timer that restores the camera listener after setMapStatus; each new
	 * setMapStatus call cancels the previous one.
	 */
	private Timer onMapStatusSettingTimer;
	/**
	 * 设置地图状态的定时器的回调；
	 */
	private Handler onMapStatusSettingTimerHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			googleMap.setOnCameraChangeListener(GGMapView.this);
		}
	};
	
	private Marker markerCompass;
	private SensorManager mSensorManager;
	private int mCurrentDirection = 0;
	private Double lastX = 0.0;
	/**
	 * Keeps the orientation sensor's first value, the azimuth in degrees, as an int heading, e.g.
	 * a reading of 92.0 after 90.4 sets mCurrentDirection to 92.
	 */
	private SensorEventListener mSensorEventListener=new SensorEventListener(){

		@Override
		public void onSensorChanged(SensorEvent event) {
			double x = event.values[SensorManager.DATA_X];
			// Compares with the previous sample rather than the stored heading, so a drift of
			// under one degree per sample never changes mCurrentDirection.
			if (Math.abs(x - lastX) > 1.0) {
				mCurrentDirection = (int) x;
			}
			lastX = x;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}			
	};
	private IFMapView.OnFMapLoadedListener onFMapLoadedListener;
	/**
	 * Receives the address string posted by getGeocode's worker thread and passes it to the
	 * geocode listener on this handler's thread; exceptions from the listener are printed and
	 * swallowed.
	 */
	private Handler geocodeHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(onGeocodeListener!=null){
					onGeocodeListener.OnGeocode((String)msg.obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};

	private IFMapView.OnGeocodeListener onGeocodeListener;

	
	/**
	 * Uses the application context, so map initialization and the sensor service lookup can run
	 * before the fragment is attached to an activity.
	 */
	public GGMapView(){
		super();
		MapsInitializer.initialize(context);
		hashMapOverlay=new ConcurrentHashMap<String, FOverlay>();
		hashMapMarker=new ConcurrentHashMap<Marker,FMarker>();
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	
	public static GGMapView newInstance() {
		GGMapView ggMapView = new GGMapView();
		return ggMapView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflates only a container; the map itself is placed into R.id.ggMapView in
		// onActivityCreated.
		return inflater.inflate(R.layout.fmapview_google, container, false);
	}
    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){ 
		super.onActivityCreated(savedInstanceState);
		// A new MapFragment is created each time the activity is created, replacing whatever the
		// container held.
		MapFragment mapFragment=new MapFragment();
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
        transaction.replace(R.id.ggMapView, mapFragment); 
        transaction.commit(); 
        // getMapAsync delivers the map later, so all listener wiring and the replay of stored
        // state happen inside this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback(){

			@Override
			public void onMapReady(GoogleMap map) {
				googleMap=map;
        		googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        		googleMap.setOnMyLocationChangeListener(GGMapView.this);
        		googleMap.setOnCameraChangeListener(GGMapView.this);
        		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        		googleMap.getUiSettings().setZoomControlsEnabled(false);
        		googleMap.setOnMarkerClickListener(GGMapView.this);
        		googleMap.setOnInfoWindowClickListener(GGMapView.this);
        		googleMap.setOnMapLoadedCallback(GGMapView.this);
        		
        		// Applies settings made while googleMap was still null, which until now were only
        		// stored in fields.
        		setMyLocationEnabled(enableMyLocation);
        		if(mapStatus!=null){
        			setMapStatus(mapStatus);
        		}

			}           		
       });
	}
	
	@Override
	public void setMyLocationEnabled(boolean enable) {
		enableMyLocation=enable;
		if(googleMap!=null){
	        // On Android 6.0 and later, enabling the location layer without both location
	        // permissions would throw, so the call returns early, leaving enableMyLocation
	        // recorded for onResume to apply.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            // 检查是否有ACCESS_FINE_LOCATION权限
	            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
	                != PackageManager.PERMISSION_GRANTED
	                    || context.checkSelfPermission(
	                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
	                != PackageManager.PERMISSION_GRANTED) {
	                return;
	            }
	        }

			googleMap.setMyLocationEnabled(enableMyLocation);
		}
	}

	@Override
	public void setMyLocationCompassEnable(boolean enable){
		enableMyLocationCompass=enable;
		// Feeds TYPE_ORIENTATION readings at game rate to mSensorEventListener; turning the
		// compass off also removes its marker, so onMyLocationChange builds a fresh one when it is
		// turned on again.
		if(enableMyLocationCompass){
	        mSensorManager.registerListener(mSensorEventListener,
	                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
	                SensorManager.SENSOR_DELAY_GAME);
		}else{
			if(markerCompass!=null){
				markerCompass.remove();
				markerCompass=null;
			}
	        mSensorManager.unregisterListener(mSensorEventListener);//用于停止检测
		}
	}
	
	@Override
	public void setOnFMapStatusChangedListener(
			OnFMapStatusChangedListener onFMapStatusChangedListener) {
		this.onFMapStatusChangedListener = onFMapStatusChangedListener;
	}
	
	@Override
	public void setOnFMapLoadedListener(IFMapView.OnFMapLoadedListener onFMapLoadedListener) {
		this.onFMapLoadedListener = onFMapLoadedListener;
	}
	
	@Override
	public void setOnFMyLocationListener(OnFMyLocationListener onFMyLocationListener) {
		this.onFMyLocationListener = onFMyLocationListener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener onPopClickListener) {
		this.onPopClickListener = onPopClickListener;
	}
	
	@Override
	public void setOnGeocodeListener(OnGeocodeListener onGeocodeListener) {
		this.onGeocodeListener = onGeocodeListener;
	}
	

	@Override
	public void setMapStatus(FMapStatus mapStatus) {
		if(Application.isLog){
			Log.i("MapView", "GGMapView.setMapStatus:"+mapStatus.toString());
		}
		this.mapStatus = mapStatus;
		if(googleMap!=null){
			// Detaching the camera listener keeps the moves below from being reported back through
			// onCameraChange as if the user had moved the map.
			googleMap.setOnCameraChangeListener(null);
			//+++设置地图中心
			if(mapStatus.getNortheast()!=null&&mapStatus.getSouthwest()!=null){
				LatLngBounds.Builder builder=new LatLngBounds.Builder();
				builder.include(new LatLng(mapStatus.getNortheast().getGCJ02Lat(), mapStatus.getNortheast().getGCJ02Lon()));
				builder.include(new LatLng(mapStatus.getSouthwest().getGCJ02Lat(), mapStatus.getSouthwest().getGCJ02Lon()));
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
			}else if(mapStatus.getCenter()!=null&&mapStatus.getZoom()>0){
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapStatus.getCenter().getGCJ02Lat(), mapStatus.getCenter().getGCJ02Lon()),mapStatus.getZoom()));
			}else{
				if(mapStatus.getCenter()!=null){
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mapStatus.getCenter().getGCJ02Lat(), mapStatus.getCenter().getGCJ02Lon())));
				}
				if(mapStatus.getZoom()>0){
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, mapStatus.getZoom()));
				}
			}
			
	        // Cancelling the earlier pending timer means rapid calls reattach the listener once,
	        // 100 ms after the last call.
	        if(onMapStatusSettingTimer!=null){
	        	onMapStatusSettingTimer.cancel();
	        }
	        // The local copy lets the task cancel its own timer even after a later call has
	        // replaced the field.
	        final Timer timer=onMapStatusSettingTimer=new Timer();
	        onMapStatusSettingTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					onMapStatusSettingTimerHandler.sendEmptyMessage(0);
					timer.cancel();
				}         	
            }, 100);
		}
	}

	@Override
	public void setMapType(int mapType,int tabState) {
		// A tabState of 2 shows satellite imagery with roads and labels; any other value shows the
		// normal map.
		if(tabState==2){
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);	
		}else{
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	
	@Override
	public void setZoom(float zoom) {
		// Clamps into the map's zoom range, e.g. 25 with a maximum of 21 becomes 21, then skips
		// the move when the zoom would not change.
		if(zoom>googleMap.getMaxZoomLevel()){
			zoom=googleMap.getMaxZoomLevel();
		}else if(zoom<googleMap.getMinZoomLevel()){
			zoom=googleMap.getMinZoomLevel();
		}
		if(zoom!=googleMap.getCameraPosition().zoom){
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, zoom));
			// Updates mapStatus at once rather than waiting for the camera callback.
			mapStatus.setZoom(zoom);
		}		
	}
	
	@Override
	public FMapStatus getMapStatus() {
		if(googleMap!=null){
			// Rebuilds the status from the live camera when any part is missing or both corner
			// latitudes are exactly 0, which is treated as unset; otherwise the stored status is
			// returned as is.
			if(mapStatus==null||mapStatus.getCenter()==null||mapStatus.getNortheast()==null||mapStatus.getSouthwest()==null||(mapStatus.getNortheast().getWGS84Lat()==0 && mapStatus.getSouthwest().getWGS84Lat()==0)){
				// Coordinates read back from Google Maps are wrapped with type code 2, the same as
				// in onCameraChange and onMyLocationChange.
				FLatLon northeast = new FLatLon(2,googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
				FLatLon southwest = new FLatLon(2,googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
				FLatLon center = new FLatLon(2,googleMap.getCameraPosition().target.latitude,googleMap.getCameraPosition().target.longitude);
				
				// Writes into the existing mapStatus object, so callers holding the returned
				// instance share the one that onCameraChange updates.
				mapStatus.setZoom(googleMap.getCameraPosition().zoom);
				
				mapStatus.setCenter(center);
				mapStatus.setNortheast(northeast);
				mapStatus.setSouthwest(southwest);
			}		
		}
		
		// Before the map is ready this returns the stored status unchanged.
		return mapStatus;
	}

	@Override
	public float getMaxZoomLevel() {
		return googleMap.getMaxZoomLevel();
	}

	@Override
	public float getMinZoomLevel() {
		return googleMap.getMinZoomLevel();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The location layer and orientation sensor are switched off while paused; the saved flags
		// stay as they are, so onResume can restore both.
		if(googleMap!=null){
			googleMap.setMyLocationEnabled(false);
		}
		if(enableMyLocationCompass){
	        mSensorManager.unregisterListener(mSensorEventListener);//用于停止检测
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(googleMap!=null){
	        // 检查是否有定位权限
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
	                || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
	                == PackageManager.PERMISSION_GRANTED
	                && context.checkSelfPermission(
	                android.Manifest.permission.ACCESS_COARSE_LOCATION)
	                == PackageManager.PERMISSION_GRANTED) {
	            googleMap.setMyLocationEnabled(enableMyLocation);
	        }
		}
		if(enableMyLocationCompass){
			mSensorManager.registerListener(mSensorEventListener,
	                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
	                SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Drops missing fixes and fixes within 1e-8 degrees of (0, 0) on both axes, e.g.
		// (0.000000005, -0.000000003) is ignored while (0.0001, 0) passes.
		if(location==null || ((location.getLongitude()==0 && location.getLatitude()==0)) || (location.getLongitude()<0.00000001 && location.getLatitude()<0.00000001 && location.getLongitude()>-0.00000001 && location.getLatitude()>-0.00000001)){
			return;
		}

		// The compass marker is centred on the fix and rotated by the negated camera bearing, e.g.
		// a bearing of 30 gives -30; onCameraChange keeps that rotation current as the camera
		// turns.
		if(enableMyLocationCompass){
			if(markerCompass==null){
				MarkerOptions makerOptions=new MarkerOptions();
    			makerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
				makerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_compass));
				makerOptions.anchor(0.5f, 0.5f);
				makerOptions.rotation(-googleMap.getCameraPosition().bearing);
    			markerCompass=googleMap.addMarker(makerOptions);		
			}else{
				markerCompass.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
				markerCompass.setRotation(-googleMap.getCameraPosition().bearing);
			}
		}

		if(onFMyLocationListener!=null){
			// The listener gets every accepted fix, whether or not the compass is on.
			FLatLon fLatLon = new FLatLon(2,location.getLatitude(), location.getLongitude());
			onFMyLocationListener.onReceiveLocation(fLatLon);
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if(markerCompass!=null){
			markerCompass.setRotation(-position.bearing);	
		}
		// Recomputes the visible corners and center from the projection on every camera change,
		// overwrites mapStatus in place, then hands that same object to the listener.
		FLatLon northeast = new FLatLon(2,googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		FLatLon southwest = new FLatLon(2,googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		FLatLon center = new FLatLon(2,position.target.latitude,position.target.longitude);
		
		mapStatus.setZoom(position.zoom);
		mapStatus.setCenter(center);
		mapStatus.setNortheast(northeast);
		mapStatus.setSouthwest(southwest);
		
		if(Application.isLog){
			Log.i("MapView", "GGMapView.OnFMapStatusChanged:"+mapStatus.toString());
		}
		
		if(onFMapStatusChangedListener!=null){
			onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
		}
	}

	@Override
	public void setMarker(FMarker fMarker) {
		if(googleMap!=null){
			// Casts whatever is stored under the id to FMarker; an entry that already has a Google
			// marker is updated in place, and any other case builds a new marker.
			FMarker aMarker=(FMarker) hashMapOverlay.get(fMarker.getOverlayId());
			if(aMarker==null || aMarker.getObject()==null){
				
				MarkerOptions makerOptions=new MarkerOptions();
    			makerOptions.position(new LatLng(fMarker.getPostion().getGCJ02Lat(),fMarker.getPostion().getGCJ02Lon()));	
    			// Circle icons are anchored at their centre and triangle icons at their bottom
    			// middle, the tip; both open info windows from the top middle.
    			if(fMarker.getType()==FOverlay.Type_Marker_Circle){
    				makerOptions.icon(BitmapDescriptorFactory.fromResource(fMarker.getDrawable()))
    				.anchor(0.5f, 0.5f)
    				.infoWindowAnchor(0.5f, 0);
    			}else if(fMarker.getType()==FOverlay.Type_Marker_Triangle){
    				makerOptions.icon(BitmapDescriptorFactory.fromResource(fMarker.getDrawable()))
    				.anchor(0.5f, 1.0f)
    				.infoWindowAnchor(0.5f, 0);
    			}else if(fMarker.getType()==FOverlay.Type_Marker_Rectangle_Circle){
    				// Rectangle types render a layout holding the icon and title into a bitmap;
    				// the x anchor is half the icon width over the bitmap width, e.g. a 40 px icon
    				// in a 200 px bitmap gives 0.1, so the point sits under the icon instead of
    				// the whole label.
    				View markerView=(View)LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
    				TextView textViewMapItem=(TextView)markerView.findViewById(R.id.textView_map_item);
    				ImageView imageViewMapItem=(ImageView)markerView.findViewById(R.id.imageView_map_item);
    				Drawable drawable=context.getResources().getDrawable(fMarker.getDrawable());
    				imageViewMapItem.setImageDrawable(drawable);
    				textViewMapItem.setText(fMarker.getTitle());
    				// The inflated view is kept on the FMarker so a later update can redraw just
    				// the icon.
    				fMarker.setMarkerView(markerView);
    				Bitmap bitmap=convertViewToBitmap(markerView);
    				makerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    				.anchor((float)(drawable.getIntrinsicWidth()/2.0/bitmap.getWidth()), 0.5f)
					.infoWindowAnchor((float)(drawable.getIntrinsicWidth()/2.0/bitmap.getWidth()), 0);     				
    			}else if(fMarker.getType()==FOverlay.Type_Marker_Rectangle_Triangle){
    				View markerView=(View)LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
    				TextView textViewMapItem=(TextView)markerView.findViewById(R.id.textView_map_item);
    				ImageView imageViewMapItem=(ImageView)markerView.findViewById(R.id.imageView_map_item);
    				Drawable drawable=context.getResources().getDrawable(fMarker.getDrawable());
    				imageViewMapItem.setImageDrawable(drawable);
    				textViewMapItem.setText(fMarker.getTitle());
    				fMarker.setMarkerView(markerView);
    				Bitmap bitmap=convertViewToBitmap(markerView);
    				makerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    				.anchor((float)(drawable.getIntrinsicWidth()/2.0/bitmap.getWidth()), 1.0f)
    				.infoWindowAnchor((float)(drawable.getIntrinsicWidth()/2.0/bitmap.getWidth()), 0);     		
    			}
    			// The pop text becomes the marker title, which CustomInfoWindowAdapter needs
    			// before it will render a window.
    			if(fMarker.getPopText()!=null && fMarker.getPopText().length()>0){
    				makerOptions.title(fMarker.getPopText());
    			}
    			
    			Marker marker = googleMap.addMarker(makerOptions);
    			// Registers the marker for click lookup and stores it on the FMarker, so later
    			// calls with the same id take the update path.
    			hashMapMarker.put(marker, fMarker);
    			fMarker.setObject(marker);
			}else{
				// Update path: the existing Google marker is reused, and the icon is rebuilt only
				// when the drawable differs from the one recorded by getNowDrawable.
				Marker marker=(Marker)aMarker.getObject();
				if(fMarker.getType()==FOverlay.Type_Marker_Circle||fMarker.getType()==FOverlay.Type_Marker_Triangle){
					if(fMarker.getDrawable()!=aMarker.getNowDrawable()){
						marker.setIcon(BitmapDescriptorFactory.fromResource(fMarker.getDrawable()));
					}
				}else if(fMarker.getType()==FOverlay.Type_Marker_Rectangle_Circle || fMarker.getType()==FOverlay.Type_Marker_Rectangle_Triangle){
					if(fMarker.getDrawable()!=aMarker.getNowDrawable()){
	      				View markerView=(View)aMarker.getMarkerView();
	    				ImageView imageViewMapItem=(ImageView)markerView.findViewById(R.id.imageView_map_item);
	    				imageViewMapItem.setImageResource(fMarker.getDrawable());
	    				marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(markerView)));
	      			}
	    			// The incoming FMarker takes over the stored view because it replaces the old
	    			// entry in hashMapOverlay.
	    			fMarker.setMarkerView(aMarker.getMarkerView());
	    			
				}
				if(fMarker.getPopText()!=null && fMarker.getPopText().length()>0){
					marker.setTitle(fMarker.getPopText());
				}
				marker.setPosition(new LatLng(fMarker.getPostion().getGCJ02Lat(),fMarker.getPostion().getGCJ02Lon()));
				fMarker.setObject(marker);
				// The same Google marker key now maps to the incoming FMarker, replacing the old
				// one.
				hashMapMarker.put(marker, fMarker);
			}
			fMarker.setNowDrawable(fMarker.getDrawable());
			hashMapOverlay.put(fMarker.getOverlayId(), fMarker);
			// If this marker's info window is open, showPop reopens it so the new title appears.
			if(popMarker==fMarker.getObject()){
				showPop(fMarker);
			}
		}
	}

	@Override
	public void removeMarker(FMarker markerOptions) {
		FOverlay mkOld=hashMapOverlay.get(markerOptions.getOverlayId());
		// Only entries drawn as a Google Marker are removed; any other entry under the id is left
		// in place.
		if(mkOld!=null && mkOld.getObject()!=null && mkOld.getObject().getClass()==Marker.class){
			Marker marker=(Marker)mkOld.getObject();
			marker.remove();
			hashMapMarker.remove(marker);
			hashMapOverlay.remove(markerOptions.getOverlayId());
		}
	}

	@Override
	public void setPolygon(FPolygon polygon) {
		if(googleMap!=null){
			// Draws the points as an open polyline; any line stored under the same id is removed
			// first and a new one is drawn on every call.
			FPolygon oldPolygoon=(FPolygon) hashMapOverlay.get(polygon.getOverlayId());
			if(oldPolygoon!=null&&oldPolygoon.getObject()!=null){
				Polyline oldPolyline=(Polyline)oldPolygoon.getObject();
				oldPolyline.remove();
			}
			PolylineOptions polylineOptions=new PolylineOptions();
			for(int i=0;i<polygon.getPoints().size();i++){
				polylineOptions.add(new LatLng(((FLatLon)polygon.getPoints().get(i)).getGCJ02Lat(),((FLatLon)polygon.getPoints().get(i)).getGCJ02Lon()));
			}
			polylineOptions.color(polygon.getColor());
			polylineOptions.width(polygon.getWitdh());
			Polyline polyline=googleMap.addPolyline(polylineOptions);
			polygon.setObject(polyline);
		}
		// Stored even before the map is ready, without a drawn object, so removePolygon can still
		// find it.
		hashMapOverlay.put(polygon.getOverlayId(), polygon);
	}

	@Override
	public void removePolygon(FPolygon polygon) {
		FOverlay polygonOld = hashMapOverlay.get(polygon.getOverlayId());
		if(polygonOld!=null){
			hashMapOverlay.remove(polygon.getOverlayId());
			if(polygonOld.getObject()!=null){
				((Polyline)polygonOld.getObject()).remove();
			}
		}		
	}
	
	@Override
	public void removeAll() {
		if(googleMap!=null){
			// Clears everything drawn on the map; the two tables are cleared even when the map is
			// not ready.
			googleMap.clear();
		}	
		hashMapOverlay.clear();
		hashMapMarker.clear();
	}
	
	/**
	 * Lays the view out at its natural unconstrained size and returns its drawing cache, e.g. a
	 * layout measuring 200 by 60 px yields a 200 by 60 bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view){
	    view.measure(View.MeasureSpec.makeMeasureSpec(0,
	            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
	            View.MeasureSpec.UNSPECIFIED));
	    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	    view.buildDrawingCache();
	    Bitmap bitmap = view.getDrawingCache();
	    return bitmap;
	}

	@Override
	public void showAll(List<FLatLon> listFLatLon) {
		// Needs at least two points, so one point is ignored; the 100 px padding keeps edge points
		// away from the view border.
		if(googleMap!=null&&listFLatLon.size()>=2){
			LatLngBounds.Builder builder=new LatLngBounds.Builder();
			for(int i=0;i<listFLatLon.size();i++){
				builder.include(new LatLng(listFLatLon.get(i).getGCJ02Lat(), listFLatLon.get(i).getGCJ02Lon()));
			}
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
		}		
	}

	/**
	 * Supplies the whole info window frame from a single inflated view shared by every marker, so
	 * only its text changes between markers.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	    private final View mWindow;

	    CustomInfoWindowAdapter() {
	        mWindow = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_pop_view, null);    //填充popview
	    }
		@Override
		public View getInfoWindow(Marker marker) {
			// Markers without a title get null, leaving the window to the map's default handling.
			if(marker.getTitle()!=null&&marker.getTitle().length()>0){
				render(marker,mWindow);
				return mWindow;
			}else{
				return null;
			}
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	      
		private void render(Marker marker, View view) {  
			TextView textView=(TextView) view.findViewById(R.id.textcache);
			textView.setText(marker.getTitle());   
		}  

	}
	@Override
	public void showPop(FMarker marker) {
		// Looks up the stored entry by id, closes any other open window first and records this
		// marker in popMarker so setMarker can refresh it.
		FOverlay overlay=hashMapOverlay.get(marker.getOverlayId());
		if(overlay!=null&&overlay.getObject()!=null&&overlay.getObject().getClass()==Marker.class){
			Marker markerTemp=(Marker)overlay.getObject();
			if(popMarker!=null&&popMarker!=markerTemp){
				popMarker.hideInfoWindow();
			}
			popMarker=markerTemp;
			popMarker.showInfoWindow();
		}
		
	}


	@Override
	public void hiddenPop() {
		if(popMarker!=null){
			popMarker.hideInfoWindow();
		}
		popMarker=null;
	}


	@Override
	public void onMapLoaded() {
		if(onFMapLoadedListener!=null){
			onFMapLoadedListener.OnFMapLoaded();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		FMarker fMarker = hashMapMarker.get(marker);
		if(fMarker!=null){
			if(fMarker.onMarkerClickListener!=null){
				fMarker.onMarkerClickListener.OnMarkerClick(fMarker);
			}
		}
		// Returning false lets the map also run its default behaviour of moving the camera to the
		// marker and opening its info window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
    	// Closes the clicked window and clears popMarker before notifying; the listener gets null
    	// for a marker that is not in hashMapMarker.
    	marker.hideInfoWindow();
    	if(popMarker!=null){
    		popMarker.hideInfoWindow();
    	}
    	popMarker=null;
		if(onPopClickListener!=null){
			onPopClickListener.OnPopClick(hashMapMarker.get(marker));
		}
	}
	@Override
	public void getGeocode(final FLatLon fLatLon) {
		// Geocoder lookups block on network I/O, so each request gets a new thread; up to five
		// results are requested but only the first address line is sent, and nothing is sent on no
		// result or an IOException.
		new Thread(new Runnable(){

			@Override
			public void run() {
				Geocoder geocoder=new Geocoder(context);
				try {
					List<Address> list = geocoder.getFromLocation(fLatLon.getGCJ02Lat(), fLatLon.getGCJ02Lon(), 5);
					if(list!=null&&list.size()>0){
						Message msg = new Message();
						msg.obj=list.get(0).getAddressLine(0);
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
