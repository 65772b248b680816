/*
 * Callers drive any implementing map view through one set of calls. View state and overlays are
 * passed as model objects such as FMapStatus, FMarker, FPolygon and FLatLon lists. The nested
 * one-method interfaces are the callback shapes for status changes, load completion, own-location
 * fixes, pop-up clicks and address strings.
 */
package com.fw.map;

import java.util.List;

/**
 * 地图视图: FMapView 与百度, 谷歌, 高德三种地图共同的接口
 */
public interface IFMapView {

	//谷歌瓦片地址(高德地图类型4的图层)
	String Tile_Google_Standard = LocalTileTileProvider.Tile_Google_Standard;
	/**
	 * Both constants alias the URL templates in LocalTileTileProvider, so code holding only this
	 * interface can pass them on as that provider's template.
	 */
	String Tile_Google_Satellite = LocalTileTileProvider.Tile_Google_Satellite;

	interface OnFMapStatusChangedListener {
		void OnFMapStatusChanged(FMapStatus status);
	}

	interface OnFMapLoadedListener {
		void OnFMapLoaded();
	}

	interface OnFMyLocationListener {
		void onReceiveLocation(FLatLon pos);
	}

	interface OnPopClickListener {
		void OnPopClick(FMarker marker);
	}

	interface OnGeocodeListener {
		void OnGeocode(String addr);
	}

	void setOnFMapStatusChangedListener(OnFMapStatusChangedListener listener);

	void setOnFMapLoadedListener(OnFMapLoadedListener listener);

	void setOnFMyLocationListener(OnFMyLocationListener listener);

	void setOnPopClickListener(OnPopClickListener listener);

	void setOnGeocodeListener(OnGeocodeListener listener);

	void setMapStatus(FMapStatus status);

	void setMapType(int mapType, int tileType);

	void setZoom(float zoom);

	FMapStatus getMapStatus();

	float getMaxZoomLevel();

	float getMinZoomLevel();

	boolean isSupoortSmoothMove();

	void setMyLocationEnabled(boolean enable);

	void setMyLocationCompassEnable(boolean enable);

	void setMarker(FMarker marker);

	void removeMarker(FMarker marker);

	void setPolygon(FPolygon polygon);

	void removePolygon(FPolygon polygon);

	void removeAll();

	void showAll(List<FLatLon> latlngs);

	void showPop(FMarker marker);

	void hiddenPop();

	void getGeocode(FLatLon latLon);

	void onDestroy();

	void onPause();

	void onResume();
}
