package com.example.positioning;

import android.net.wifi.ScanResult;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Estimates positions by comparing a scan with stored fingerprints by RSSI distance.
 */
public class DistanceReasoner {
	
	// fingerprints with a larger distance than this are not taken into account
	public static float THRESHOLD=50;
		
	// calculates the distance between a given fingerprint and a list of scan results
	private final float distance(Fingerprint f, ArrayList<Measurement> measures) {
		// Only access points present in both lists count; others are ignored. A fingerprint that
		// shares none is infinitely far.
		float distance = 0.f;
		boolean shared = false;
		// matching, only the first measurement with the same mac counts
		for (Measurement m : f.measures) {
			for (Measurement n : measures) {
				if (m.mac.equals(n.mac)) {
					shared = true;
					// Squared in int before adding, e.g. -60 against -70 adds 100.
					distance += (m.rssi-n.rssi)*(m.rssi-n.rssi);
					break;
				}
			}
		}
		if (!shared) return Float.POSITIVE_INFINITY;
		// euclidean distance
		return (float) Math.sqrt(distance);
	}
	
	class NearestNeighbour {
		float dist;
		Fingerprint f;
		
		public NearestNeighbour(float dist, Fingerprint f) {
			this.dist = dist;
			this.f = f;
		}
	}
	
	// Euclidean Weighted K Nearest Neighbor algorithm
	public float[] ewknn(ArrayList<Fingerprint> fingerprints, ArrayList<Measurement> measures) {
		
		ArrayList<NearestNeighbour> nnList = new ArrayList<NearestNeighbour>();
		
		// calculate the distances to all fingerprints
		// take over the fingerprints with distances below THRESHOLD
		for (Fingerprint f : fingerprints) {
			float dist = distance(f, measures);
			UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + f.x + "," + f.y + "): " + dist);
			if (dist <= THRESHOLD) nnList.add(new NearestNeighbour(dist, f));
		}
	
		// order nnList by distance
		QuickSort qs = new QuickSort();
		// Ascending order, so index 0 is the nearest neighbour.
		nnList = qs.sort(nnList);
		
