/*
 * Runs the plug-in once, end to end, under Robolectric. It mounts external storage under target,
 * launches the manifest's launcher activity and, if asked, loads saved fingerprints through a
 * Bridge. It then hands the scan file to the shadow WifiManager, asks for either a recording or a
 * position, drains the main looper and stops the activity.
 */
package com.example.player;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's example, kept out of the test suite's run: does Unity's part under Robolectric.
 * Inputs (system properties): scan, a file of "mac, rssi" lines that the phone's Wi-Fi reports;
 * fingerprints, a saved Fingerprints.txt to load first (optional); x and y, where to record a
 * fingerprint (without them the position is found). External storage is target/storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// createDirectories does nothing if target/storage already exists, and the shadow storage
		// then points at its absolute path, so output lands in the build folder.
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "storage")).toAbsolutePath());
		ActivityController<?> controller = Host.launch();
		Bridge bridge = new Bridge();
		String fingerprints = System.getProperty("fingerprints");
		if (fingerprints != null) {
			bridge.initializeFingerprints(new String(Files.readAllBytes(Paths.get(fingerprints))));
		}
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("scan")))) {
			// Blank lines are skipped, and every other line needs a comma with an integer after
			// it: "aa:01, -50" gives BSSID aa:01 and level -50, while a line with no comma makes
			// ap[1] throw.
			if (line.trim().isEmpty()) continue;
			String[] ap = line.split(",");
			ScanResult r = new ScanResult();
			r.BSSID = ap[0].trim();
			r.level = Integer.parseInt(ap[1].trim());
			results.add(r);
		}
		// The results are set before the Bridge request, in the same order the test suite uses.
		shadowOf(controller.get().getSystemService(WifiManager.class)).setScanResults(results);
		if (System.getProperty("x") != null) {
			// Only x is checked, so giving x without y passes null to Float.parseFloat, which
			// throws a NullPointerException.
			bridge.recordFingerprint(Float.parseFloat(System.getProperty("x")), Float.parseFloat(System.getProperty("y")));
		} else {
			bridge.findPosition();
		}
		// Runs the queued main-looper work, which the tests rely on to deliver the scan to the
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		// In the test suite, pause and stop are what write Acceleration.txt and Fingerprints.txt.
		controller.pause().stop();
	}
}
