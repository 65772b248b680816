/*
 * Holds one map marker: a position, an int icon resource, a title, popup text and a click
 * listener, all set and read through plain accessors. A second int, nowDrawable, is kept apart
 * from drawable and is reachable only through protected accessors. The type code inherited from
 * FOverlay is never set here, so it stays 0 until setType is called.
 */
package com.fw.map;

public class FMarker extends FOverlay {
	
	/**
	 * Null until set; the field and setOnMarkerClickListener write the same reference, so callers
	 * must check for null before calling it.
	 */
	public OnMarkerClickListener onMarkerClickListener;
	
	private FLatLon postion;
	private int drawable;
	private String title;
	private String popText;
	
	private int nowDrawable;
	
	protected int getNowDrawable() {
		return nowDrawable;
	}
	protected void setNowDrawable(int nowDrawable) {
		this.nowDrawable = nowDrawable;
	}
	public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener){
		this.onMarkerClickListener = onMarkerClickListener;
	}

	/**
	 * Single-method callback that is handed the marker that was clicked.
	 */
	public interface OnMarkerClickListener
	{
	   public void OnMarkerClick( FMarker marker);
	}
	
	
	
	public int getDrawable() {
		return drawable;
	}
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}
	public FLatLon getPostion() {
		return postion;
	}
	public void setPostion(FLatLon postion) {
		this.postion = postion;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPopText() {
		return popText;
	}
	public void setPopText(String popText) {
		this.popText = popText;
	}
	
	
	
}
