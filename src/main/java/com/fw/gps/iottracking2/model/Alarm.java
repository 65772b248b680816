/*
 * Plain data holder for one alarm entry, exposed through public fields.
 */
package com.fw.gps.iottracking2.model;

public class Alarm {

    public int id;
    public String deviceName;
    public String time;
    public String alarmType;
    public boolean read;
    public String reTime;

}
