/*
 * Gives the great-circle distance in meters between two latitude/longitude points in degrees,
 * using the haversine formula on a sphere of radius 6378.137 km.
 */
package com.fw.map.utils;

public class LocationUtils {
	  private static double EARTH_RADIUS = 6378.137;  

	  /**  
	   * 计算距离，返回单位：米  
	   * @param lat1 纬度1  
	   * @param lng1 经度1  
	   * @param lat2 纬度2  
	   * @param lng2 经度2  
	   */  
	  public static double getDistance(double lat1,double lng1, double lat2, double lng2){
	    double radLat1 = getRadian(lat1);  
	    double radLat2 = getRadian(lat2);  
	    double a = radLat1 - radLat2;  
	    double b = getRadian(lng1) - getRadian(lng2);  
	    // Example: points one degree of latitude apart on one meridian give a ≈ 0.017453 and b =
	    // 0, so s ≈ 0.017453 rad, about 111.32 km, or 111319 m.
	    double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +  
	     Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b/2),2)));  
	    s = s * EARTH_RADIUS;  
	    s = s * 1000;  
	    return s;  
	  }  
	    /** 
	     * 角度转弧度 
	     */  
	  private static double getRadian(double currentRadian) {  
	        return currentRadian*Math.PI/180.0;  
	    }  
}
