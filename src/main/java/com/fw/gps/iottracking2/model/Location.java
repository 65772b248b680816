/*
 * Plain holder for one device's position and status, with public fields filled and read elsewhere
 * and no logic of its own.
 */
package com.fw.gps.iottracking2.model;

import com.fw.map.FLatLon;

public class Location {

    public int deviceid;
    public String name;
    public String time;
    public double lat;
    public double lng;
    public String course;
    public double speed;
    public boolean isStop;
    public int isGPS;
    public String StopTime;
    public int intStatus;
    public String strStatus;
    public FLatLon latlon;
    public double mileages;
    public String ICCID;
    public String VIN;
    public String work;
    public String OfflineTime;

}
