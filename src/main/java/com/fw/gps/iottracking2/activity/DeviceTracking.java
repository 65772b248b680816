/*
 * Shows one tracked device's latest reported position on a map, together with the phone's own
 * position, a connecting line and the distance between them. A background thread posts a tick to
 * mhandler every second. When the countdown reaches zero, mhandler calls GetData. The tracking
 * reply comes back through onWebServiceReceive, which fills location and posts to refreshhandler
 * to redraw the marker, popup text and camera. The location button cycles location_type through 0,
 * 1 and 2, which decides what the camera follows. onResume starts the ticking thread and onPause
 * interrupts it.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.Location;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.CaseData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking  extends Activity implements View.OnClickListener,WebService.WebServiceListener,FMarker.OnMarkerClickListener{
	/**
	 * Read from AppData in onResume, so it stays 0 until the first resume; GetData sends it as
	 * DeviceID.
	 */
	private int deviceId = 0;
	private FMapView mapView = null;
	private Button button_location;
	private TextView textview_address;
	private TextView textView_timeout;
	/**
	 * Map-system point converted from location in refreshhandler; stays null until the first
	 * tracking reply is rendered.
	 */
	private FLatLon location_device;
	/**
	 * Set only by the map's my-location callback, and only for fixes not at (0,0); stays null
	 * until then.
	 */
	private FLatLon location_person;	
	/**
	 * Replaced with a new object on each reply whose state is 0, and read by refreshhandler; a
	 * reply with another state re-renders the previous value.
	 */
	private Location location;
	FPolygon polygonOverlay;

	/**
	 * Seconds between automatic GetData calls; cutdown is the count left, decremented once per
	 * tick.
	 */
	private int cutdowntime = 15; // 刷新计时
	private int cutdown = 15;
	/**
	 * When true, the next refresh opens the marker popup and zooms to 16; refreshhandler clears
	 * it, and the refresh button and onCreate set it again.
	 */
	boolean isFirstRequest = false; 
	boolean isFirstLoc = false;
	/**
	 * True between onResume and onPause; my-location updates move the camera and redraw the line
	 * only while it is true.
	 */
	private boolean start; // 是否前台？
	private Thread getThread = null; // 定时间取设备值线程
	private int location_type = 0; // 0.一般 1.个人 2.车辆
	/**
	 * Created during activity construction, so it runs on the main thread and can touch views.
	 * Example: with cutdown 1, a tick makes it 0, calls GetData, resets cutdown to 15, and the
	 * label shows 15.
	 */
	private Handler mhandler = new Handler() {// 刷新计时
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);											
				cutdown--;			
				if (cutdown <= 0)
				{
					GetData();  // 刷新数据
					cutdown = cutdowntime;
				}
				// The string resource holds a #n placeholder that is replaced with the seconds
				// left.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));		
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;
	private Handler shandler = new Handler() {// 发送命令
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Turns the parsed location into the marker, popup text and camera move, and also starts an
	 * address lookup. Any exception, such as a null location or a non-numeric course, is printed
	 * and skips the rest of this refresh.
	 */
	private Handler refreshhandler = new Handler() {// 刷新位置显示
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				location_device = FMapView.getYWLatLon(location.lat, location.lng);
				GetAddress(location_device);				
				
				// The marker is built once and reused, so later refreshes only move it and change
				// its icon and text.
				if(marker == null)
				{
					marker = new FMarker();
					marker.setOverlayId("marker_" + deviceId);
					marker.setType(FOverlay.Type_Marker_Circle);
					// 注册点击事件
					marker.setOnMarkerClickListener(DeviceTracking.this);
				}
				marker.setPostion(location_device);
				marker.setDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				String status = "";
				// Status codes 0 to 4 map to label strings; any other code leaves the status text
				// empty.
				switch(location.intStatus)
				{
				case 0:
					status = getResources().getString(R.string.notenabled);
					break;
				case 1:
					status = getResources().getString(R.string.movement);
					break;
				case 2:
					status = getResources().getString(R.string.stationary);
					break;
				case 3:
					status = getResources().getString(R.string.offline);
					break;
				case 4:
					status = getResources().getString(R.string.arrears);
					break;
				}
				
				// strStatus is the part after the dash in the server's status field, shown on its
				// own line.
				if(location.strStatus != null && location.strStatus.length() > 0)
					status = status +  "\n" + location.strStatus;

				String gps = "";
				// Position source code; 3 and unlisted values give an empty label.
				switch(location.isGPS)
				{
				case 0:
					gps = "LBS";
					break;
				case 1:
					gps = "GPS";
					break;
				case 2:
					gps = "WIFI";
					break;
				case 4:
					gps = "北斗";
					break;
				case 5:
					gps = "GLONASS";
					break;
				}

				String text =  location.name + " " + gps + " " + status
						 + (TextUtils.isEmpty(location.work) ? "" : "\n" + location.work)
						 + (TextUtils.isEmpty(location.ICCID) ? "" : "\nICCID:" + location.ICCID)
						 + (TextUtils.isEmpty(location.VIN) ? "" : "\nVIN:" + location.VIN)
						 + "\n" + location.time + "\n" + getResources().getString(R.string.speed) + ":" 
						 + location.speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));

						 // OfflineTime is minutes split into days, hours and minutes. Example:
						 // 1500 gives g=1 (1500/1440), s=(1500-1440)/60=1, f=1500-1440-60=0. Hours
						 // print whenever days are non-zero, so 1440 prints 1 day 0 hours 0
						 // minutes; minutes always print.
						 if (location.intStatus == 3 && location.OfflineTime != null && location.OfflineTime.length() > 0)
						{
							int g = Integer.parseInt(location.OfflineTime) / 1440;// 一天
							int s = (Integer.parseInt(location.OfflineTime) - (g * 24 * 60))	/ 60;// 1小时
							int f = Integer.parseInt(location.OfflineTime) - (g * 24 * 60) - s * 60;// 分钟

							// Sixty days or more is replaced by one fixed string instead of the
							// breakdown.
							if (g >= 60)
								text = text + "\n"
										+ getResources().getString(R.string.offline_60_day);
							else
								text = text + "\n"
										+ getResources().getString(R.string.offline) + ":"
										+ (g > 0 ? g + getResources().getString(R.string.day) : "")
										+ (s > 0 || g > 0 ? s + getResources().getString(R.string.hour) : "")
										+ f + getResources().getString(R.string.minute);
						}
						else if (location.isStop && location.StopTime != null
								&& location.StopTime.length() > 0) {
							// Same split for parking time from the stm field, without the 60-day
							// cap. Example: 75 gives g=0, s=1, f=15.
							int g = Integer.parseInt(location.StopTime) / 1440;// 一天
							int s = (Integer.parseInt(location.StopTime) - (g * 24 * 60))	/ 60;// 1小时
							int f = Integer.parseInt(location.StopTime) - (g * 24 * 60) - s * 60;// 分钟

							text = text + "\n"
									+ getResources().getString(R.string.parkingTime) + ":"
									+ (g > 0 ? g + getResources().getString(R.string.day) : "")
									+ (s > 0 || g > 0 ? s + getResources().getString(R.string.hour) : "")
									+ f + getResources().getString(R.string.minute);
						}
										
				marker.setPopText(text);
				mapView.setMarker(marker);				
				if(isFirstRequest){
					mapView.showPop(marker);
				}
				
				// Vehicle-follow mode recenters on every refresh, normal mode only on the first
				// request, and person mode never moves the camera here.
				if (location_type == 2) // 车位置
				{
					FMapStatus ms = new FMapStatus();
					ms.setCenter(location_device);
					if(isFirstRequest)
						ms.setZoom(16);
					mapView.setMapStatus(ms);
				} else if (location_type == 0 && isFirstRequest) {
					FMapStatus ms = new FMapStatus();
					ms.setCenter(location_device);
					if(isFirstRequest)
						ms.setZoom(16);
					mapView.setMapStatus(ms);
				}
				
				// Clearing after the popup and zoom means only the first refresh after launch or a
				// refresh press does them.
				isFirstRequest = false;
				// Both calls do nothing visible unless the phone position is also known.
				drawLine();
				setDistance();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirstRequest = true;
		isFirstLoc = true;
		setContentView(R.layout.devicetracking);

		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		

		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);

		Application myapp = (Application) getApplication();

		// For login type 0, the model comes from the entry in the device list whose id matches the
		// selected device. If none matches, model stays 0; a bad entry is printed and skipped.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < myapp.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj = myapp.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		mapView  = FMapView.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mapView,mapView);
        transaction.commit();
        //打开地图定位图层
        mapView.setMyLocationEnabled(true);					

		// In person or vehicle mode, this pulls the camera back onto the followed point whenever
		// its WGS84 latitude or longitude drifts more than 0.00001 degrees from the map centre.
		// Normal mode leaves panning free.
		mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
			
			@Override
			public void OnFMapStatusChanged(FMapStatus mapstatus) {
				FLatLon location = null;
				if (location_type == 1) // 个人位置
				{
					location = location_person;
				} else if (location_type == 2) // 车辆位置
				{
					location = location_device;
				} else
					location = null;

				if (location != null) {
					if (Math.abs(location.getWGS84Lat()
							- mapstatus.getCenter().getWGS84Lat()) > 0.00001
							|| Math.abs(location.getWGS84Lon()
									- mapstatus.getCenter().getWGS84Lon()) > 0.00001) {
						FMapStatus ms = new FMapStatus();
						ms.setCenter(location);
						mapView.setMapStatus(ms);
					}
				}				
			}
		});
		
		mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener() {
			
			@Override
			public void onReceiveLocation(FLatLon point) {
				// Ignores null fixes and fixes whose latitude and longitude are both within 1e-8
				// of zero, treating them as no fix.
				if (point != null
						&& (point.getWGS84Lat() != 0 || point.getWGS84Lon() != 0)
						&& !(point.getWGS84Lat()<0.00000001 && point.getWGS84Lon()<0.00000001 && point.getWGS84Lat()>-0.00000001 && point.getWGS84Lon()>-0.00000001)) {										
					location_person = point;
					if (start) {
						if (location_type == 1) // 个人位置
						{
							FMapStatus ms = new FMapStatus();
							ms.setCenter(location_person);
							mapView.setMapStatus(ms);
						}
						
						isFirstLoc = false;
						drawLine();
						setDistance();
					}
				}
			}
		});
		
		// Receives addresses from the map geocoder, which GetAddress uses outside zh-CN locales;
		// an empty address hides the label.
		mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener()
		{
			@Override
			public void OnGeocode(String address) {
				if (address.length() > 0) {
					textview_address.setVisibility(View.VISIBLE);
					textview_address.setText(AppData.GetInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + address);
				} else
					textview_address.setVisibility(View.GONE);
			}
		});

		// Zoom-in disables itself once the map reaches its maximum zoom and always re-enables
		// zoom-out; zoom-out mirrors this.
		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
						if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
						if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});
		
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mapView.getMapStatus();
				// Keeps the current map type and switches only its display mode: 2 when checked, 1
				// when unchecked.
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mapView.setMapType(mapView.getMapType(), 2);
				} else {
					mapView.setMapType(mapView.getMapType(), 1);
				}
				
			}
		});
		
		button_location = (Button) findViewById(R.id.button_location);
		button_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0 to 1 to 2 and back to 0. Entering 1 centres on the phone and entering 2
				// centres on the device, each at zoom 16 if known; returning to 0 fits both
				// through showAllPoint.
				if (location_type == 0) {
					if (location_person != null) {
						FMapStatus ms = new FMapStatus();
						ms.setZoom(16);
						ms.setCenter(location_person);
						mapView.setMapStatus(ms);
					}

					location_type = 1;
					button_location.setBackgroundResource(R.drawable.location_person);
				} else if (location_type == 1) {

					if (location_device != null) {
						FMapStatus ms = new FMapStatus();
						ms.setZoom(16);
						ms.setCenter(location_device);
						mapView.setMapStatus(ms);
					}

					location_type = 2;
					button_location.setBackgroundResource(R.drawable.location_car);
				} else if (location_type == 2) {

					location_type = 0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}
		});
	}

	/**
	 * Device model found in onCreate; sendCommand sends it as a string.
	 */
	int model;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_panoview:
			// Map type 2 opens PanoViewG; every other map type opens PanoViewB.
			if (mapView.getMapType() == 2) {
				startActivity(new Intent(this, PanoViewG.class));
			} else {
				startActivity(new Intent(this, PanoViewB.class));
			}

			break;
		case R.id.btn_nav: {
			// Navigation needs a device position, so the button does nothing before the first
			// rendered reply.
			if (location_device == null)
				break;
			try {
				Uri uri = null;
				// Only locales containing both zh and hk, with coordinate type google, use GCJ-02
				// coordinates. Every other case sends WGS-84. The q part repeats the point so the
				// map app drops a pin there.
				if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("hk")){
					if (FMapView.getYWCoorType().toLowerCase().equals("google")) {
						uri = Uri.parse("geo:" + location_device.getGCJ02Lat() + ","
							+ location_device.getGCJ02Lon() + "?q="
							+ location_device.getGCJ02Lat() + ","
							+ location_device.getGCJ02Lon());
					} else {
						uri = Uri.parse("geo:" + location_device.getWGS84Lat() + ","
							+ location_device.getWGS84Lon() + "?q="
							+ location_device.getWGS84Lat() + ","
							+ location_device.getWGS84Lon());
					}	
				}
				else {
					uri = Uri.parse("geo:" + location_device.getWGS84Lat() + ","
							+ location_device.getWGS84Lon() + "?q="
							+ location_device.getWGS84Lat() + ","
							+ location_device.getWGS84Lon());	
				}		
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mapIntent);
			} catch (ActivityNotFoundException e) {
				// Reached when no installed app handles the geo intent.
				Toast.makeText(
						this,
						"要实现人车导航，请先安装导航软件",
						Toast.LENGTH_LONG).show();
				Log.e("GasStation", "没有安装百度地图客户端");
			}
			break;
		}
		case R.id.button_refresh:
		{
			// Resets the first-load flags so the next reply shows loading text, the popup and
			// zoom. Setting cutdown to 1 before a tick makes that tick call GetData at once, and
			// shandler also sends a CR command.
			firstLoad = true;
			isFirstRequest = true;
			getAddressFistLoad = true;			
			cutdown = 1;
			mhandler.sendEmptyMessage(0);
			shandler.sendEmptyMessage(0);
		}
		}
	}

	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * Hides the distance row when either position is missing or the phone's latitude or longitude
	 * is exactly 0 or -1. Otherwise shows LocationUtils.getDistance as whole metres below 1000 and
	 * truncated kilometres from there up to 3,000,000. Example: 999.7 gives 999m, 1999 gives 1km,
	 * and anything beyond 3,000,000 hides the row.
	 */
	private void setDistance() {
		if (location_device == null ||location_person == null)
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		else if (location_person.getWGS84Lat() == 0 || location_person.getWGS84Lon() == 0) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		} else if (location_person.getWGS84Lat() == -1
				|| location_person.getWGS84Lon() == -1)
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		else {
			findViewById(R.id.linearLayout_distance)
					.setVisibility(View.VISIBLE);
			double distance = LocationUtils.getDistance(
					location_device.getWGS84Lat(), location_device.getWGS84Lon(),
					location_person.getWGS84Lat(),
					location_person.getWGS84Lon());
			if (distance <= 3000000) {
				if (distance < 1000) {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(R.string.distance_between_you_and_car)
									+ " " + (int) distance + "m");
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(R.string.distance_between_you_and_car)
									+ " "
									+ (int) (distance / 1000.0) + "km");
				}
			} else
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
		}
	}
	
	/**
	 * Reuses one green, width-5 FPolygon and replaces its points with the device and phone
	 * positions on each call, so only one line is ever drawn.
	 */
	public void drawLine() {				
		if (location_device == null || location_person == null)
			return;
	
		if(polygonOverlay == null) {
			polygonOverlay = new FPolygon();
			polygonOverlay.setColor(Color.rgb(0, 255, 51));
			polygonOverlay.setWitdh(5);
		}		
		List<com.fw.map.FLatLon> list = new ArrayList<com.fw.map.FLatLon>();
		list.add(location_device);
		list.add(location_person);		
		polygonOverlay.setPoints(list);
		mapView.setPolygon(polygonOverlay);
	}

	/**
	 * Fits both points when both are known; otherwise centres at zoom 16 on whichever is known,
	 * and does nothing when neither is.
	 */
	private void showAllPoint() {
		if (location_person != null && location_device != null) {
			List<FLatLon> list = new LinkedList<com.fw.map.FLatLon>();
			list.add(location_device);
			list.add(location_person);
			mapView.showAll(list);
		} else if (location_device != null) {
			FMapStatus ms = new FMapStatus();
			ms.setZoom(16);
			ms.setCenter(location_device);
			mapView.setMapStatus(ms);
		} else if (location_person != null) {
			FMapStatus ms = new FMapStatus();
			ms.setZoom(16);
			ms.setCenter(location_person);
			mapView.setMapStatus(ms);
		}
	}

	/**
	 * Index 0 routes the reply to the tracking branch of onWebServiceReceive. firstLoad is passed
	 * only for the first request after it was set, then cleared; Model is always 0 here, unlike
	 * sendCommand.
	 */
	private void GetData() {
		WebService itemwebservice = new WebService(this, 0, firstLoad, "GetTracking");

		HashMap<String, Object> itemhash = new HashMap<String, Object>();
		itemhash.put("DeviceID", deviceId);
		itemhash.put("Model", 0);
		itemhash.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		itemhash.put("MapType", FMapView.getYWCoorType());
		itemhash.put("Language", Locale.getDefault().toString());
		itemwebservice.addWebServiceListener(this);
		itemwebservice.SyncGet(itemhash);
		firstLoad = false;
	}

	/**
	 * The loading text shows only while getAddressFistLoad is set. zh-CN locales ask the server
	 * with index 200, and the reply lands in the address branch of onWebServiceReceive. Other
	 * locales use the map geocoder, which answers through OnGeocode and never clears the flag, so
	 * loading text shows on every refresh there.
	 */
	private void GetAddress(FLatLon point) {
		if (getAddressFistLoad)
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() 
					+ ":" + getResources().getString(R.string.loading));	

		if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) { // 中文安卓进这里
			WebService itemwebservice = new WebService(this, 200, false, "GetAddressByLatlng");

			HashMap<String, Object> itemhash = new HashMap<String, Object>();
			itemhash.put("Lat", String.valueOf(point.getLat()));
			itemhash.put("Lng", String.valueOf(point.getLon()));
			itemhash.put("MapType", FMapView.getYWCoorType());
			itemhash.put("Language", Locale.getDefault().toString());
			itemwebservice.addWebServiceListener(this);
			itemwebservice.SyncGet(itemhash);
			getAddressFistLoad = false;
		} else {
			mapView.getGeocode(point);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing start stops my-location updates from moving the camera. Interrupting the thread
		// breaks its sleep, which ends the tick loop.
		start = false;
		if (getThread != null)
			getThread.interrupt();
		mapView.onPause();
		super.onPause();

	}

	@Override
	protected void onResume() {
		start = true;
		// Each resume rereads the selected device and starts a fresh tick thread; setting cutdown
		// to 1 with an immediate tick requests data at once.
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread((new Runnable() {
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));
		getThread.start();
		mapView.onResume();
		super.onResume();
	}

	


	/**
	 * Sends a CR command for the selected device with index 101, whose reply is not shown.
	 */
	private void sendCommand() {
		WebService itemwebservice = new WebService(this, 101, false, "SendCommandByAPP");

		HashMap<String, Object> itemhash = new HashMap<String, Object>();
		itemhash.put("SN", "");
		itemhash.put("DeviceID",
				AppData.GetInstance(this).getSelectedDevice());
		itemhash.put("CommandType", "CR");
		itemhash.put("Model", String.valueOf(model));
		itemhash.put("Paramter", "");

		itemwebservice.addWebServiceListener(this);
		itemwebservice.SyncGet(itemhash);
	}

	@Override
	public void onWebServiceReceive(String webMethName, int idx, String result) {
				// Index 0 is the tracking reply and index 200 the address text; the CR command's reply
				// (index 101) is not shown.
				if(idx == 0)
				{
					try {
						JSONObject json = new JSONObject(result);
						// A missing required field throws JSONException, which is printed and
						// leaves refreshhandler unposted; a non-zero state still posts it with the
						// previous location.
						if (json.getInt("state") == 0) {
								location = new Location();
								location.deviceid = AppData.GetInstance(this).getSelectedDevice();
								location.name = AppData.GetInstance(this).getSelectedDeviceName();
								location.time = json.getString("positionTime");
								location.lng = Double.parseDouble(json.getString("lng"));
								location.lat = Double.parseDouble(json.getString("lat"));
								location.course = json.getString("course");
								location.speed = Double.parseDouble(json.getString("speed"));
								location.isStop = json.getInt("isStop") == 1 ? true : false;
								// stm is optional, so a missing value leaves StopTime as it was in
								// the new Location.
								try {
									location.StopTime = json.getString("stm");
								} catch (Exception ex) {
								}
								location.isGPS = json.getInt("isGPS");
								location.strStatus = "";
								// A status such as 3-text splits into intStatus 3 and strStatus
								// text; a status without a dash is read as a plain integer.
								if (json.getString("status").indexOf("-") >= 0) {
									String[] temp = json.getString("status").split("-");
									location.intStatus = Integer.parseInt(temp[0]);
									if (temp.length > 1)
										location.strStatus = temp[1];
								} else
									location.intStatus = json.getInt("status");
											
								location.ICCID = json.getString("ICCID");
								location.VIN = json.getString("VIN");
								location.work = json.getString("work");
						}
						refreshhandler.sendEmptyMessage(0);					
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				else if (idx == 200)
				{
					String address = result;
					if (address.length() > 0)
					{
						textview_address.setVisibility(View.VISIBLE);
						textview_address.setText(AppData.GetInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + address);
					}
					else
						textview_address.setVisibility(View.GONE);
				}
	}

	/**
	 * Shared with refreshhandler, which creates it on the first render.
	 */
	FMarker marker;	
	 // 响应标注点击事件，显示弹出信息
    @Override
    public void OnMarkerClick(FMarker marker) {
    	// Reopens the popup when the marker is tapped, since refreshes open it only on a first
    	// request.
    	mapView.showPop(marker);
    }
}
