/*
 * Plain holder for one audio record, filled by its caller and read by AudioAdapter. The id goes
 * into the comma-joined batch-delete string, path goes to MediaPlayer, date and address are
 * displayed, and time is shown with a trailing double quote. fromMe picks the side and the bubble.
 * With no equals or hashCode, sets compare instances by identity.
 */
package com.fw.gps.iottracking2.audio;

/**
 * 一条录音: 编号, 地址(Path), 时间, 录音地点, 时长(秒), 是否本人(App)发起
 */
public class AudioModel {
    private String id;
    private String path;
    private String date;
    /**
     * May be null; the adapter then shows an empty string.
     */
    private String address;
    private String time;
    private boolean fromMe;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }
}
