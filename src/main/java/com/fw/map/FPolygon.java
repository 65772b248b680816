/*
 * Line-style overlay holding a color, a width, a list of points and a texture flag. The
 * constructor sets its type to Type_Line, which is 11.
 */
package com.fw.map;

import java.util.List;

public class FPolygon extends FOverlay  {

	private int color;
	private int witdh;
	private List<FLatLon> points;

	private boolean enableTexture;


	public FPolygon() {
		super();
		this.setType(Type_Line);
	}

	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getWitdh() {
		return witdh;
	}
	public void setWitdh(int witdh) {
		this.witdh = witdh;
	}
	public List<FLatLon> getPoints() {
		return points;
	}
	/**
	 * Stores the caller's list reference as given, so later changes to that list show through
	 * getPoints.
	 */
	public void setPoints(List<FLatLon> points) {
		this.points = points;
	}
	public boolean isEnableTexture() {
		return enableTexture;
	}
	public void setEnableTexture(boolean enableTexture) {
		this.enableTexture = enableTexture;
	}
	

	

	
}
