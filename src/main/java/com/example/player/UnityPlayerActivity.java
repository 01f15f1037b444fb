package com.example.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import com.example.positioning.DistanceReasoner;
import com.example.positioning.Fingerprint;
import com.example.positioning.Measurement;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unity activity that records Wi-Fi fingerprints at given coordinates, estimates the player's
 * position against them and counts steps from linear acceleration.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity 
	{
	///////////////////////////
	// Constants and fields
	///////////////////////////
	
	WifiManager wifiManager;
	
	WifiReceiver wifiRec;
	
	// true if new fingerprints should be recorded
	boolean record;
	
	// true if position calculation is requested
	boolean positioning;
	
	// x and y coordinates of the most recent fingerprint or requested position
	float record_x;
	float record_y;
	
	// orientation of the user
	float heading = 0;
	
	// acceleration-vector (x, y, z) received by sensors
	// currently just used for debugging
	float[] acceleration = new float[3];
	
	// the current level i.e. the floor the player is on
	int level;
	
	// the most recent position
	public Fingerprint position;
	
	// list containing all the wifi-fingerprints sensed up to now
	public volatile ArrayList<Fingerprint> fingerprints;
	
	// management of sensors
	SensorManager man;
	
	// the distance reasoner is comparing scans with stored fingerprints
	DistanceReasoner distanceReasoner;
	
	// some variables for the stepcounter, still have to check which ones are needed
	public ArrayList<Step> steps;
	
	/**
	 * Holds pairs: the step count, then the rounded z value; writeAcceleration relies on this
	 * even/odd layout.
	 */
	public ArrayList<Float> acc;
	
	float previousZ;
	
	float currentZ;
	
	float numSteps;
	
	static final float THRESHOLD = 0.5f;
	
	boolean cycle=false;
	
	private final SensorEventListener listener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// updates the orientation of the user
		// and the step counter
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch(event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				UnityPlayerActivity.this.updateOrientation(event.values[0]);
				break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				float z = event.values[2];
				UnityPlayerActivity.this.updateAcceleration(event.values[0], event.values[1], z);
				
				// Truncates z toward zero to one decimal, e.g. -0.57 gives -5 and then -0.5, which
				// does not count as a downswing, while -0.63 gives -0.6, which does.
				currentZ=(int)(z * 10)/10f;
				
				// downswing of the arm counts as a step
				if(currentZ<-THRESHOLD && cycle==false)
				{
					// cycle stays true until z rises above 0.5, so a swing counts one step however
					// many samples stay below -0.5.
					cycle=true;
					numSteps++;
					// Unity's Head object is told about every counted step.
					UnityPlayer.UnitySendMessage("Head", "MakeStep", "");
					steps.add(new Step((int)numSteps, previousZ, currentZ));
				}
				else if (currentZ>THRESHOLD)
				{
					cycle=false;
				}
				
				// Logs only when the rounded z differs from the last logged value, so still
				// periods add no entries.
				if (acc.size() == 0 || (acc.get(acc.size()-1) != currentZ)) {
				acc.add(numSteps);
				acc.add(currentZ);
				}
				
				// Kept as the rounded value and stored in the next Step as its previousZ.
				previousZ=currentZ;
				
				break;
			default:
				break;
			}
		}
	};
	
	///////////////////////////
	// Initialization, stopping, starting
	///////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText", "My Left Text");
		UnityPlayer.UnitySendMessage("PluginObject", "SetRightText", "My Right Text");
		
		// objects from the stepcounter (need to check what is needed and what not)
		steps = new ArrayList<Step>();
		// These lists must exist before onResume registers the listener and before the first scan
		// broadcast arrives.
		acc = new ArrayList<Float>();
		
		// recording fingerprints and start a list
		fingerprints = new ArrayList<Fingerprint>();
		
		// set the level to the 0 floor
		level = 0;
		
		// create new wifi receiver
		wifiRec = new WifiReceiver();
		// Registered here and removed in onDestroy, so scan results are still handled while the
		// activity is stopped.
		registerReceiver(wifiRec, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
    	man = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	
    	// record and positioning flags are false first
    	record = false;
    	positioning = false;
    	
    	// initialize distance reasoner
    	distanceReasoner = new DistanceReasoner();
	}
	
	// initialize fingerprints from their string representation
	protected void initializeFingerprints(String input) {
		
	// Each record starts with "fingerprint: " followed by "x,y,level,heading" and zero or more
	// "measure: mac, rssi" parts; element 0 is the text before the first marker and is skipped.
	String[] records = input.split("fingerprint: ");
	for (int i=1;i<records.length;i++) {
		String[] measures = records[i].split("measure: ");
		String[] location = measures[0].split(",");
		// create the fingerprint
		Fingerprint f = new Fingerprint(Float.parseFloat(location[0]),
				Float.parseFloat(location[1]), 
				Integer.parseInt(location[2]), 
				Float.parseFloat(location[3]),
				new ArrayList<Measurement>());
		// add the scanresults
		for (int j=1;j<measures.length;j++) {
			String[] m = measures[j].split(", ");
			// The rssi is parsed as a float and truncated, so "-60.0" reads as -60.
			f.measures.add(new Measurement(m[0], (int)Float.parseFloat(m[1])));
		}
		// Appends, so loaded fingerprints sit next to those already recorded and writeFingerprints
		// saves both.
		this.fingerprints.add(f);
	}
	}
	
	// update the headings that are read from the sensor
	protected void updateOrientation(float azimuth) {
		heading = azimuth;
		}
	
	// update the acceleration vector that is read from the sensor
	// currently just used for debugging of the step counter
	protected void updateAcceleration(float x, float y, float z) {
		acceleration[0] = x;
		acceleration[1] = y;
		acceleration[2] = z;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiRec);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The listener is removed first so no more samples are added to acc and steps while they
		// are written.
		man.unregisterListener(listener);
		// Both files are rewritten in full from the in-memory lists on every stop.
		writeAcceleration();
		writeFingerprints();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// All sensors share one listener; only orientation and linear acceleration events are
    	// handled, others fall to the default branch.
    	man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
    	man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    	// step counter
    	man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
    	man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
		}
	
	///////////////////////////
	// Bridge methods
	///////////////////////////
	
	// sets a flag that gives a signal to record a fingerprint
	public void setRecord(boolean record) {
		this.record = record;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	/**
	 * Returns a WifiManager WIFI_STATE_ constant, also before any recording or positioning request.
	 */
	public int getWifiManager() {
		if (wifiManager == null) wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		return this.wifiManager.getWifiState();
	}
	
	
	///////////////////////////
	// High level methods
	///////////////////////////
	
	// write acceleration & steps to file
	public void writeAcceleration() {
        // Writes only when external storage is mounted, otherwise nothing is saved; an existing
        // file is overwritten.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	File root = Environment.getExternalStorageDirectory();
        	File dir = new File(root.getAbsolutePath() + "/Oettingenstrasse");
        	if (!dir.exists()) dir.mkdir();
        	File file = new File(dir, "Acceleration.txt");
        	// put the information into a StringBuffer
        	StringBuffer textBuffer = new StringBuffer();
        	textBuffer.append("Acceleration:\n\n");
        	for(int i = 0; i<acc.size(); i++){
        		// Even entries are step counts, written as integers; odd entries are z values.
        		if(i%2==0){
        			textBuffer.append(String.valueOf(acc.get(i).intValue()));
        		}else{
        			textBuffer.append(String.valueOf(acc.get(i)));
        		}
        		textBuffer.append("\n");
        	}
        	textBuffer.append("\n\n");
    		textBuffer.append("Steps:\n\n");
    		for (Step s : steps) {
    			textBuffer.append(s.toString());
    			textBuffer.append("\n");
    		}
        	// create the file
        	String text = textBuffer.toString();
        	try {
        		FileOutputStream fileOutputStream = new FileOutputStream(file);
        		fileOutputStream.write(text.getBytes());
        		fileOutputStream.close();
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
	}
	
	// write all the recorded fingerprints to a file
	public void writeFingerprints() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	File root = Environment.getExternalStorageDirectory();
        	File dir = new File(root.getAbsolutePath() + "/Oettingenstrasse");
        	if (!dir.exists()) dir.mkdir();
        	File file = new File(dir, "Fingerprints.txt");	
        	// put the information into a StringBuffer
        	StringBuffer textBuffer = new StringBuffer();
    		for (Fingerprint f : fingerprints) {
    			textBuffer.append(f.toString());
    			textBuffer.append("\n");
    		}
        	// create the file
        	String text = textBuffer.toString();
        	try {
        		FileOutputStream fileOutputStream = new FileOutputStream(file);
        		fileOutputStream.write(text.getBytes());
        		fileOutputStream.close();
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
	}
	
	// scan for a new fingerprint at the given location
	// and add it to the fingerprints
	public void recordFingerprint(float x, float y) {
		// set the record flag
		// this informs the wifiReceiver to also add
		// a fingerprint to the list
		this.record = true;
		// The flag and the coordinates are set before the scan starts so the next results
		// broadcast uses them.
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		// store the coordinates
		record_x = x;
		record_y = y;
		// start a new wifi-scan
		wifiManager.startScan();
	}
	
	// determine the most likely location according 
	// to the current wifi-scan
	public void findPosition() {
		// set the position flag
		// this informs the wifiReceiver to calculate
		// the position from the next scan
		this.positioning = true;
		// The flag is set before the scan starts so the next results broadcast computes the
		// position.
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		// start a new wifi-scan
		wifiManager.startScan();
	}
	
	// this is registered when some new fingerprint is available
	class WifiReceiver extends BroadcastReceiver{
	
		/**
		 * Any scan results broadcast triggers this, including scans not started here. If both
		 * flags are set, one scan serves both, and recording runs first so the new fingerprint is
		 * already in the list used for positioning.
		 */
		public void onReceive(Context context, Intent intent) {
			// everytime new wifi-results become available
			if (wifiManager != null) {
				// building the list
				List<ScanResult> results = wifiManager.getScanResults();
				// add a fingerprint immediately if flag is set
				if (record) {
					// Level and heading are taken when the results arrive, the coordinates when
					// recording was requested.
					Fingerprint f = new Fingerprint(record_x, record_y, level, heading, new ArrayList<Measurement>());
					// add the measurements to the fingerprint
					for (ScanResult r : results) {
						f.measures.add(new Measurement(r.BSSID, r.level));
					}
					fingerprints.add(f);
					// Cleared after one use, so one request yields exactly one fingerprint.
					record = false;
					UnityPlayer.UnitySendMessage("PluginObject", "SetRightText", "Recorded Fingerprints: "
							+fingerprints.size());
					UnityPlayer.UnitySendMessage("PluginObject", "AddRightText", f.toString());
				}
				// if the position should be calculated, do so 
				if (positioning) {
					ArrayList<Measurement> measures = new ArrayList<Measurement>(
							results.size());
					for (ScanResult sr : results) {
						Measurement m = new Measurement(sr.BSSID, sr.level);
						measures.add(m);
					}
					float[] pos = distanceReasoner.ewknn(fingerprints, measures);
					
					// calculate position
					position = new Fingerprint(pos[0], pos[1], level, heading, measures);
					
					// Cleared after one use, so one request yields one position message.
					positioning = false;
					
					StringBuffer parameterText = new StringBuffer();
					// Message format is "x#y#" followed by the fingerprint text.
					parameterText.append(position.x).append("#").append(position.y).append("#").append(position.toString());
					UnityPlayer.UnitySendMessage("PluginObject", "SetPosition", parameterText.toString());
				}
			}
		}	
	}
	
	
	// class representing a step taken by the user
	// needed by step counter
	class Step {
		
		private int steps;
		
		private float previousZ;
		
		private float currentZ;
		
		/**
		 * steps is the step count at this step; previousZ and currentZ are the rounded z values.
		 */
		public Step(int steps, float previousZ, float currentZ){
			this.steps=steps;
			this.previousZ=previousZ;
			this.currentZ=currentZ;
		}
		
		@Override
		public String toString() {
			return "Steps: " + steps + "; " + previousZ + " , " + currentZ;
		}
		
	}
	
	}
