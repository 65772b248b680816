package com.fw.gps.iottracking2.util;

public class LocationUtils {
    private static double EARTH_RADIUS = 6378.137;

    /**
     * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
     * @param lat1  第一点south-north坐标，纬度
     * @param lng1  第一点west-east坐标，经度
     * @param lat2  第二点south-north坐标，纬度
     * @param lng2  第二点west-east坐标，经度
     * @return      单位为米
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = getRadian(lat1);
        double radLat2 = getRadian(lat2);
        double a = radLat1 - radLat2;
        double b = getRadian(lng1)-getRadian(lng2);

        double dist = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        dist = dist * EARTH_RADIUS;
        dist = dist * 1000;

        return dist;
    }

    /**
     * 角度转弧度
     * @param d 坐标度数
     * @return 对应的弧度
     */
    private static double getRadian(double d){
        return d * Math.PI / 180.0;
    }
}
