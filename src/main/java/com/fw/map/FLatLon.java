/*
 * Holds one point's latitude and longitude in the WGS84, GCJ02 and BD09 systems, starting from
 * whichever one the caller gives. The constructor fills WGS84 at once by converting through
 * CoordinateUtils, while GCJ02 and BD09 are filled on their first getter call and then kept in the
 * fields.
 */
package com.fw.map;

import com.fw.map.utils.CoordinateUtils;

/**
 * 
 * 标识一个点，封装四种点的底坐标
 */
public class FLatLon {
	/** 84坐标系 */
	public static final int WGS84 = 1;
	/** 火星坐标系 */
	public static final int GCJ02 = 2;
	/** 百度坐标系 */
	public static final int BD09 = 3;

	/** 默认的坐标系 */
	private double Lat;
	/** 默认的坐标系 */
	private double Lon;

	/** 84坐标系 */
	private double wGS84Lat;
	private double wGS84Lon;
	/** 火星坐标系 */
	private double gCJ02Lat;
	private double gCJ02Lon;
	/** 百度坐标系 */
	private double bD09Lat;
	private double bD09Lon;

	/**
	 * Lat and Lon keep the input as given. GCJ02 input fills GCJ02 and WGS84. BD09 input goes BD09
	 * to GCJ02 to WGS84, so all three are filled.
	 */
	public FLatLon(int type, double lat, double lon) {
		this.Lat = lat;
		this.Lon = lon;
		switch (type) {
		case WGS84:
			this.wGS84Lat = lat;
			this.wGS84Lon = lon;
			break;
		case GCJ02: {
			this.gCJ02Lat = lat;
			this.gCJ02Lon = lon;
			// CoordinateUtils takes longitude first and returns [lon, lat], so index 1 is stored
			// as latitude.
			double[] tem = CoordinateUtils.gcj02towgs84(gCJ02Lon, gCJ02Lat);
			this.wGS84Lat = tem[1];
			this.wGS84Lon = tem[0];
			break;
		}
		case BD09: {
			this.bD09Lat = lat;
			this.bD09Lon = lon;
			double[] tem = CoordinateUtils.bd09togcj02(bD09Lon, bD09Lat);
			this.gCJ02Lat = tem[1];
			this.gCJ02Lon = tem[0];
			double[] tems = CoordinateUtils.gcj02towgs84(gCJ02Lon, gCJ02Lat);
			this.wGS84Lat = tems[1];
			this.wGS84Lon = tems[0];
			break;
		}
		}
	}

	public double getWGS84Lat() {
		return wGS84Lat;
	}

	public double getWGS84Lon() {
		return wGS84Lon;
	}

	public double getGCJ02Lat() {
		initGCJ();
		return gCJ02Lat;
	}

	public double getGCJ02Lon() {
		initGCJ();
		return gCJ02Lon;
	}

	private void initGCJ() {
		// A 0,0 pair marks GCJ02 as not yet computed, so a point built from GCJ02 or BD09 skips
		// this conversion.
		if (this.gCJ02Lat == 0 && this.gCJ02Lon == 0) {
			double[] tem = CoordinateUtils.wgs84togcj02(wGS84Lon, wGS84Lat);
			this.gCJ02Lat = tem[1];
			this.gCJ02Lon = tem[0];
		}
	}

	public double getBD09Lat() {
		initBD09();
		return bD09Lat;
	}

	public double getBD09Lon() {
		initBD09();
		return bD09Lon;
	}

	private void initBD09() {
		if (this.bD09Lat == 0 && this.bD09Lon == 0) {
			// BD09 is derived from GCJ02, so GCJ02 is computed and cached first if it is still
			// unset.
			if (this.gCJ02Lat == 0 && this.gCJ02Lon == 0) {
				double[] gcj = CoordinateUtils.wgs84togcj02(wGS84Lon, wGS84Lat);
				this.gCJ02Lat = gcj[1];
				this.gCJ02Lon = gcj[0];
			}
			double[] tem = CoordinateUtils.gcj02tobd09(gCJ02Lon, gCJ02Lat);
			this.bD09Lat = tem[1];
			this.bD09Lon = tem[0];
		}
	}

	public double getLat() {
		return Lat;
	}

	public double getLon() {
		return Lon;
	}

	/**
	 * Calls the lazy getters, so printing also fills the cached GCJ02 and BD09 fields.
	 */
	public String toString() {
		return "WGS84Lat=" + getWGS84Lat() + ",WGS84Lon=" + getWGS84Lon()
				+ ",GCJ02Lat=" + getGCJ02Lat() + ",GCJ02Lon=" + getGCJ02Lon()
				+ ",BD09Lat=" + getBD09Lat() + ",BD09Lon=" + getBD09Lon();
	}
}
