/*
 * A plain data holder for one recorded fingerprint: the position (x, y), level and heading of one
 * scan, together with the list of Measurement readings taken there. The positioning code and the
 * tests read and write its public fields directly, and toString gives the line that is saved and
 * loaded back.
 */
package com.example.positioning;

import java.util.ArrayList;

/**
 * The measurements of one Wi-Fi scan taken at a position on a level, with the user's heading.
 */
public class Fingerprint {
	
	public float x;
	
	public float y;
	
	public int level;
	
	public float heading;
	
	public ArrayList<Measurement> measures;
	
	public Fingerprint(float x, float y, int level, float heading, ArrayList<Measurement> measures) {
		this.x = x;
		this.y = y;
		this.level = level;
		this.heading = heading;
		this.measures = measures;
	}
	
	/**
	 * The text that UnityPlayerActivity.initializeFingerprints reads back:
	 * "fingerprint: x,y,level,heading" and " measure: mac, rssi" for each measurement.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("fingerprint: ");
		text.append(x).append(",").append(y).append(",").append(level).append(",").append(heading);
		// With an empty list the text ends after the heading, and a null list throws a
		// NullPointerException here.
		for (Measurement m : measures) {
			text.append(" measure: ").append(m.mac).append(", ").append(m.rssi);
		}
		return text.toString();
	}
}
