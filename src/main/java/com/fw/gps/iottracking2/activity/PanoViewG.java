/*
 * Shows Google Street View at the selected device's last position. onCreate builds the view
 * through createPanorama, then requests the position with GetData. The server result and the
 * panorama-ready callback may arrive in either order, so each stores its half (position or
 * panorama), and whichever comes second calls setPosition. Subclasses replace createPanorama,
 * getCoorType and showPanorama to use another panorama engine.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * 所选设备所在位置的街景 (谷歌)
 */
public class PanoViewG extends Activity implements WebService.WebServiceListener, OnStreetViewPanoramaReadyCallback {
	private StreetViewPanoramaView panoramaView;
	private StreetViewPanorama panorama;
	private LatLng position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panoview);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The view is built before GetData so a panorama exists to receive the position.
		createPanorama((FrameLayout) findViewById(R.id.panoView), savedInstanceState);
		GetData();
	}

	protected void createPanorama(FrameLayout container, Bundle savedInstanceState) {
		panoramaView = new StreetViewPanoramaView(this);
		container.addView(panoramaView);
		// StreetViewPanoramaView needs its own onCreate with the saved state before use; onResume,
		// onPause and onDestroy are forwarded below for the same reason.
		panoramaView.onCreate(savedInstanceState);
		panoramaView.getStreetViewPanoramaAsync(this);
	}

	/** 坐标系: 谷歌街景用火星坐标 */
	protected String getCoorType() {
		return "Google";
	}

	private void GetData() {
		// Requests GetTracking for the selected device. MapType carries getCoorType(), so the
		// server returns lat and lng in the coordinate system this panorama engine expects.
		WebService webService = new WebService(this, 0, true, "GetTracking");
		HashMap<String, Object> proMap = new HashMap<String, Object>();
		proMap.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		proMap.put("Model", 0);
		proMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		proMap.put("MapType", getCoorType());
		proMap.put("Language", Locale.getDefault().toString());
		webService.addWebServiceListener(this);
		webService.SyncGet(proMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Only state 0 moves the panorama. Any other state, or a JSONException, leaves the
			// view unchanged without a message. lat and lng arrive as strings and are converted
			// with Double.parseDouble.
			if (json.getInt("state") == 0) {
				showPanorama(Double.parseDouble(json.getString("lat")), Double.parseDouble(json.getString("lng")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void showPanorama(double lat, double lng) {
		// The position is kept even when the panorama is not ready yet, so
		// onStreetViewPanoramaReady can apply it later.
		position = new LatLng(lat, lng);
		if (panorama != null) {
			panorama.setPosition(position);
		}
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
		// Counterpart of showPanorama: if the position arrived first, it is applied now.
		panorama = streetViewPanorama;
		if (position != null) {
			panorama.setPosition(position);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null check because a subclass such as PanoViewB never creates panoramaView.
		if (panoramaView != null) {
			panoramaView.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (panoramaView != null) {
			panoramaView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (panoramaView != null) {
			panoramaView.onDestroy();
		}
		super.onDestroy();
	}
}
