/*
 * Drives the plug-in's activity through the calls Unity makes. Each test launches the launcher
 * activity with four shadow sensors and a temporary external storage root, and captures
 * System.out, where UnityPlayer.UnitySendMessage prints its lines. The tests then feed in fake
 * scans and sensor events and check the activity's public fields and the printed messages. A scan
 * test must keep this order: set the results, call the Bridge, then idle the main looper.
 */
package com.example.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.example.positioning.Fingerprint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The plug-in's jobs as Unity drives them: Android launches the activity, Unity makes a Bridge
 * and calls it, and the phone's Wi-Fi, sensors and storage are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

	/**
	 * Two fingerprints at (0,0) and (10,0), on level 0 with heading 0, each seeing access point
	 * aa, at -60 and -70; a scan of -61 lies 1 and 9 away from them.
	 */
	private static final String TWO_FINGERPRINTS =
			"fingerprint: 0.0,0.0,0,0.0 measure: aa, -60\nfingerprint: 10.0,0.0,0,0.0 measure: aa, -70\n";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private PrintStream originalOut;
	private ActivityController<? extends Activity> controller;
	private UnityPlayerActivity activity;
	private Bridge bridge;

	@Before
	public void launch() throws Exception {
		originalOut = System.out;
		// Autoflush is on, so each println reaches the buffer at once; restoreConsole puts the
		// original stream back.
		System.setOut(new PrintStream(console, true));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		// The sensors are added before launch so that they exist when the activity starts; the
		// shadow SensorManager has none otherwise.
		for (int type : new int[] {Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER,
				Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		controller = Host.launch();
		activity = (UnityPlayerActivity) controller.get();
		// Made after launch; startGreetsUnityListensAndBindsTheBridge expects its act to be the
		// launched activity.
		bridge = new Bridge();
	}

	@After
	public void restoreConsole() {
		System.setOut(originalOut);
	}

	private void assertMessage(String gameObject, String method, String text) {
		// Matches one whole printed line, for example "UnitySendMessage PluginObject.SetRightText:
		// Recorded Fingerprints: 1" followed by the line separator that println writes.
		String line = "UnitySendMessage " + gameObject + "." + method + ": " + text + System.lineSeparator();
		assertTrue("missing " + line + " in " + console, console.toString().contains(line));
	}

	private void scanReports(String... macAndRssi) {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		// The arguments come in mac, rssi pairs: an odd count throws
		// ArrayIndexOutOfBoundsException, and each rssi must parse as an int.
		for (int i = 0; i < macAndRssi.length; i += 2) {
			ScanResult r = new ScanResult();
			r.BSSID = macAndRssi[i];
			r.level = Integer.parseInt(macAndRssi[i + 1]);
			results.add(r);
		}
		shadowOf(activity.getSystemService(WifiManager.class)).setScanResults(results);
	}

	private void scanArrives() {
		// Runs the pending main-looper tasks, which delivers the results that scanReports set
		// after a Bridge request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sense(int type, float... values) {
		// Goes through activity.man, the manager the activity listens on, so the event reaches its
		// listeners; getDefaultSensor needs the sensors added in launch.
		Sensor sensor = activity.man.getDefaultSensor(type);
		shadowOf(activity.man).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
	}

	private Fingerprint last() {
		// Throws on an empty list, so it is called only after something was recorded or loaded.
		return activity.fingerprints.get(activity.fingerprints.size() - 1);
	}

	@Test
	public void startGreetsUnityListensAndBindsTheBridge() {
		assertMessage("PluginObject", "SetLeftText", "My Left Text");
		assertMessage("PluginObject", "SetRightText", "My Right Text");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		assertFalse(shadowOf(activity.man).getListeners().isEmpty());
		assertSame(activity, bridge.act);
	}

	@Test
	public void recordFingerprintAddsOneFromTheScan() {
		scanReports("aa:01", "-50", "bb:02", "-71");
		bridge.recordFingerprint(3, 4);
		scanArrives();

		assertEquals(1, activity.fingerprints.size());
		Fingerprint f = last();
		assertEquals(3f, f.x, 0);
		assertEquals(4f, f.y, 0);
		assertEquals(2, f.measures.size());
		assertEquals("bb:02", f.measures.get(1).mac);
		assertEquals(-71, f.measures.get(1).rssi);
		assertMessage("PluginObject", "SetRightText", "Recorded Fingerprints: 1");
		assertMessage("PluginObject", "AddRightText", "fingerprint: 3.0,4.0,0,0.0 measure: aa:01, -50 measure: bb:02, -71");
		assertArrayEquals(new float[] {3, 4}, bridge.getRecord(), 0);
	}

	@Test
	public void findPositionWeighsTheStoredFingerprints() {
		bridge.initializeFingerprints(TWO_FINGERPRINTS);
		scanReports("aa", "-61");
		bridge.findPosition();
		scanArrives();

		// distances 1 and 9: x = (0/1 + 10/9) / (1/1 + 1/9) = 1
		assertEquals(1f, activity.position.x, 1e-5);
		assertMessage("PluginObject", "AddLeftText", "(10.0,0.0): 9.0");
		// The expected SetPosition text is x, then "#0.0#" for y, then the position's own text.
		assertMessage("PluginObject", "SetPosition", activity.position.x + "#0.0#" + activity.position);
		// The found position is itself a Fingerprint, and it carries the measurements of the
		// current scan.
		assertTrue(activity.position.toString().endsWith("measure: aa, -61"));
	}

	@Test
	public void initializeFingerprintsAppendsAndReadsDecimalRssi() {
		bridge.initializeFingerprints(TWO_FINGERPRINTS);
		// A second call appends to the loaded list instead of replacing it, and the rssi "-60.0"
		// is read as the int -60.
		bridge.initializeFingerprints("fingerprint: 1.5,2.5,3,90.0 measure: cc:03, -60.0 measure: dd:04, -80");

		assertEquals(3, activity.fingerprints.size());
		Fingerprint f = last();
		assertEquals(1.5f, f.x, 0);
		assertEquals(2.5f, f.y, 0);
		assertEquals(3, f.level);
		assertEquals(90f, f.heading, 0);
		assertEquals(-60, f.measures.get(0).rssi);
		assertEquals("dd:04", f.measures.get(1).mac);
	}

	@Test
	public void lastFingerprintIsTheNewest() {
		bridge.initializeFingerprints(TWO_FINGERPRINTS);
		// The text of the last list entry, which here is the second line of TWO_FINGERPRINTS.
		assertEquals("fingerprint: 10.0,0.0,0,0.0 measure: aa, -70", bridge.getLastFingerprint());
	}

	@Test
	public void recordedFingerprintCarriesTheLevel() {
		bridge.setLevel(2);
		assertEquals(2, bridge.getLevel());
		scanReports("aa", "-50");
		bridge.recordFingerprint(0, 0);
		scanArrives();
		assertEquals(2, last().level);
	}

	@Test
	public void wifiStateIsKnownBeforeAndAfterARequest() {
		// The shadow Wi-Fi reports WIFI_STATE_ENABLED, and a findPosition request is expected to
		// leave it that way.
		assertEquals(WifiManager.WIFI_STATE_ENABLED, bridge.getWifiManager());
		bridge.findPosition();
		assertEquals(WifiManager.WIFI_STATE_ENABLED, bridge.getWifiManager());
	}

	@Test
	public void orientationSetsTheHeadingOfTheNextFingerprint() {
		// values[0] is the azimuth, 135 degrees, which the next recorded fingerprint takes as its
		// heading.
		sense(Sensor.TYPE_ORIENTATION, 135f, 0f, 0f);
		scanReports("aa", "-50");
		bridge.recordFingerprint(0, 0);
		scanArrives();
		assertEquals(135f, last().heading, 0);
	}

	@Test
	public void stepsCountOncePerDownswing() {
		// Only z varies: the count stays 0 at -0.57, is 1 after -0.63, -0.9, 0.4, -0.7, and is 2
		// after 0.6, -0.7.
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.57f);
		assertEquals(0f, activity.numSteps, 0);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.63f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.9f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0.4f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.7f);
		assertEquals(1f, activity.numSteps, 0);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0.6f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.7f);
		assertEquals(2f, activity.numSteps, 0);

		// Each step is reported to Unity as Head.MakeStep with empty text.
		assertMessage("Head", "MakeStep", "");
		assertEquals("Steps: 1; -0.5 , -0.6", activity.steps.get(0).toString());
		// (steps, z) pairs, logged only when the rounded z changes
		assertEquals(Float.valueOf(-0.5f), activity.acc.get(1));
		assertEquals(Float.valueOf(1f), activity.acc.get(2));
		// Seven events, each changing the rounded z from the one before, give seven pairs, which
		// is 14 entries.
		assertEquals(14, activity.acc.size());
	}

	@Test
	public void accelerationIsTheLatestEvent() {
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0.1f, 0.2f, 0.3f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 1f, -2f, 3f);
		// Only the most recent linear-acceleration values come back, all three axes.
		assertArrayEquals(new float[] {1f, -2f, 3f}, bridge.getAcceleration(), 0);
	}

	@Test
	public void stopSavesFilesThatLoadBack() throws Exception {
		bridge.initializeFingerprints(TWO_FINGERPRINTS);
		scanReports("aa", "-65", "bb", "-40");
		bridge.recordFingerprint(5, 5);
		scanArrives();
		// A single event at -0.7 produces the step and the pair that appear in Acceleration.txt
		// below.
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -0.7f);
		String recorded = activity.fingerprints.toString();
		// Pausing and stopping writes the files into Oettingenstrasse under the external storage
		// root.
		controller.pause().stop();

		File dir = new File(storage.getRoot(), "Oettingenstrasse");
		String acceleration = new String(Files.readAllBytes(new File(dir, "Acceleration.txt").toPath()));
		// The lone -0.7 event counts a step at once, so the pair lines read 1 and -0.7, and the
		// step entry shows 0.0 and -0.7.
		assertEquals("Acceleration:\n\n1\n-0.7\n\n\nSteps:\n\nSteps: 1; 0.0 , -0.7\n", acceleration);
		String saved = new String(Files.readAllBytes(new File(dir, "Fingerprints.txt").toPath()));
		// Three lines: the two loaded fingerprints and the recorded one, one per line.
		assertEquals(3, saved.split("\n").length);

		controller.destroy();
		UnityPlayerActivity reloaded = (UnityPlayerActivity) Host.launch().get();
		new Bridge().initializeFingerprints(saved);
		// Saving and loading round-trip: the reloaded activity's list prints exactly as it did
		// before stop.
		assertEquals(recorded, reloaded.fingerprints.toString());
	}
}
