package com.fw.map;

import android.app.Fragment;

/**
 * 地图 Fragment 的基类: FMapView 及各地图视图
 */
public class FMapFragment extends Fragment {

	public FMapFragment() {
	}
}
