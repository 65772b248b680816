/*
 * Bundles a map view's zoom level, center point and northeast and southwest corner points, each
 * point held as an FLatLon.
 */
package com.fw.map;

/**
 * 地图状态
 * 中心点、放大级别 以及四周边界
 */
public class FMapStatus {
	
	/**
	 * 地图的四个边界
	 */
	private FLatLon northeast;
	private FLatLon southwest;
	/**
	 * 地图的中心点位置
	 */
	private FLatLon center = null;
	/**
	 * 地图的缩放级别
	 */
	private float zoom = -1;
	
	
	public FLatLon getNortheast() {
		return northeast;
	}

	/**
	 * The corner setters are protected, so only this package or subclasses can set the bounds,
	 * while center and zoom are public.
	 */
	protected void setNortheast(FLatLon northeast) {
		this.northeast = northeast;
	}

	public FLatLon getSouthwest() {
		return southwest;
	}

	protected void setSouthwest(FLatLon southwest) {
		this.southwest = southwest;
	}

	public FLatLon getCenter() {
		return center;
	}

	public void setCenter(FLatLon center) {
		this.center = center;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	
	public String toString(){
		// Zoom stays -1 and the points stay null until set, and null points print as the text
		// null.
		return "Zoom="+zoom+",Center=("+(center!=null?center.toString():"null")+")"
				+",NorthEast=("+(northeast!=null?northeast.toString():"null")+")"
				+",SouthWest=("+(southwest!=null?southwest.toString():"null")+")";
	}
}
