/*
 * Finds the device's own position and opens a nearby search for a category such as hospitals or
 * banks. AppData's map type chooses the path: any value other than 1 uses the Baidu location
 * client with bd09ll coordinates and Baidu Maps, while 1 uses the Android LocationManager and a
 * Google Maps search page. onResume starts location updates and onPause stops them. Each listener
 * stores the first fix in location_baidu or location_android and then stops further updates. navi
 * builds the search link from that stored position and opens it in the Baidu app or in
 * NavigationView.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;

import java.util.List;

public class Navigation extends Activity {
	/**
	 * Created only when the map type is not 1 and null otherwise, which the lifecycle methods
	 * check.
	 */
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Set only when the map type is 1, so it is never set together with mLocClient.
	 */
	private LocationManager locationManager;

	/**
	 * Latest Baidu fix in micro-degrees; navi refuses to search until it is set.
	 */
	private GeoPoint location_baidu;

	/**
	 * Latest Android fix. It is seeded from the provider's last known location and may stay null.
	 */
	private Location location_android;

	/**
	 * Null when neither network nor GPS is enabled, in which case no updates are requested.
	 */
	private String locationProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (AppData.GetInstance(this).getMapType() != 1) {
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Asks for a fix every 10000 ms, but the listener stops the client after the first
			// one.
			option.setScanSpan(10000);
			mLocClient.setLocOption(option);
		} else {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Lists only enabled providers; network is preferred over GPS when both are on.
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				// 如果是网络定位
				locationProvider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				// 如果是GPS定位
				locationProvider = LocationManager.GPS_PROVIDER;
			}
			if (locationProvider != null) {
				location_android = locationManager.getLastKnownLocation(locationProvider);
			}
		}

		// Each button passes its localized category name to navi as the search text.
		findViewById(R.id.button_hospital).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Hospital));
			}
		});

		findViewById(R.id.button_parkinglot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Parkinglot));
			}
		});

		findViewById(R.id.button_stations).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Stations));
			}
		});

		findViewById(R.id.button_bank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Bank));
			}
		});

		findViewById(R.id.button_food).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Food));
			}
		});

		findViewById(R.id.button_hotel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Hotel));
			}
		});

		findViewById(R.id.button_supermarket).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Supermarket));
			}
		});

		findViewById(R.id.button_resort).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Resort));
			}
		});

		findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navi(getResources().getString(R.string.Bus));
			}
		});

	}

	@Override
	protected void onPause() {
		// Both location sources are stopped when the screen is left, so no updates arrive while it
		// is paused.
		if (mLocClient != null)
			mLocClient.stop();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {

		if (mLocClient != null)
			mLocClient.start();
		if (locationManager != null && locationProvider != null) {
			// Requests updates at most every 3000 ms or every 1 m of movement, until
			// onLocationChanged removes the listener.
			locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
		}

		super.onResume();
	}

	private void navi(String search) {
		try {
			Intent intent = null;
			String uri = null;
			if (AppData.GetInstance(this).getMapType() != 1) {
				// The Baidu path needs a fix; without one it shows a wait message and does
				// nothing.
				if (location_baidu == null) {
					Toast.makeText(this, "等待定位,请稍候再试", 3000).show();
					return;
				}
				// Uses the Baidu app through an intent URI when it is installed;
				// otherwise it opens the same search on Baidu's web API inside NavigationView.
				// Micro-degrees become degrees by dividing by 1E6, so 39915000 gives 39.915.
				// Results are limited to a 1500 m radius.
				if (isInstallByread("com.baidu.BaiduMap")) {
					uri = "intent://map/place/search?" + "query=" + search + "&location=" + location_baidu.getLatitudeE6() / 1E6 + ","
							+ location_baidu.getLongitudeE6() / 1E6 + "&" + "coord_type=bd09ll&radius=1500&referer="
							+ "ExampleCo|ExampleApp" + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					intent = Intent.getIntent(uri);
				} else {
					uri = "http://api.map.baidu.com/place/search?" + "query=" + search + "&location=" + location_baidu.getLatitudeE6() / 1E6 + ","
							+ location_baidu.getLongitudeE6() / 1E6 + "&" + "coord_type=bd09ll&radius=1500&output=html";
					intent = new Intent();
					intent.putExtra("url", uri);
					intent.putExtra("search", search);
					intent.setClass(this, NavigationView.class);
				}
				startActivity(intent);
			} else {
				// Without a fix the Google search is not centred on the user; with one it appends
				// @lat,lng and a zoom of 13.5.
				if (location_android == null) {
					uri = "https://www.google.com/maps/search/" + search + "/";
				} else {
					uri = "https://www.google.com/maps/search/" + search + "/" + "@" + location_android.getLatitude() + ","
							+ location_android.getLongitude() + "," + "13.5z";
				}
				intent = new Intent();
				intent.putExtra("url", uri);
				intent.putExtra("search", search);
				intent.setClass(this, NavigationView.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats a package as installed when the package manager knows it.
	 */
	private boolean isInstallByread(String packageName) {
		try {
			return getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 百度定位回调，保存位置后停止定位
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Degrees are stored as integer micro-degrees, truncating beyond six decimals, so
			// 39.9150007 becomes 39915000.
			location_baidu = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));

			Toast.makeText(Navigation.this, "定位完成", 3000).show();

			// Stops after the first fix, so the position is not refreshed until onResume starts
			// the client again.
			if (mLocClient != null) {
				mLocClient.stop();
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		}
	}

	LocationListener locationListener = new LocationListener() {

		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		// Provider被enable时触发此函数，比如GPS被打开
		@Override
		public void onProviderEnabled(String provider) {
		}

		// Provider被disable时触发此函数，比如GPS被关闭
		@Override
		public void onProviderDisabled(String provider) {
		}

		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		@Override
		public void onLocationChanged(Location location) {
			// Keeps only the first reported location and then unregisters; onResume registers the
			// listener again.
			location_android = location;
			Toast.makeText(Navigation.this, "定位完成", 3000).show();
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
		}
	};
}
