/*
 * One access point's reading in a Fingerprint's list: its mac string and its integer rssi.
 */
package com.example.positioning;

/**
 * The signal strength of one access point, identified by its mac address, in one scan.
 */
public class Measurement {
	
	public String mac;
	
	public int rssi;
	
	public Measurement(String mac, int rssi) {
		this.mac = mac;
		this.rssi = rssi;
	}
}