		// Logs the two nearest neighbours, as far as there are any within THRESHOLD.
		if (nnList.size() > 0)
			UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + nnList.get(0).f.x + "," + 
					nnList.get(0).f.y + "): " + nnList.get(0).dist);
		if (nnList.size() > 1)
			UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + nnList.get(1).f.x + "," + 
					nnList.get(1).f.y + "): " + nnList.get(1).dist);
		
		// calculate s and e
		float s = 0;
		// s sums how much farther each neighbour is than the nearest; e is the mean. Both are only
		// logged, e.g. distances 4, 6, 10 give s = 8, e = 4.
		for (int i=1;i<nnList.size();i++) {
			s += nnList.get(i).dist - nnList.get(0).dist;
		}
		float e = s / (nnList.size()-1);
		
		UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "s: " + s + ", e: " + e);
		
		float xNumerator = 0.f;
		float xDenominator = 0.f;

		float yNumerator = 0.f;
		float yDenominator = 0.f;
		
		// calculate position
		for (NearestNeighbour nn : nnList) {
			// Inverse-distance weights over every neighbour within THRESHOLD, with no fixed k:
			// (0,0) at distance 1 and (10,0) at distance 4 give x = 2.5 / 1.25 = 2. If the nearest is
			// at distance 0, only the neighbours at distance 0 count, equally.
			float weight = nnList.get(0).dist == 0 ? (nn.dist == 0 ? 1 : 0) : 1 / nn.dist;
			xNumerator += weight * nn.f.x;
			xDenominator += weight;
			
			yNumerator += weight * nn.f.y;
			yDenominator += weight;
		}
		float[] pos = new float[2];
		pos[0] = xNumerator/xDenominator;
		pos[1] = yNumerator/yDenominator;
		return pos;
	}
	
	// compares the most recent wifi-scan with a list of other existing fingerprints
	// and take the one that matches best
	public Fingerprint myCompareClosest(ArrayList<Fingerprint> fingerprints, List<ScanResult> aps) {
		// try to find a matching fingerprint
		float minDist = Float.MAX_VALUE;
		// Every matching scan result adds to the sum, and a distance of 0 is never chosen; returns
		// null if nothing qualifies.
		Fingerprint nn = null;
		for (Fingerprint f : fingerprints) {
			float dist = 0;
			for (Measurement m : f.measures) {
				for (ScanResult s : aps) {
					if (m.mac.equals(s.BSSID)) {
						dist += (m.rssi-s.level)*(m.rssi-s.level);
					}
				}
			}
			dist = (float) Math.sqrt(dist);
			// if we found a minimum distance, update NN
			if (dist > 0 && dist < minDist) {
				minDist = dist;
				nn = f;
			}
		}
		return nn;
	}
	
	// compares the most recent wifi-scan with a list of other existing fingerprints
	// and take the one that matches best
	public Fingerprint compareClosest(ArrayList<Fingerprint> fingerprints, List<ScanResult> aps) {
		// convert to own measurement objects
		ArrayList<Measurement> measures = new ArrayList<Measurement>(
				aps.size());
		for (ScanResult sr : aps) {
			Measurement m = new Measurement(sr.BSSID, sr.level);
			measures.add(m);
		}
		
		// -1 marks that no minimum is set yet; on ties the earlier fingerprint is kept.
		float min_distance = -1;
		int closest_index = 0;
		
		for (int i=0;i<fingerprints.size();i++) {
			Fingerprint f = fingerprints.get(i);
			float d = distance(f, measures);			
			
			// see if our distance is smaller than the minimum distance
			if (d < min_distance || min_distance < 0) {
				// got a new minimum distance
				min_distance = d;
				closest_index = i;
			}
		}
		
		return fingerprints.get(closest_index);
	}
	
	// compares the most recent wifi-scan with a list of other existing fingerprints
	// and take the say <number> ones that matches best
	public ArrayList<Fingerprint> compareClosest(ArrayList<Fingerprint> fingerprints, List<ScanResult> aps, int number) {
		
		final ArrayList<Measurement> measures = new ArrayList<Measurement>(
				aps.size());
		
		LinkedList<Fingerprint> closest_matches_sorted = new LinkedList<Fingerprint>(
				fingerprints);
		
		ArrayList<Fingerprint> n_closest_matches = new ArrayList<Fingerprint>(
				number);
		
		for (ScanResult sr : aps) {
			Measurement m = new Measurement(sr.BSSID, sr.level);
			measures.add(m);
		} 
		
		// sort by distance
		Collections.sort(closest_matches_sorted, new Comparator<Fingerprint>() {
		    @Override
		    public int compare(Fingerprint f1, Fingerprint f2) {
		    	// Distances are recomputed on every comparison against the same unchanged scan, so
		    	// the order is consistent.
		    	float d1 = distance(f1, measures); 
		    	float d2 = distance(f2, measures);
		        if (d1 < d2) {
		            return -1;
		        }
		        if (d1 > d2) {
		            return 1;
		        }
		        else {
		            return 0;
		        }
		    }
		});
		
		// number must not exceed the number of fingerprints.
		for (int i=0; i<number; i++) {
			n_closest_matches.add(closest_matches_sorted.removeFirst());
		}

		
		return n_closest_matches;
	}
	
	/**
	 * A QuickSort class ordering nearest neighbours by their distance
	 *
	 */
	class QuickSort {
		private ArrayList<NearestNeighbour> neighbours;
		private int number;

		/**
		 * Sorts in place and returns the same list; null or empty input is returned unchanged.
		 */
		public ArrayList<NearestNeighbour> sort(ArrayList<NearestNeighbour> values) {
			if (values == null || values.size() == 0) {
				return values;
			}
			this.neighbours = values;
			number = values.size();
			quicksort(0, number - 1);
			return neighbours;
		}

		private void quicksort(int low, int high) {
			int i = low, j = high;
			// Middle element as pivot; entries with equal distances may end up in any order.
			NearestNeighbour pivot = neighbours.get(low + (high - low) / 2);
			while (i <= j) {
				while (neighbours.get(i).dist < pivot.dist) {
					i++;
				}
				while (neighbours.get(j).dist > pivot.dist) {
					j--;
				}
				if (i <= j) {
					exchange(i, j);
					i++;
					j--;
				}
			}
			if (low < j)
				quicksort(low, j);
			if (i < high)
				quicksort(i, high);
		}

		private void exchange(int i, int j) {
			NearestNeighbour temp = neighbours.get(i);
			neighbours.set(i, neighbours.get(j));
			neighbours.set(j, temp);
		}
	}
}
