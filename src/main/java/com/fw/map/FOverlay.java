/*
 * Base for every map overlay in this package. Each instance gets a fresh random UUID string as its
 * id, plus an int type code, an opaque object and an untyped view. The constructor is
 * package-private, so only classes in com.fw.map can extend it.
 */
package com.fw.map;

import java.util.UUID;

public abstract class FOverlay 
{
    /**
     * Marker shapes use codes 1 to 4 and lines use 11.
     */
    public static int Type_Marker_Circle = 1;
    public static int Type_Marker_Triangle = 2;
    public static int Type_Marker_Rectangle_Circle = 3;
    public static int Type_Marker_Rectangle_Triangle = 4;
    public static int Type_Line = 11;

	private Object object;
	private Object markerView;
	private String overlayId;
	private int type;
	
	
	FOverlay() {
		super();
		this.overlayId = UUID.randomUUID().toString();
	}
	public String getOverlayId() {
		return overlayId;
	}
	/**
	 * Replacing the id drops the generated UUID, and nothing here checks that the new id is
	 * unique.
	 */
	public void setOverlayId(String overlayId) {
		this.overlayId = overlayId;
	}
	protected Object getObject() {
		return object;
	}
	protected void setObject(Object object) {
		this.object = object;
	}
	public Object getMarkerView() {
		return markerView;
	}
	public void setMarkerView(Object markerView) {
		this.markerView = markerView;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	
}
