/*
 * Forwards calls from Unity to the current activity, cast once when a Bridge is built;
 * recordFingerprint and findPosition only start a wifi scan, and their results arrive later
 * through the activity's receiver.
 */
package com.example.player;

import com.unity3d.player.UnityPlayer;

public class Bridge {

	///////////////////////////
	// Constants and fields
	///////////////////////////
	
	UnityPlayerActivity act = (UnityPlayerActivity)UnityPlayer.currentActivity;
	
	public Bridge() {
			}
	
	///////////////////////////
	// Bridge methods
	///////////////////////////
	
	public void initializeFingerprints(String input) {
		act.initializeFingerprints(input);
	}
	
	public int getLevel() {
		return act.getLevel();
	}
	
	public void setLevel(int level) {
		act.setLevel(level);
	}
	
	public float[] getRecord() {
		return new float[] {act.record_x, act.record_y};
	}
	
	public float[] getAcceleration() {
		// Returns the activity's live array, so later sensor updates show through it.
		return act.acceleration;
	}
	
	public int getWifiManager() {
		return act.getWifiManager();
	}
	
	public void recordFingerprint(float x, float y) {
		act.recordFingerprint(x, y);
	}
	
	public void findPosition() {
		act.findPosition();
	}
	
	public String getLastFingerprint() {
		// With no fingerprints yet, get(-1) throws IndexOutOfBoundsException.
		return act.fingerprints.get(act.fingerprints.size()-1).toString();
	}
}
