/*
 * Plain data holder for one circular zone; coordinates and radius stored as strings.
 */
package com.fw.gps.iottracking2.model;

public class Zone {

    public String lat;
    public String lng;
    public String name;
    public int id;
    public String createTime;
    public String radius;

}
