/*
 * Wraps three interchangeable map fragments behind one IFMapView, so callers can switch the map
 * type at runtime without losing state. setMapType and initNewMap create the matching child
 * fragment, attach it with a fragment transaction, and wire its callbacks back to the listeners
 * stored here. The child's load callback reapplies the saved view status, type, tile, location
 * flags, overlays and open pop. Markers and polygons are kept in a registry that outlives each
 * child, and mapStatus follows the child's reports so a replacement map opens where the old one
 * was. onResume and onPause register and unregister a broadcast receiver that tracks
 * location-provider changes.
 */
package com.fw.map;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.Application;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FMapView extends FMapFragment implements IFMapView {

	// 默认地图
	private int mapType;
	private int tileType;
	
	/**
	 * Static cache of the stored map type shared by the static helpers; 0 means not yet read, so
	 * those helpers reload it from preferences while it stays 0.
	 */
	private static int YWMapType;		// 业务定义的地图
	private String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
	
	private IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener;
	private IFMapView.OnFMapLoadedListener onFMapLoadedListener;
	private IFMapView.OnFMyLocationListener onFMyLocationListener;
	private IFMapView.OnPopClickListener onPopClickListener;
	private IFMapView.OnGeocodeListener onGeocodeListener;
	
	private boolean enableMyLocation;
	private boolean enableMyLocationCompass;
	
	private FMarker showPop;
	private IFMapView mapView;
	private BDMapView bdMapView;
	private GGMapView ggMapView;
	private GDMapView gdMapView;
	private Receiver gpsReceiver;
	/**
	 * Every marker and polygon added through this view, keyed by overlay id; it survives map
	 * switches so restoreOverlay can redraw them on the new child.
	 */
	private ConcurrentMap<String, FOverlay> hashMapOverlay;
	private SharedPreferences sp;
	private FMapStatus mapStatus;
	/**
	 * Lets the outer load listener fire once per FMapView, not again after each map switch.
	 */
	private boolean firstLoad = true;
	private Context context = Application.getInstance();
	
	public static FMapView newInstance() {
		FMapView fMapView = new FMapView();
		return fMapView;
	}
	
	/**
	 * Writes the same preference keys the constructor reads, so an FMapView created afterwards
	 * starts with this type and tile.
	 */
	public static void setYWMapType(int type, int tileType) {
		final SharedPreferences sharedPreferences = Application.getInstance()
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("FMapView.MapType", type).commit();
		sharedPreferences.edit().putInt("FMapView.TileType", tileType).commit();
		YWMapType = type;
	}
	/**
	 * Type 1 gives "BaiDu", types 2, 3 and 4 give "Google", type 5 gives "TDT", and anything else,
	 * including an unset preference, gives an empty string.
	 */
	public static String getYWCoorType() {
		if(YWMapType == 0) {
			YWMapType = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE)
							.getInt("FMapView.MapType", 0);
		}
		if(YWMapType == 3) {
			return "Google";
		}else if(YWMapType == 1) {
			return "BaiDu";
		}else if(YWMapType == 2) {
			return "Google";
		}else if(YWMapType == 4) {
			return "Google";
		}else if(YWMapType == 5) {
			return "TDT";
		}else {
			return "";
		}
	}
	/**
	 * Returns null for any type outside 1–5, so callers must check the result; the first FLatLon
	 * argument is 3 for type 1, 2 for types 2–4 and 1 for type 5.
	 */
	public static FLatLon getYWLatLon(double lat, double lon) {
		if(YWMapType == 0) {
			YWMapType = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE)
							.getInt("FMapView.MapType", 0);
		}
		FLatLon latLon = null;
		switch (YWMapType) {
		case 1:
			latLon = new FLatLon(3, lat, lon);
			break;
		case 2:
			latLon = new FLatLon(2, lat, lon);
			break;
		case 3:
			latLon = new FLatLon(2, lat, lon);
			break;
		case 4:
			latLon = new FLatLon(2, lat, lon);
			break;
		case 5:
			latLon = new FLatLon(1, lat, lon);
			break;
		default:
			break;
		}
		return latLon;
	}
	
	/**
	 * Only prepares state here; no child map exists until onActivityCreated calls setMapType.
	 */
	public FMapView() {
		hashMapOverlay = new ConcurrentHashMap<String, FOverlay>();
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		this.mapStatus = new FMapStatus(); 
		mapStatus.setZoom(2.8f);
		mapStatus.setCenter(new FLatLon(1, 27.4545, 104.011));
		mapType = sp.getInt("FMapView.MapType", 1);
		tileType = sp.getInt("FMapView.TileType", 1);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmapview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mapStatus is passed as its own argument, so the center and zoom set in the constructor
		// stay in place; with no child yet, the call only stores them.
		setMapStatus(mapStatus);
		// mapView is still null here, so this always goes through initNewMap with the stored type.
		setMapType(mapType,tileType);
	}
	
	@Override
	public void setOnFMapStatusChangedListener(OnFMapStatusChangedListener listener) {
		this.onFMapStatusChangedListener = listener;
	}
	
	@Override
	public void setOnFMapLoadedListener(OnFMapLoadedListener listener) {
		this.onFMapLoadedListener = listener;
	}
	
	@Override
	public void setOnFMyLocationListener(OnFMyLocationListener listener) {
		this.onFMyLocationListener = listener;
	}
	
	@Override
	public void setOnPopClickListener(OnPopClickListener listener) {
		this.onPopClickListener = listener;
	}
	
	@Override
	public void setOnGeocodeListener(OnGeocodeListener listener) {
		this.onGeocodeListener = listener;
	}

	/**
	 * @description 出现选择地图map
	 */
	public void showMapChangePop() {
		String[] str = new String[]{"百度平面", "百度卫星", "谷歌平面", "谷歌卫星", "高德平面", "高德卫星", "谷歌中国平面", "谷歌中国卫星"};
		new AlertDialog.Builder(getActivity())
				.setTitle("地图选择")
				.setSingleChoiceItems(
						str,
						sp.getInt("FMapView.MapType.Position", 0),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen row is saved separately so the dialog reopens with it
								// checked; rows 0–7 map in pairs to types 1–4, even rows to tile 1
								// and odd rows to tile 2.
								sp.edit().putInt("FMapView.MapType.Position", which).commit();
								FMapStatus status = new FMapStatus();
								switch (which) {
								case 0:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									// The type and tile are saved before setMapType runs, so the
									// choice also applies to the next FMapView created.
									sp.edit().putInt("FMapView.MapType", 1).commit();
									sp.edit().putInt("FMapView.TileType", 1).commit();
									setMapType(1, 1);
									break;
								case 1:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 1).commit();
									sp.edit().putInt("FMapView.TileType", 2).commit();
									setMapType(1, 2);
									break;
								case 2:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 2).commit();
									sp.edit().putInt("FMapView.TileType", 1).commit();
									setMapType(2, 1);
									break;
								case 3:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 2).commit();
									sp.edit().putInt("FMapView.TileType", 2).commit();
									setMapType(2, 2);
									break;
								case 4:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 3).commit();
									sp.edit().putInt("FMapView.TileType", 1).commit();
									setMapType(3, 1);
									break;
								case 5:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 3).commit();
									sp.edit().putInt("FMapView.TileType", 2).commit();
									setMapType(3, 2);
									break;
								case 6:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 4).commit();
									sp.edit().putInt("FMapView.TileType", 1).commit();
									setMapType(4, 1);
									break;
								case 7:
									status.setNortheast(mapStatus.getNortheast());
									status.setSouthwest(mapStatus.getSouthwest());
									sp.edit().putInt("FMapView.MapType", 4).commit();
									sp.edit().putInt("FMapView.TileType", 2).commit();
									setMapType(4, 2);
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
				}).setPositiveButton("取消", null)
				.create().show();
	}

	/**
	 * 传入范围显示
	 * @param status 地图当前范围和中心点
	 */
	@Override
	public void setMapStatus(FMapStatus status) {
		// Fills gaps in the caller's object from the stored status, which mutates the argument,
		// and copies any values it does give into mapStatus.
		if(status.getCenter() == null) {		// 没给中心点
			status.setCenter(mapStatus.getCenter());
		}else{		// 给了中心点
			this.mapStatus.setCenter(status.getCenter());
		}
		// A zoom of 0 or less counts as not given; a real zoom replaces the stored one and clears
		// the stored corners.
		if(status.getZoom() <= 0) {				// 没给地图层级
			status.setZoom(mapStatus.getZoom());
		}else{									// 给了地图层级
			this.mapStatus.setZoom(status.getZoom());
			this.mapStatus.setNortheast(null);
			this.mapStatus.setSouthwest(null);
		}
		if(Application.isLog) {
			Log.i("MapView", "FMapView.setMapStatus:" + status.toString());
		}
		// With no child yet, the values stay in mapStatus and are applied when initNewMap builds a
		// map and again on its load callback.
		if(mapView != null) {
			mapView.setMapStatus(status);
		}
	}
	
	/**添加地图
	 * @param mapType 地图类型
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setMapType(int mapType, int tileType) {
		// getFragmentManager needs this fragment to be attached, which is why the first call waits
		// for onActivityCreated.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if(mapView != null) {		// 原来有地图
			// Switching type replaces the child fragment; each overlay's object is cleared so the
			// new map's load callback redraws them from the registry.
			if(this.mapType != mapType) {		// 原来的类型和现在不同，需要重新加载地图
				transaction.remove((Fragment)mapView);
				mapView.removeAll();
				Iterator<Entry<String, FOverlay>> iterator = hashMapOverlay.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<String, FOverlay> entry = iterator.next();
					entry.getValue().setObject(null);
				}
				initNewMap(mapType, transaction);
			}else{		// 原来的类型和现在相同，刷新图层
				// Same type: the existing child just changes its tile.
				mapView.setMapType(mapType, tileType);
			}
		}else{		// 原来没有地图，新加一个图层
			initNewMap(mapType, transaction);
		}
		transaction.commit();
		// The fields are updated after the commit, so the load callbacks of a new child read the
		// new tile from tileType.
		this.mapType = mapType;
		this.tileType = tileType;
	}
	public int getMapType() {
		return mapType;
	}
	public int getTileType() {
		return tileType;
	}
	
	/**
	 * @param mapType 地图类型
	 * @param transaction
	 */
	private void initNewMap(int mapType, FragmentTransaction transaction) {
		// Types 3, 4 and 5 all use the same child class; any other type adds no fragment and
		// leaves mapView as it was.
		switch (mapType) {
		case 1:{
			bdMapView = BDMapView.newInstance();
			bdMapView.removeAll();
			bdMapView.setOnFMapStatusChangedListener(new OnFMapStatusChangedListener() {
				@Override
				public void OnFMapStatusChanged(FMapStatus _status) {
					// Tracking every reported status means a later map switch reopens at the last
					// viewed position.
					mapStatus = _status;
					if(onFMapStatusChangedListener != null) {		// 地图变化
						onFMapStatusChangedListener.OnFMapStatusChanged(_status);
					}
				}
			});
			bdMapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {	// 地图加载完成
				@Override
				public void OnFMapLoaded() {
					// Runs whenever this child finishes loading, including after a switch, so
					// every piece of state is pushed again in a fixed order: status, type and
					// tile, location, overlays, pop.
					if(mapStatus != null) {
						bdMapView.setMapStatus(mapStatus);
					}
					// mapType here is initNewMap's parameter captured by the anonymous class,
					// while tileType is the field read when the load happens.
					bdMapView.setMapType(mapType, tileType);
					// Location is turned on only if a provider is enabled; the Receiver turns it
					// on later if one comes back.
					if(checkGPS(false)) {	// gps是否开启
						bdMapView.setMyLocationEnabled(enableMyLocation);
						bdMapView.setMyLocationCompassEnable(enableMyLocationCompass);
					}
					restoreOverlay();
					// Only the first load reaches the outer listener; loads after map switches
					// stay internal.
					if(firstLoad) {
						firstLoad = false;
						if(onFMapLoadedListener != null) {
							onFMapLoadedListener.OnFMapLoaded();
						}
					}
				}
			});
			bdMapView.setOnFMyLocationListener(new OnFMyLocationListener() {	//自己位置变化
				@Override
				public void onReceiveLocation(FLatLon pos) {
					// The outer listener is read at event time, so it can be set or replaced after
					// the child exists.
					if(onFMyLocationListener != null) {
						onFMyLocationListener.onReceiveLocation(pos);
					}
				}
			});
			bdMapView.setOnPopClickListener(new OnPopClickListener() {		// PopMarker点击
				@Override
				public void OnPopClick(FMarker marker) {
					if(onPopClickListener != null) {
						onPopClickListener.OnPopClick(marker);
					}
				}
			});
			
			bdMapView.setOnGeocodeListener(new OnGeocodeListener() {		// 逆编码
				@Override
				public void OnGeocode(String addr) {
					if(onGeocodeListener != null) {
						onGeocodeListener.OnGeocode(addr);
					}
				}
			});
			// The tag is the fragment's own toString, so each new instance gets its own tag.
			transaction.add(R.id.fMapView, bdMapView, bdMapView.toString());
			// Applied before the fragment loads; the load callback applies mapStatus again once
			// the map is ready.
			bdMapView.setMapStatus(mapStatus);
			mapView = bdMapView;
			break;
		}
		case 2:{
			ggMapView = GGMapView.newInstance();
			ggMapView.removeAll();
			ggMapView.setOnFMapStatusChangedListener(new OnFMapStatusChangedListener() {
				@Override
				public void OnFMapStatusChanged(FMapStatus _status) {
					mapStatus = _status;
					if(onFMapStatusChangedListener != null) {
						onFMapStatusChangedListener.OnFMapStatusChanged(_status);
					}
				}
			});
			ggMapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {
				@Override
				public void OnFMapLoaded() {
					if(mapStatus != null) {
						ggMapView.setMapStatus(mapStatus);
					}
					ggMapView.setMapType(mapType, tileType);
					if(checkGPS(false)) {
						ggMapView.setMyLocationEnabled(enableMyLocation);
						ggMapView.setMyLocationCompassEnable(enableMyLocationCompass);
					}
					restoreOverlay();
					if(firstLoad) {
						firstLoad = false;
						if(onFMapLoadedListener != null) {
							onFMapLoadedListener.OnFMapLoaded();
						}
					}
					}
			});
			ggMapView.setOnFMyLocationListener(new OnFMyLocationListener() {
				@Override
				public void onReceiveLocation(FLatLon pos) {
					if(onFMyLocationListener != null) {
						onFMyLocationListener.onReceiveLocation(pos);
					}
				}
			});
			ggMapView.setOnPopClickListener(new OnPopClickListener() {
				@Override
				public void OnPopClick(FMarker marker) {
					if(onPopClickListener != null) {
						onPopClickListener.OnPopClick(marker);
					}
				}
			});
			
			ggMapView.setOnGeocodeListener(new OnGeocodeListener() {		// 逆编码
				@Override
				public void OnGeocode(String addr) {
					if(onGeocodeListener != null) {
						onGeocodeListener.OnGeocode(addr);
					}
				}
			});
			transaction.add(R.id.fMapView, ggMapView, ggMapView.toString());
			ggMapView.setMapStatus(mapStatus);
			mapView = ggMapView;
			break;
		}
		case 3:
		case 4:
		case 5:{
			gdMapView = GDMapView.newInstance();
			gdMapView.removeAll();
			gdMapView.setOnFMapStatusChangedListener(new OnFMapStatusChangedListener() {
				@Override
				public void OnFMapStatusChanged(FMapStatus _status) {
					mapStatus = _status;
					if(onFMapStatusChangedListener != null) {
						onFMapStatusChangedListener.OnFMapStatusChanged(_status);
					}
				}
			});
			gdMapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {
				@Override
				public void OnFMapLoaded() {
					if(mapStatus != null) {
						gdMapView.setMapStatus(mapStatus);
					}
					gdMapView.setMapType(mapType, tileType);
					if(checkGPS(false)) {
						gdMapView.setMyLocationEnabled(enableMyLocation);
						gdMapView.setMyLocationCompassEnable(enableMyLocationCompass);
					}
					restoreOverlay();
					if(firstLoad) {
						firstLoad = false;
						if(onFMapLoadedListener != null) {
							onFMapLoadedListener.OnFMapLoaded();
						}
					}
				}
			});
			gdMapView.setOnFMyLocationListener(new OnFMyLocationListener() {
				@Override
				public void onReceiveLocation(FLatLon pos) {
					if(onFMyLocationListener != null) {
						onFMyLocationListener.onReceiveLocation(pos);
					}
				}
			});
			gdMapView.setOnPopClickListener(new OnPopClickListener() {
				@Override
				public void OnPopClick(FMarker marker) {
					if(onPopClickListener != null) {
						onPopClickListener.OnPopClick(marker);
					}
				}
			});
			gdMapView.setOnGeocodeListener(new OnGeocodeListener() {		// 逆编码
				@Override
				public void OnGeocode(String addr) {
					if(onGeocodeListener != null) {
						onGeocodeListener.OnGeocode(addr);
					}
				}
			});
			transaction.add(R.id.fMapView, gdMapView, gdMapView.toString());
			gdMapView.setMapStatus(mapStatus);
			mapView = gdMapView;
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 恢复覆盖图层
	 */
	private void restoreOverlay() {
		// Compares exact classes, so only plain FMarker and FPolygon entries are redrawn, and any
		// other FOverlay type is skipped.
		if(mapView != null) {
			Iterator<Entry<String, FOverlay>> iterator = hashMapOverlay.entrySet().iterator();
			while(iterator.hasNext()){
				Entry<String, FOverlay> entry = iterator.next();
				if(entry.getValue().getClass() == FMarker.class){
					mapView.setMarker((FMarker)entry.getValue());
				}else if(entry.getValue().getClass() == FPolygon.class){
					mapView.setPolygon((FPolygon) entry.getValue());
				}
			}
			// Reopens the pop that was showing before the switch, as recorded by showPop and
			// cleared by hiddenPop.
			if(showPop != null) {		// 还有pop显示
				mapView.showPop(showPop);
			}
		}
	}
		
		@Override
		public void setZoom(float zoom){
			if(mapView != null) {
				mapView.setZoom(zoom);
			}
		}
		
		@Override
		public FMapStatus getMapStatus(){
			// Returns null when no child exists, not the stored mapStatus.
			if(mapView != null) {
				return mapView.getMapStatus();
			}
			return null;
		}

		// 销毁地图
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mapView != null) {
				// Overlays are removed from the child before it is destroyed; the registry here is
				// kept.
				mapView.removeAll();
				mapView.onDestroy();
			}
		}

		// 停止运行
		@Override
		public void onPause() {
			super.onPause();
			if (mapView != null) {
				mapView.onPause();
			}
			// Pairs with onResume: the receiver is registered only while the fragment is resumed,
			// and nulling it lets onResume register a fresh one.
			if (gpsReceiver != null) {
				context.unregisterReceiver(gpsReceiver);
				gpsReceiver = null;
			}
		}

		// 重新运行
		@Override
		public void onResume() {
			super.onResume();
			if (mapView != null) {
				mapView.onResume();
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(GPS_ACTION);
			// The null check keeps a second onResume without a pause in between from registering a
			// second receiver.
			if (gpsReceiver == null) {
				gpsReceiver = new Receiver();
				context.registerReceiver(gpsReceiver, filter);
			}
		}
	
		//地图是否支持平滑移动
		@Override
		public boolean isSupoortSmoothMove(){
			if(mapView != null){
				return mapView.isSupoortSmoothMove();
			}else{
				return false;
			}
		}

		@Override
		public float getMaxZoomLevel() {
			if(mapView != null){
				return mapView.getMaxZoomLevel();
			}else{
				// -1 signals that no map exists, so callers must not treat it as a zoom level.
				return -1;
			}
		}

		@Override
		public float getMinZoomLevel() {
			if(mapView != null){
				return mapView.getMinZoomLevel();
			}else{
				return -1;
			}
		}
		
		@Override
		public void setMyLocationEnabled(boolean enable) {
			// The flag is stored even when no provider is on, so the load callback and the
			// Receiver can apply it later.
			enableMyLocation = enable;
			// Unlike the load and broadcast paths, this user call shows a toast when location is
			// off.
			if(checkGPS(true)) {
				if(mapView != null) {
					mapView.setMyLocationEnabled(enableMyLocation);
				}
			}
		}
		
		@Override
		public void setMyLocationCompassEnable(boolean enable) {
			// The compass flag is not gated by provider checks here, only by whether a child
			// exists.
			enableMyLocationCompass = enable;
			if(mapView != null) {
				mapView.setMyLocationCompassEnable(enableMyLocationCompass);
			}
		}
		
		/**
		 * Reacts to location-provider changes: when a provider is enabled it reapplies the stored
		 * flag, and otherwise it turns location off on the map while keeping enableMyLocation, so
		 * it comes back on later.
		 */
		class Receiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.matches(GPS_ACTION)){
					if(mapView != null) {
						if(checkGPS(false)) {	// gps是否开启
							mapView.setMyLocationEnabled(enableMyLocation);
						}else{
							mapView.setMyLocationEnabled(false);
						}
					}
				}
			}
		}
		/**
		 * Either the GPS or the network provider counts as enabled; only if both are off is the
		 * result false.
		 */
		private boolean checkGPS(boolean isShowToast) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
			boolean enableGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean enableNET = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if(enableGPS || enableNET) {	// gps开启
				return true;
			}else{	// gps未开启
				if(isShowToast) {
					Toast.makeText(context, R.string.checkGPS_PS, Toast.LENGTH_LONG).show();
				}
				return false;
			}
		}
		
		@Override
		public void setMarker(FMarker marker) {
			// An existing id is overwritten, so setting a marker again with the same id replaces
			// the stored one; it is stored even with no map yet and drawn by restoreOverlay on
			// load.
			hashMapOverlay.put(marker.getOverlayId(), marker);
			if(mapView != null) {
				mapView.setMarker(marker);
			}
		}
		
		@Override
		public void removeMarker(FMarker marker) {
			// Ids not in the registry are ignored, so removing twice or removing an unknown marker
			// does nothing to the map.
			if(hashMapOverlay.get(marker.getOverlayId()) != null){
				if(mapView != null) {
					mapView.removeMarker(marker);
				}
				hashMapOverlay.remove(marker.getOverlayId());
			}
		}

		@Override
		public void setPolygon(FPolygon polygon) {
			// Same replace-by-id rule as setMarker.
			hashMapOverlay.put(polygon.getOverlayId(), polygon);
			if(mapView != null) {
				mapView.setPolygon(polygon);
			}
		}

		@Override
		public void removePolygon(FPolygon polygon) {
			if(hashMapOverlay.get(polygon.getOverlayId()) != null) {
				if(mapView != null) {
					mapView.removePolygon(polygon);
				}
				hashMapOverlay.remove(polygon.getOverlayId());
			}
		}

		@Override
		public void removeAll() {
			if(mapView != null) {
				mapView.removeAll();
			}
			// Clears the registry even with no child, so nothing is restored on the next load.
			hashMapOverlay.clear();
		}
		
		@Override
		public void showAll(List<FLatLon> latlngs) {
			if(mapView != null) {
				// Nothing happens when no map exists; the list is not stored for later.
				mapView.showAll(latlngs);
			}
		}

		@Override
		public void showPop(FMarker marker) {
			if(mapView != null) {
				mapView.showPop(marker);
			}
			// Stored even when no map exists, so restoreOverlay shows it once a map loads.
			showPop = marker;
		}
		
		@Override
		public void hiddenPop() {
			if(mapView != null) {
				mapView.hiddenPop();
			}
			showPop = null;
		}
		
		@Override
		public void getGeocode(FLatLon latLon) {
			if(mapView != null) {
				// Any result arrives later through the OnGeocode callback wired in initNewMap;
				// with no child the request is dropped.
				mapView.getGeocode(latLon);
			}
		}
}
