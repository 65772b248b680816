/*
 * Replaces the Google Street View of PanoViewG with a Baidu PanoramaView. It overrides view
 * creation, the coordinate type sent to the server and the display call, and forwards the
 * lifecycle to the Baidu view. The inherited panoramaView stays null, so the parent's null-guarded
 * lifecycle calls do nothing here.
 */
package com.fw.gps.iottracking2.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.baidu.lbsapi.panoramaview.PanoramaView;

/**
 * 所选设备所在位置的全景 (百度)
 */
public class PanoViewB extends PanoViewG {
	private PanoramaView bdPanoramaView;

	@Override
	protected void createPanorama(FrameLayout container, Bundle savedInstanceState) {
		bdPanoramaView = new PanoramaView(this);
		container.addView(bdPanoramaView);
	}

	/** 坐标系: 百度全景用百度坐标 */
	@Override
	protected String getCoorType() {
		return "BaiDu";
	}

	@Override
	protected void showPanorama(double lat, double lng) {
		// The Baidu view receives the arguments in (lng, lat) order, the reverse of showPanorama's
		// parameters.
		bdPanoramaView.setPanorama(lng, lat);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bdPanoramaView.onResume();
	}

	@Override
	protected void onPause() {
		bdPanoramaView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		bdPanoramaView.destroy();
		super.onDestroy();
	}
}
