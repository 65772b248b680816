/*
 * Lets the user create or edit a circular geofence: the point under the map's centre becomes the
 * fence centre, and the seek bar sets the radius in 100 m steps. A RingView fixed at the middle of
 * the map is resized to show that radius in pixels. onCreate reads any existing fence from the
 * intent, builds the map fragment, wires the listeners and finally calls GetData to request the
 * device's last position. The reply is parsed into a Location and passed through refreshhandler,
 * which places the device marker. Saving sends SaveGeofence, and onWebServiceReceive tells the two
 * replies apart by tag 0 (save) or 1 (position).
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.Location;
import com.fw.gps.iottracking2.model.RingView;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.CaseData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.IFMapView;
import com.fw.map.utils.LocationUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements WebService.WebServiceListener,
		View.OnClickListener {
	private RelativeLayout relativeLayout_map;
	private Location location;
	private TextView textView_Radius;
	private SeekBar seekBar_Radius;
	private RingView ringView;
	private EditText edtit_name;
	/**
	 * 地图对象
	 */
	private FMapView mapView = null;
	/**
	 * isFirstLoc stays true until the first valid phone fix arrives, and isFirstRequest until the
	 * first device reply is handled; both are cleared early when an existing fence gives a
	 * starting centre.
	 */
	boolean isFirstLoc = true;
	boolean isFirstRequest = true;
	/**
	 * lat and lng are filled only from the intent and stay 0 for a new fence, so a 0 here means
	 * the initial centring is left to the location callbacks.
	 */
	private double lat;
	private double lng;
	/**
	 * Follow mode read by the map callbacks: 1 keeps the map on the phone's position, 2 keeps it
	 * on the device, and 0 follows neither.
	 */
	private int location_type = 0;
	/**
	 * Zoom level seen by the last setRadius call; the status listener compares against it so the
	 * ring is recomputed only when the zoom changes.
	 */
	private float zoom;
	private FLatLon location_person;
	private FLatLon location_device;
	private FMarker marker;
	Drawable mark;
	/**
	 * Sent as GeofenceID on save: 0 for a new fence, otherwise the id passed in the intent.
	 */
	private int GeofenceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题栏  
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.devicezonepoint);

		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);

		edtit_name = ((EditText) findViewById(R.id.editText_name));

		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_zoomin).setOnClickListener(this);
		findViewById(R.id.button_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_watchlocat).setOnClickListener(this);
		findViewById(R.id.btn_mlocat).setOnClickListener(this);

		Intent intent = this.getIntent();
		GeofenceID = 0;
		// The "New" extra defaults to true, so an intent without it opens in add mode and ignores
		// the coordinate extras.
		if (!intent.getBooleanExtra("New", true)) {
			if (intent.getStringExtra("lat") != null
					&& intent.getStringExtra("lat").length() > 0)
				lat = Double.parseDouble(intent.getStringExtra("lat"));
			if (intent.getStringExtra("lng") != null
					&& intent.getStringExtra("lng").length() > 0)
				lng = Double.parseDouble(intent.getStringExtra("lng"));

			GeofenceID = intent.getIntExtra("id", 0);
			edtit_name.setText(intent.getStringExtra("name"));
			textView_Title.setText(getResources().getString(
					R.string.editelEctronic));
		} else {
			textView_Title
					.setText(getResources().getString(R.string.addElectronic));
		}

		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);

		// Converts metres to seek bar steps, the inverse of (progress + 1) * 100 used elsewhere;
		// for example "500" gives 500 / 100 - 1 = 4.
		if (intent.getStringExtra("radius") != null
				&& intent.getStringExtra("radius").length() > 0)
			seekBar_Radius.setProgress((int) ((Double.parseDouble(intent
					.getStringExtra("radius")) / 100) - 1));

		mapView = FMapView.newInstance();
		mapView.setMyLocationEnabled(true);

		// setRadius reads the map's visible bounds, so its first call waits until the map reports
		// it has loaded.
		mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {

			@Override
			public void OnFMapLoaded() {
				setRadius();
			}
		});
		// 地图处理代码
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.mapView, mapView);
		fragmentTransaction.commit();

		// Only an existing fence with both coordinates non-zero is centred at zoom 12, and the
		// first-time flags are cleared so later location callbacks do not move the view away from
		// it.
		if (lat != 0 && lng != 0) {
			isFirstLoc = false;
			isFirstRequest = false;
			FLatLon location = FMapView.getYWLatLon(lat,lng);
			FMapStatus mapStatus = new FMapStatus();
			mapStatus.setCenter(location);
			mapStatus.setZoom(12f);
			mapView.setMapStatus(mapStatus);
		}

		// While following a target (type 1 or 2), any pan that moves the centre more than 0.00001
		// degrees from it snaps back. Because the ring's pixel size depends on scale, a zoom
		// change triggers setRadius.
		mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
			@Override
			public void OnFMapStatusChanged(FMapStatus mapstaus) {
				FLatLon location = null;
				if (location_type == 1) {
					location = location_person;
				} else if (location_type == 2) {
					location = location_device;
				}

				if (location != null
						&& ((Math.abs(location.getWGS84Lat()
								- mapstaus.getCenter().getWGS84Lat()) > 0.00001) || (Math
								.abs(location.getWGS84Lon()
										- mapstaus.getCenter().getWGS84Lon()) > 0.00001))) {
					mapstaus = new FMapStatus();
					mapstaus.setCenter(location);
					mapView.setMapStatus(mapstaus);
				}
				if (zoom != mapstaus.getZoom()) {
					setRadius();
				}
			}
		});

		mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener() {

			@Override
			public void onReceiveLocation(FLatLon location) {
				// Rejects null fixes and fixes within 1e-8 degrees of 0,0 on both axes, so an
				// empty position never replaces location_person.
				if (location == null
						|| (location.getWGS84Lat() == 0 && location
								.getWGS84Lon() == 0)
						|| ((location.getWGS84Lat() < 0.00000001
								&& location.getWGS84Lon() < 0.00000001
								&& location.getWGS84Lat() > -0.00000001 && location
								.getWGS84Lon() > -0.00000001))) {
					return;
				}

				location_person = location;

				// On the first usable fix with no follow mode, the view frames the phone and, if
				// already known, the device.
				if (location_type == 0 && isFirstLoc) {
					showAllPoint();
				} else if (location_type == 1) {
					FMapStatus mapStatus1 = new FMapStatus();
					mapStatus1.setCenter(location_person);
					mapView.setMapStatus(mapStatus1);
				}

				isFirstLoc = false;
			}
		});

		// The ring is added centred in the map container with wrap_content size, and setRadius
		// later gives it an explicit size.
		this.ringView = new RingView(this);
		relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl1.addRule(RelativeLayout.CENTER_VERTICAL);

		relativeLayout_map.addView(ringView, rl1);

		findViewById(R.id.button_increase).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Steps one 100 m unit up to the bar's maximum. setProgress also fires
						// onProgressChanged, which calls setRadius as well.
						if (seekBar_Radius.getProgress() < seekBar_Radius
								.getMax()) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() + 1);
							setRadius();
						}
					}
				});

		findViewById(R.id.button_reduce).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (seekBar_Radius.getProgress() > 0) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() - 1);
							setRadius();
						}
					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						FMapStatus mapStatus = mapView.getMapStatus();
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							// The second argument is 2 when the box is checked and 1 when it is
							// not, and the current map type is passed through unchanged.
							mapView.setMapType(mapView.getMapType(), 2);
						} else {
							mapView.setMapType(mapView.getMapType(), 1);
						}
					}
				});

		seekBar_Radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setRadius();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// The position request is made last, after every listener it relies on has been
		// registered.
		GetData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mlocat:
			if (location_person != null) {
				FMapStatus mapStatus1 = new FMapStatus();
				mapStatus1.setZoom(16f);
				mapStatus1.setCenter(location_person);
				mapView.setMapStatus(mapStatus1);
			}

			break;
		case R.id.btn_watchlocat:
			if (location_device != null) {
				FMapStatus mapStatus1 = new FMapStatus();
				mapStatus1.setZoom(16f);
				mapStatus1.setCenter(location_device);
				mapView.setMapStatus(mapStatus1);
			}
			break;
		case R.id.button_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.button_save:
			// trim() returns a string rather than null, so the length test is what rejects a blank
			// name.
			if (edtit_name.getText().toString().trim() == null
					|| edtit_name.getText().toString().trim().length() == 0) {
				Toast.makeText(this, R.string.name_empty, 3000).show();
				return;
			}
			// 获取地图中点坐标
			FLatLon lL = mapView.getMapStatus().getCenter();

			// The map's own coordinates are sent, not WGS84, and MapType tells the server which
			// coordinate system they use.
			double lat = lL.getLat();
			double lng = lL.getLon();
			double radius = 0;
			try {
				// Progress 4 gives (4 + 1) * 100 = 500 m. Since progress is at least 0, the result
				// is at least 100.
				radius = (seekBar_Radius.getProgress() + 1) * 100;
				if (radius < 100) {
					Toast.makeText(this, R.string.radius_error_100, 3000)
							.show();
					return;
				}
			} catch (Exception ex) {
				Toast.makeText(this, R.string.radius_error, 3000).show();
				return;
			}

			// Tag 0 marks this call as the save in onWebServiceReceive.
			WebService webService = new WebService(this,
					0, true, "SaveGeofence");

			HashMap<String, Object> proMap = new HashMap<String, Object>();
			// Login type 0 sends the stored user id, and any other login type sends -1.
			if (AppData.GetInstance(this).getLoginType() == 0) {
				proMap.put("UserID", AppData.GetInstance(this).getUserId());
			} else {
				proMap.put("UserID", -1);
			}
			proMap.put("DeviceID", AppData.GetInstance(this)
					.getSelectedDevice());
			proMap.put("GeofenceName", edtit_name.getText().toString().trim());
			proMap.put("Remark", "");
			proMap.put("Lat", String.valueOf(lat));
			proMap.put("Lng", String.valueOf(lng));
			proMap.put("Radius", String.valueOf(radius));
			proMap.put("GeofenceID", GeofenceID);
			proMap.put("MapType", FMapView.getYWCoorType());

			webService.addWebServiceListener(this);
			webService.SyncGet(proMap);
			break;
		case R.id.button_zoomin:
			// After each zoom step, the button that reached its limit is disabled and the opposite
			// button is re-enabled.
			this.mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
			if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel())
				findViewById(R.id.button_zoomin).setEnabled(false);

			findViewById(R.id.button_zoomout).setEnabled(true);
			break;
		case R.id.button_zoomout:
			this.mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
			if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel())
				findViewById(R.id.button_zoomout).setEnabled(false);

			findViewById(R.id.button_zoomin).setEnabled(true);
			break;
		default:
			break;
		}
	}

	/**
	 * When both positions are known, the view is fitted to show both; when only one is known, it
	 * is centred at zoom 16.
	 */
	private void showAllPoint() {
		if (location_person != null && location_device != null) {
			List<FLatLon> llList = new LinkedList<FLatLon>();
			llList.add(location_device);
			llList.add(location_person);

			this.mapView.showAll(llList);
		} else if (location_device != null) {
			FMapStatus mapStatus1 = new FMapStatus();
			mapStatus1.setZoom(16f);
			mapStatus1.setCenter(location_device);
			mapView.setMapStatus(mapStatus1);
		} else if (location_person != null) {
			FMapStatus mapStatus1 = new FMapStatus();
			mapStatus1.setZoom(16f);
			mapStatus1.setCenter(location_person);
			mapView.setMapStatus(mapStatus1);
		}
	}

	/**
	 * Records the current zoom, updates the radius label and converts the radius from metres to
	 * on-screen pixels for the ring.
	 */
	private void setRadius() {
		zoom = mapView.getMapStatus().getZoom();

		int lengthOfScreen = relativeLayout_map.getWidth();
		int progress = seekBar_Radius.getProgress();
		int radius = (progress + 1) * 100;

		textView_Radius.setText(getResources().getString(R.string.radius) + " "
				+ radius + " m");

		// Distance along the northeast latitude between the east and west edges, i.e. the real
		// width of the visible map in metres.
		double mkMaxLength = LocationUtils.getDistance(mapView.getMapStatus()
				.getNortheast().getWGS84Lat(), mapView.getMapStatus()
				.getNortheast().getWGS84Lon(), mapView.getMapStatus()
				.getNortheast().getWGS84Lat(), mapView.getMapStatus()
				.getSouthwest().getWGS84Lon());

		// 半径换算成像素：半径 / 地图宽度对应的实际距离 * 地图宽度
		double fpx = radius / mkMaxLength * lengthOfScreen;

		// Example: a map 1080 px wide spanning 5400 m with a 500 m radius gives 500 / 5400 * 1080
		// = 100 px, so the ring is 200 × 200.
		ringView.radius = fpx;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ringView
				.getLayoutParams();
		// The cast applies to fpx before doubling, so the size is an even whole number of pixels.
		lp.width = (int) fpx * 2;
		lp.height = (int) fpx * 2;

		// Equal margins on opposite sides keep the ring centred on the map's middle, the same
		// point that save reads as the fence centre.
		lp.setMargins((relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2,
				(relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2);
		ringView.setLayoutParams(lp);
	}

	/**
	 * Tag 1 marks this as the position request, and MapType asks for coordinates in the map's
	 * system.
	 */
	private void GetData() {
		WebService webService = new WebService(this,
				1, false, "GetTracking");

		HashMap<String, Object> proMap = new HashMap<String, Object>();
		proMap.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		proMap.put("Model", 0);
		// 获取时区
		proMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		proMap.put("MapType", FMapView.getYWCoorType());
		proMap.put("Language", Locale.getDefault().toString());

		webService.addWebServiceListener(this);
		webService.SyncGet(proMap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mapView.onResume();
	}

	@Override
	public void onWebServiceReceive(String webMethod, int WebMethodTag,
			String result) {
		// The save reply is read as an integer: above 0 means success, and result code 1 tells the
		// calling screen to refresh; otherwise the screen stays open.
		if (WebMethodTag == 0) {
			if (Integer.parseInt(result) > 0) {
				Toast.makeText(this, R.string.saveSucess, 3000).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(this, R.string.savefailed, 3000).show();
			}
		} else if (WebMethodTag == 1) {
			try {
				JSONObject js = new JSONObject(result);
				int state = js.getInt("state");
				// The Location is built only when state is 0, but the handler is messaged in every
				// case.
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					location.time = js.getString("positionTime");
					location.lng = Double.parseDouble(js.getString("lng"));
					location.lat = Double.parseDouble(js.getString("lat"));
					location.course = js.getString("course");
					location.speed = Double.parseDouble(js.getString("speed"));
					location.isStop = js.getInt("isStop") == 1;

					location.strStatus = "";
					// A status such as "3-text" yields intStatus 3 and strStatus "text", while a
					// plain value is read directly as an int.
					if (js.getString("status").indexOf("-") >= 0) {
						String[] strs = js.getString("status").split("-");
						location.intStatus = Integer.parseInt(strs[0]);
						if (strs.length > 1)
							location.strStatus = strs[1];
					} else {
						location.intStatus = js.getInt("status");
					}
				}
				// The Handler was created while the activity was being constructed, so its map and
				// marker work runs on that thread's looper rather than inside the web service
				// callback.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private Handler refreshhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Converts the reported latitude and longitude into the map's coordinate type
				// before the position is shown or followed.
				location_device = FMapView.getYWLatLon(location.lat,location.lng);

				// A single marker with the id "marker" is created once and moved on later replies,
				// so setMarker updates it instead of adding another.
				if (marker == null) {
					marker = new FMarker();
					marker.setOverlayId("marker");
					marker.setType(FOverlay.Type_Marker_Circle);
				}

				marker.setPostion(location_device);
				marker.setDrawable(CaseData.returnIconInt(
								Integer.parseInt(location.course),
								location.intStatus));
				mapView.setMarker(marker);

				// In device-follow mode the map is re-centred on every reply but set to zoom 16
				// only on the first. With no follow mode, both points are framed once.
				if (location_type == 2) {
					FMapStatus mapStatus1 = new FMapStatus();
					mapStatus1.setCenter(location_device);

					if (isFirstRequest)
						mapStatus1.setZoom(16f);

					mapView.setMapStatus(mapStatus1);
				} else if (location_type == 0 && isFirstRequest) {
					showAllPoint();
				}

				isFirstRequest = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused text field, the keyboard is hidden before the event is
		// passed on as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch falls outside its
	 * bounds in the window. The comparisons are strict, so a touch exactly on an edge counts as
	 * outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
