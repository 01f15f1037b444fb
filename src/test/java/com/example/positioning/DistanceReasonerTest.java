/*
 * Pins DistanceReasoner's matching rules on small one-axis fixtures. The fingerprints differ only
 * in x, so the fingerprint chosen, or the x that ewknn returns, shows which entries were picked
 * and how they were weighed. Distances come from rssi differences on the access points that a
 * fingerprint and the scan both contain.
 */
package com.example.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceReasonerTest {

	private final DistanceReasoner reasoner = new DistanceReasoner();

	private static Fingerprint at(float x, Measurement... measures) {
		// Copies the varargs into a modifiable ArrayList and places the fingerprint at (x, 0) with
		// level 0 and heading 0.
		return new Fingerprint(x, 0, 0, 0, new ArrayList<Measurement>(Arrays.asList(measures)));
	}

	private static List<ScanResult> scan(String mac, int rssi) {
		// A one-result scan; ScanResult's public fields are set directly.
		ScanResult r = new ScanResult();
		r.BSSID = mac;
		r.level = rssi;
		return Arrays.asList(r);
	}

	@Test
	public void compareClosestPicksTheNearest() {
		Fingerprint far = at(0, new Measurement("aa", -80));
		Fingerprint near = at(1, new Measurement("aa", -62));
		Fingerprint same = at(2, new Measurement("aa", -60));
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(far, near, same));

		// same differs from -60 by 0, so compareClosest returns it, while near, at 2, is the
		// closest nonzero distance.
		assertSame(same, reasoner.compareClosest(fingerprints, scan("aa", -60)));
		// a distance of 0 is never chosen by myCompareClosest
		assertSame(near, reasoner.myCompareClosest(fingerprints, scan("aa", -60)));
	}

	@Test
	public void compareClosestGivesTheNNearestNearestFirst() {
		Fingerprint a = at(0, new Measurement("aa", -90));
		Fingerprint b = at(1, new Measurement("aa", -61));
		Fingerprint c = at(2, new Measurement("aa", -70));
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(a, b, c));

		// The differences are 30, 1 and 10, so the two nearest come back as b then c, and a is
		// dropped.
		assertEquals(Arrays.asList(b, c), reasoner.compareClosest(fingerprints, scan("aa", -60), 2));
	}

	@Test
	public void ewknnWeighsByInverseDistanceWithinThreshold() {
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(
				at(0, new Measurement("aa", -61)),
				at(10, new Measurement("aa", -64)),
				at(100, new Measurement("aa", -120))));
		ArrayList<Measurement> measures = new ArrayList<Measurement>(Arrays.asList(new Measurement("aa", -60)));

		// distances 1 and 4 weigh (0,0) and (10,0); (100,0) at 60 is beyond THRESHOLD
		assertEquals(2f, reasoner.ewknn(fingerprints, measures)[0], 0);
	}

	@Test
	public void ewknnTakesALoneExactMatchAndSkipsFingerprintsSharingNoAccessPoint() {
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(
				at(0, new Measurement("aa", -60)), at(50, new Measurement("bb", -60))));
		ArrayList<Measurement> measures = new ArrayList<Measurement>(Arrays.asList(new Measurement("aa", -60)));

		// aa matches the first fingerprint exactly, so x is 0; the one that has only bb shares
		// nothing and doesn't pull x toward 50.
		assertEquals(0f, reasoner.ewknn(fingerprints, measures)[0], 0);
	}

	@Test
	public void onlyAccessPointsInBothListsCountAndTiesKeepTheEarlier() {
		Fingerprint shared = at(0, new Measurement("aa", -61), new Measurement("bb", -20));
		Fingerprint other = at(1, new Measurement("aa", -62));
		Fingerprint tie = at(2, new Measurement("aa", -59));
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(other, shared, tie));

		// shared's bb is absent from the scan and is ignored, so shared is 1 away, the same as
		// tie, and other is 2 away; shared comes earlier in the list and wins.
		assertSame(shared, reasoner.compareClosest(fingerprints, scan("aa", -60)));
	}

	@Test
	public void myCompareClosestGivesNullWhenNothingQualifies() {
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>(Arrays.asList(
				at(0, new Measurement("aa", -60)), at(1, new Measurement("bb", -70))));

		// The only aa fingerprint is an exact match, which myCompareClosest never picks, and the
		// other shares no access point, so the result is null.
		assertNull(reasoner.myCompareClosest(fingerprints, scan("aa", -60)));
	}
}
