/*
 * Builds latitude/longitude bounds from two corners given in any order.
 */
package com.fw.map.utils;

public class Rectangle {
	//矩形区域
	public double West;
	public double North;
	public double East;
	public double South;
	public Rectangle(double fromLatitude, double fromLongitude, double toLatitude,double toLongitude) {
		super();
		// Example: corners (30,120) and (20,110) give West 110, North 30, East 120, South 20.
		this.West = Math.min(fromLongitude, toLongitude);
		this.North = Math.max(fromLatitude, toLatitude);
		this.East = Math.max(fromLongitude, toLongitude);
		this.South = Math.min(fromLatitude, toLatitude);
	}
	
}
