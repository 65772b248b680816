/*
 * Shows the user's tracked devices on a map and refreshes them from the server on a countdown.
 * While the activity is resumed, a background thread posts to mhandler once per second. mhandler
 * counts cutdown down and calls GetData when it reaches zero. The reply with request ID 0 is
 * parsed into listDevice, and refreshhandler then creates or updates one marker per device id,
 * caching the applied Location in dictDevice. location_type picks the camera mode: 0 fits
 * everything, 1 follows the phone and 2 follows the selected device. viewDevice records the
 * selection in AppData and requests its address.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.Location;
import com.fw.gps.iottracking2.service.Alert;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.CaseData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.IFMapView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitoring extends Activity implements
		WebService.WebServiceListener,
		FMarker.OnMarkerClickListener{
	
	/*======================map================================*/
	private FMapView mapView = null;
	/*======================map================================*/
	
	/*======================Data================================*/
	boolean isFirstRequest = false;
	boolean isFirstLoc = false;
	/**
	 * Number of handler ticks between server requests; the ticker posts once per second, so this
	 * is a 15 second period.
	 */
	private int cutdowntime = 15; //刷新的时间
	/**
	 * Ticks left before the next GetData; setting it to 1 and posting a message makes the next
	 * tick reach zero and fetch immediately.
	 */
	private int cutdown = 15;
	/**
	 * Created fresh in every onResume and interrupted in onPause.
	 */
	private Thread getThread = null;
	/**
	 * Marker whose pop-up is reopened at the end of every refresh.
	 */
	private FMarker selectedMarker;
	private FLatLon location_device;
	private FLatLon location_person;
	/**
	 * Position in listDevice reached by the location button; -1 means none, so the next step
	 * through devices starts at index 0.
	 */
	private int selectedDeviceIndex = -1;
	private List<Location> listDevice;
	/**
	 * Last Location applied to a marker, per device id; refreshhandler compares against it to skip
	 * unchanged devices.
	 */
	private HashMap<Integer, Location> dictDevice;
	/**
	 * One marker per device id, created once and reused across refreshes.
	 */
	private HashMap<Integer, FMarker> dictMarker;
	/**
	 * 0 = show all points, 1 = follow the phone, 2 = follow the selected device.
	 */
	private int location_type = 0;
	/*======================Data================================*/

	/*======================界面元素================================*/
	private Button button_location;      //定位按钮
	private LinearLayout linearLayout_address; //地址
	private TextView textview_address; //地址
	private TextView textView_timeout; //剩余刷新时间
	/*======================界面元素================================*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

		// Both flags allow one-time camera fitting: isFirstLoc on the first phone fix,
		// isFirstRequest on the first device refresh.
		isFirstLoc = true;
		isFirstRequest = true;
		
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<Integer, Location>();
		dictMarker = new HashMap<Integer, FMarker>();
		

		setContentView(R.layout.monitoring);
		
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// firstLoad is passed to the WebService constructor for the next request, and
				// getAddressFistLoad brings back the loading text in the address bar.
				firstLoad = true;
				getAddressFistLoad = true;
				
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});

		textView_timeout = (TextView)findViewById(R.id.textView_timeout);
		
		linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);
		// The address bar stays hidden until a device is selected and an address arrives.
		linearLayout_address.setVisibility(View.GONE);
		textview_address = (TextView)findViewById(R.id.textView_address);
		textview_address.setText("");
		
		mapView = FMapView.newInstance();
		 
		 FragmentTransaction transaction = getFragmentManager().beginTransaction();       
		 transaction.replace(R.id.mapView, mapView);
         transaction.commit();
         
         mapView.setMyLocationEnabled(true);
         
         // Whenever the camera drifts more than 0.00001 degrees from the tracked point (phone in
         // mode 1, device in mode 2), it is pulled back. In mode 0 temp stays null, so the user
         // can pan freely.
         mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener(){

			@Override
			public void OnFMapStatusChanged(FMapStatus mapStatus) {
				FLatLon temp = null;
				if(location_type == 1){
					temp = location_person;
				}else if(location_type == 2){
					temp = location_device;
				}
				
				if(temp != null)
				if(Math.abs(temp.getWGS84Lat() - mapStatus.getCenter().getWGS84Lat()) > 0.00001 || Math.abs(temp.getWGS84Lon() - mapStatus.getCenter().getWGS84Lon()) > 0.00001 ){
					FMapStatus setMapStatus = new FMapStatus();
					setMapStatus.setCenter(temp);
					mapView.setMapStatus(setMapStatus);
				}
			}});
         
         mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener(){
	
	 			@Override
	 			public void onReceiveLocation(final FLatLon location) {
	 				if(location == null){
	 					return;
	 				}
	 				
	 				if(location != null){
	                    if(location.getWGS84Lat()!=0 || location.getWGS84Lon() !=0)
	                    {
	                    	// Fixes within 1e-8 degrees of 0,0 are discarded; for example lat
	                    	// 0.000000005, lon 0 passes the first test but returns here.
	                    	if(location.getWGS84Lat() < 0.00000001 && location.getWGS84Lon() < 0.00000001 && location.getWGS84Lat() > -0.00000001 && location.getWGS84Lon() > -0.00000001){ 
		                     	return; 
		                     }else{
		        				location_person = location;
		        				// Camera moves only while resumed. Mode 0 fits all points on the
		        				// first fix only, and mode 1 recenters on every fix.
		        				if(start){
			                    	if((location_type == 0) && isFirstLoc){
			                    		showAllPoint();
			                    	}else if(location_type == 1){
			            				FMapStatus mapStatus = new FMapStatus();
			            				mapStatus.setCenter(location_person);
			            				mapView.setMapStatus(mapStatus);
			            			}
			                    	
			                    	isFirstLoc = false;
			                    }
		                     }
	                    }
	                }
	 			}});
         
         mapView.setOnPopClickListener(new IFMapView.OnPopClickListener() {
     		@Override
     		public void OnPopClick(FMarker popMarker) {
     			// Closing a pop-up drops back to overview mode and clears the device selection and
     			// address bar.
     			selectedDeviceIndex = -1;
				location_type = 0;
				button_location.setBackgroundResource(R.drawable.location_normal);
				linearLayout_address.setVisibility(View.GONE);
     		}
         });
         
         mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
     		@Override
     		public void OnGeocode(String address) {
     			// Geocoder reply for non zh/cn locales; an empty address hides the bar.
     			if(address.length() > 0){
     				linearLayout_address.setVisibility(View.VISIBLE);
     				textview_address.setText(AppData.GetInstance(Monitoring.this).getSelectedDeviceName() + ":" + address);
 				}else{
 					linearLayout_address.setVisibility(View.GONE);
 				}
     		}
         });
         
         findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View arg0) {
	 				// Each zoom button disables itself at the map's limit and re-enables the
	 				// opposite button.
	 				mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
	 				if(mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()){
	 					findViewById(R.id.button_zoomin).setEnabled(false);
	 				}
	 				
	 				findViewById(R.id.button_zoomout).setEnabled(true);
	 			}});
	         
	         findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View arg0) {
	 				mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
	 				if(mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()){
	 					findViewById(R.id.button_zoomout).setEnabled(false);
	 				}
	 				
	 				findViewById(R.id.button_zoomin).setEnabled(true);
	 			}});
	         
	        ((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							mapView.getMapStatus();
			        		 // Checked selects map subtype 2, unchecked 1, keeping the current map
			        		 // type as the first argument.
			        		 if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
			        			 mapView.setMapType(mapView.getMapType(), 2);
			        		 }else{
			        			 mapView.setMapType(mapView.getMapType(), 1);
			        		 }
						}});
	         
	         button_location = (Button) findViewById(R.id.button_location);
	         button_location.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				// Each press advances the mode: overview → phone (zoom 16) → device 0 → device
	 				// 1 → … → after the last device, back to overview. With three devices: 0, 1,
	 				// then index 0, 1, 2 in mode 2, then mode 0.
	 				if(location_type == 0){
	 					mapView.hiddenPop();
	 					
	 					if(location_person != null){
	 						FMapStatus mapStatus = new FMapStatus();
	 	 					mapStatus.setCenter(location_person);
	 	 					mapStatus.setZoom(16);
	 		 				mapView.setMapStatus(mapStatus);
	 					}
	 					
	 					location_type = 1;
	 					
	    				selectedDeviceIndex = -1;
	    				
	    				linearLayout_address.setVisibility(View.GONE);
	 				}else if((location_type == 1 && listDevice.size() > 0) || 
	 						(location_type == 2 && selectedDeviceIndex < listDevice.size() - 1)){
	 					selectedDeviceIndex ++;
	 					// viewDevice updates location_device before the camera is moved to it
	 					// below.
	 					viewDevice(listDevice.get(selectedDeviceIndex).deviceid);
	 					
	 					if(location_device != null){
	 						FMapStatus mapStatus = new FMapStatus();
	 	 					mapStatus.setCenter(location_device);
	 	 					mapStatus.setZoom(16);
	 		 				mapView.setMapStatus(mapStatus);
	 					}
	 					
	 					location_type = 2;
	 					button_location.setBackgroundResource(R.drawable.location_car);
	 				}else if(location_type == 2 || listDevice.size() == 0){
	 					//出现全屏的设备
	 					selectedDeviceIndex = -1;
	 					// Leaving device mode closes the pop-up so the overview is unobstructed.
	 					mapView.hiddenPop();
	 				
	 					location_type = 0;
	    				showAllPoint();
	    				
	    				button_location.setBackgroundResource(R.drawable.location_normal);
	    				
	    				linearLayout_address.setVisibility(View.GONE);
	    				
	    				showAllPoint();
	 				}
	 			}});
	    
            
	}	
	 
	/**
	 * Collects every marker position plus the phone fix. With two or more points the map fits them
	 * all; with fewer it centers the phone at zoom 16, and with no phone fix the camera is left
	 * unchanged.
	 */
	private void showAllPoint(){
		List<FLatLon> points = new LinkedList<FLatLon>();
		for(Map.Entry<Integer, FMarker> entry : dictMarker.entrySet()) {
			points.add(entry.getValue().getPostion());
		}
		
		if(location_person != null)
		{
			points.add(location_person);
		}
		
		if(points.size() > 1){
			mapView.showAll(points);
		}else{
			if(location_person != null)
			{
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setZoom(16);
				mapStatus.setCenter(location_person);
				mapView.setMapStatus(mapStatus);
			}
		}
	}
	
	 /**
	  * Adds 0.5 before truncating, so the value rounds: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
	  */
	 public int dip2px(float dpValue) { 
		 final float scale = getResources().getDisplayMetrics().density; 
		 return (int) (dpValue * scale + 0.5f); 
		} 
		/**
		 * Inverse of dip2px with the same rounding: 5px at density 1.5 gives 3.33 + 0.5 → 3 dp.
		 */
		public int px2dip(float pxValue) { 
		final float scale = getResources().getDisplayMetrics().density; 
		return (int) (pxValue / scale + 0.5f); 
		} 
	
	private void GetData(){
		// Request ID 0 routes the reply to the device-list branch of onWebServiceReceive.
		WebService ws = new WebService(this, 0, firstLoad, "GetMonitorByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppData.GetInstance(this).getUserId());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", FMapView.getYWCoorType());
		params.put("Language", Locale.getDefault().toString());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
		
		// Only the first request after creation or a manual refresh carries firstLoad as true.
		firstLoad = false;
	}
	
	/**
	 * Works only while the address bar is visible, which viewDevice ensures.
	 */
	private void GetAddress(FLatLon location){
		if(linearLayout_address.getVisibility() == View.VISIBLE){
			if(getAddressFistLoad)
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
			// For locales whose name contains both zh and cn, the server resolves the address,
			// with request ID 1 reaching the default branch of onWebServiceReceive. Other locales
			// use the map geocoder, which answers through OnGeocode.
			if(Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")){
				WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Lat", String.valueOf(location.getLat()));
				params.put("Lng", String.valueOf(location.getLon()));
				params.put("MapType", FMapView.getYWCoorType());
				params.put("Language", Locale.getDefault().toString());
				ws.addWebServiceListener(this);
				ws.SyncGet(params);
				// The loading text is shown only until the first server address request; the
				// refresh button re-enables it.
				getAddressFistLoad = false;
			}else{
				mapView.getGeocode(location);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing start stops location callbacks from moving the camera. The interrupt ends the
		// ticker loop through InterruptedException from sleep.
		start = false;
		
		if(getThread != null)
			getThread.interrupt();
		
		mapView.onPause();
		super.onPause();
	}
	
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;

	@Override
	protected void onResume() {
		super.onResume();
		
		start = true;
		
		// Forces a fetch on the first tick after resuming instead of waiting a full period.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		
		// Posts a tick every second; the handler does the counting and network call on the thread
		// it was created on.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}});
		getThread.start();
		
		mapView.onResume();
	}
	
	private boolean start = false;
	private Handler mhandler = new Handler() {
		// Example: cutdown 1 → 0, so GetData runs and cutdown resets to 15, and the label shows
		// 15. The "#n" placeholder in the string resource receives the remaining ticks.
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				cutdown--;
				if(cutdown <= 0){
					GetData();
					cutdown = cutdowntime;
				}
				
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void viewDevice(int deviceid) {
		
		// Without a marker for this id nothing changes, so a device must have appeared in a
		// refresh first.
		FMarker target = dictMarker.get(deviceid);
		
		if (target == null) {
			return;
		}
		
		selectedMarker = target;
		location_device = selectedMarker.getPostion();
		
		mapView.showPop(selectedMarker);
		textview_address.setText("");
		
		linearLayout_address.setVisibility(View.VISIBLE);
		
		// Marker overlay ids are device ids as strings, matching dictDevice's keys.
		Location location = dictDevice.get(Integer.parseInt(selectedMarker.getOverlayId()));
		
		if(location == null){
			return;
		}
		
		AppData.GetInstance(this).setSelectedDevice(location.deviceid);
		AppData.GetInstance(this).setSelectedDeviceName(location.name);
		
		boolean find = false;
		Application application = (Application) this.getApplication();
		// Copies the matching entry's sendCommand into AppData; if no entry has this id,
		// "0-0-0-0-0" is stored instead.
		for(int i=0;i<Application.GetDeviceListArray().length();i++){
			try {
				JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);

				if(AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")){
					AppData.GetInstance(this).setCommand(obj.getString("sendCommand"));
					find =true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(!find){
			AppData.GetInstance(this).setCommand("0-0-0-0-0");
		}
		
		// The address request uses the position just stored from the marker.
		GetAddress(location_device);
	}

	@Override
	public void onWebServiceReceive(String webservice, int RequestID,
			String result) {
		switch(RequestID){
		case 0:
			try {
				// A JSON error anywhere leaves listDevice partly filled and skips posting the
				// refresh.
				JSONObject JSON = new JSONObject(result);
				// The list is rebuilt from each reply, while markers and dictDevice keep entries
				// for devices no longer listed.
				listDevice.clear();
				
				JSONArray array = JSON.getJSONArray("devices");    
		        int len=array.length(); 
		        
		        for(int i = 0;i < len;i ++) {
		        	JSONObject obj = array.getJSONObject(i);
		    		Location tempLocation = new Location();
		    		tempLocation.deviceid = obj.getInt("id");
					tempLocation.name = obj.getString("name");
					tempLocation.time = obj.getString("positionTime");
					tempLocation.lng =Double.parseDouble(obj.getString("lng"));
					tempLocation.lat = Double.parseDouble(obj.getString("lat"));
					tempLocation.course = obj.getString("course");
					tempLocation.speed = Double.parseDouble(obj.getString("speed"));
					tempLocation.isGPS = obj.getInt("isGPS");
					tempLocation.isStop = obj.getInt("isStop") == 1 ? true : false;
					tempLocation.StopTime = obj.getString("stm");
					
					tempLocation.strStatus = "";
					
					// A status with a dash holds a code and extra text: "2-abc" gives intStatus 2
					// and strStatus "abc", while "3" gives intStatus 3 with empty text.
					if(obj.getString("status").indexOf("-")>= 0){
						String[] temparray = obj.getString("status").split("-");
						tempLocation.intStatus = Integer.parseInt(temparray[0]);
						if(temparray.length > 1){
							tempLocation.strStatus = temparray[1];
						}
						
					}else{
						tempLocation.intStatus = obj.getInt("status");
					}

					listDevice.add(tempLocation);
		        }
		        
		        // Marker work happens in refreshhandler after the list is complete.
		        refreshhandler.sendEmptyMessage(0);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			if(result.length() > 0){
				linearLayout_address.setVisibility(View.VISIBLE);
				textview_address.setText(AppData.GetInstance(Monitoring.this).getSelectedDeviceName() + ":" + result);
			}else{
				linearLayout_address.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	private Handler refreshhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				// A device is skipped only when the cached entry matches status, course, latitude
				// and longitude.
				for(int i = 0;i < listDevice.size();i++){
					int deviceid = listDevice.get(i).deviceid;
					if(dictDevice.containsKey(deviceid) && 
							dictDevice.get(deviceid).intStatus == listDevice.get(i).intStatus  &&
							dictDevice.get(deviceid).course.equals(listDevice.get(i).course) &&
							dictDevice.get(deviceid).lat == listDevice.get(i).lat &&
							dictDevice.get(deviceid).lng == listDevice.get(i).lng){
						continue;
					}
					
					// Converts the server coordinates into the map's coordinate type.
					FLatLon latLng = FMapView.getYWLatLon(listDevice.get(i).lat, listDevice.get(i).lng);
					
					FMarker m = dictMarker.get(deviceid);
					if(m == null){
						m = new FMarker();
						m.setOverlayId(String.valueOf(deviceid));
						m.setType(FOverlay.Type_Marker_Rectangle_Circle);
						m.setOnMarkerClickListener(Monitoring.this);
						m.setTitle(listDevice.get(i).name);
						
						dictMarker.put(deviceid, m);
					}
					
					m.setPostion(latLng);
					
					FMarker deviceMarker = m;
					
					deviceMarker.setDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course), listDevice.get(i).intStatus));
					
					// The device saved in AppData feeds location_device. On the first refresh its
					// marker also becomes selectedMarker, so its pop-up opens.
					if(AppData.GetInstance(Monitoring.this).getSelectedDevice() == listDevice.get(i).deviceid){
						location_device = latLng;
						
						if(isFirstRequest)
							selectedMarker = deviceMarker;
					}
					
					String strStatus = "";
					// Codes 0–4 map to status strings; any other code leaves the text empty.
					switch (listDevice.get(i).intStatus) {
						case 0: strStatus = getResources().getString(R.string.notenabled); break;  //初始化
						case 1: strStatus = getResources().getString(R.string.movement);break; //运动
						case 2: strStatus = getResources().getString(R.string.stationary);break;//静止
						case 3: strStatus = getResources().getString(R.string.offline);break;   //离线
						case 4: strStatus = getResources().getString(R.string.arrears);break;   //欠费
					}

					if(listDevice.get(i).strStatus != null && listDevice.get(i).strStatus.length() > 0){
						strStatus += "\n" + listDevice.get(i).strStatus;
					}
					
					String isGPS = "";
					  {
						  // Positioning source label; values other than 0, 1, 2, 4 and 5 give an
						  // empty label.
						  switch(listDevice.get(i).isGPS)
						  {
						  case 0:
							  isGPS = "LBS";
							  break;
						  case 1:
							  isGPS = "GPS";
							  break;
						  case 2:
							  isGPS = "WIFI";
							  break;
						  case 4:
							  isGPS = "北斗";
							  break;
						  case 5:
							  isGPS = "GLONASS";
							  break;
						}
					  }
					
					String strPopText = 
							listDevice.get(i).name + " " + isGPS + " " + strStatus +
							"\n" + listDevice.get(i).time +
							"\n" + getResources().getString(R.string.speed) + ":" +  listDevice.get(i).speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(i).course)));
					
					if(listDevice.get(i).isStop && listDevice.get(i).StopTime != null && listDevice.get(i).StopTime.length() > 0){
						
						// StopTime is split as minutes: 1570 gives day 1, hour (1570−1440)/60 = 2,
						// minute 1570−1440−120 = 10. Hours are printed whenever days are, even
						// when zero.
						int day = Integer.parseInt(listDevice.get(i).StopTime) / (24*60);
						int hour = (Integer.parseInt(listDevice.get(i).StopTime) - day*24*60) / 60;
						int minute = Integer.parseInt(listDevice.get(i).StopTime) - (day*24*60) - hour*60;
						
						strPopText += "\n" + getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? day + getResources().getString(R.string.day):"") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute  + getResources().getString(R.string.minute);
					}
					
					m.setPopText(strPopText);
					mapView.setMarker(m);
					
					// Cached only after the marker is updated, so the next comparison sees what is
					// drawn.
					dictDevice.put(listDevice.get(i).deviceid, listDevice.get(i));
				}
				
				// Device mode recenters on every refresh but zooms to 16 only on the first;
				// overview mode fits all points only on the first refresh.
				if(location_type == 2 && location_device != null){
					FMapStatus mapStatus = new FMapStatus();
					mapStatus.setCenter(location_device);
					if(isFirstRequest)
						mapStatus.setZoom(16);
	 				mapView.setMapStatus(mapStatus);
				}else if(location_type == 0 && isFirstRequest){
					showAllPoint();
				}
				
				if(selectedMarker != null){
					mapView.showPop(selectedMarker);
				}
				
				// From here on, refreshes no longer rezoom or reassign selectedMarker.
				isFirstRequest = false;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Back without repeat opens the exit dialog. Back repeats are consumed, and every
     * other key-down event goes on to the default handling.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if(keycode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
       	 dialog();
       	 return true;
        }else{
   
       	 return keycode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keycode, event);
        }
   }
    
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
            // Confirming stops the Alert service, then ends the whole process rather than just
            // finishing the activity.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(Monitoring.this, Alert.class);
                stopService(intent);
           	 	android.os.Process.killProcess(android.os.Process.myPid());
           	 	System.exit(0);
            }});
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        builder.create().show();
        
    }

	@Override
	public void OnMarkerClick(FMarker selectedMarker){
		selectedDeviceIndex = -1;
		location_type = 2;
		button_location.setBackgroundResource(R.drawable.location_car);
		viewDevice(Integer.parseInt(selectedMarker.getOverlayId()));
		
		FMapStatus mapStatus = new FMapStatus();
		mapStatus.setCenter(selectedMarker.getPostion());
		mapView.setMapStatus(mapStatus);
	}
}
