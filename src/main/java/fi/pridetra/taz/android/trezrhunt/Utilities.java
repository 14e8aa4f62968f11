/*
 * Static helpers for formatting a millisecond duration as mm:ss text, loading the player profile
 * through the database manager, and sorting vectors of j2me Comparable items. insertionSort
 * reorders its vector in place. mergeSort builds new vectors and joins the sorted halves with
 * merge and append, and merge empties the vectors it is given.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import j2me.lang.Comparable;

import java.util.Vector;

/**
 * 
 * Utility class for generic utilities.
 * 
 */
public abstract class Utilities {

	/**
	 * Formats the duration (specified in milliseconds) in minutes:seconds
	 * -format.
	 */
	public static String toMinSecString(long timeMillis) {

		// Get milliseconds and convert to seconds
		long lenSeconds = timeMillis / 1000;
		// Calculate seconds and minutes
		int minutes = (int) (Math.round(Math.floor(lenSeconds / 60)));
		// Integer division already drops the fraction, so 125000 ms gives 125 s, which is 2
		// minutes and 5 seconds and is formatted as "02:05".
		int seconds = (int) (lenSeconds - (minutes * 60));
		// A negative duration truncates toward zero: -5000 ms gives 0 minutes and -5 seconds,
		// which is clamped here so the text reads "00:00".
		seconds = Math.max(0, seconds);
		String minText = minutes >= 10 ? "" + minutes : "0" + minutes;
		String secText = seconds >= 10 ? "" + seconds : "0" + seconds;
		return minText + ":" + secText;

	}

	/**
	 * Returns the user profile. Several profiles are combined into one with
	 * summed totals.
	 */
	public static Profile getProfile(DbManager dbManager) {
		Profile profile = null;
		Vector<Profile> profiles = new Vector<Profile>();
		// Only one profile is added, so the size checks below reach the else branch, and a null
		// from loadProfile ends in the exception at the bottom.
		profiles.addElement(dbManager.loadProfile());
		if (profiles.isEmpty()) {
			profile = new Profile("Unknown");
		} else if (profiles.size() > 1) {
			double totalDistance = 0;
			double totalCalories = 0;
			for (int i = 0; i < profiles.size(); i++) {
				Profile current = profiles.elementAt(i);
				totalDistance += current.getTotalDistance();
				totalCalories += current.getTotalCalories();
			}
			profile = new Profile("Unknown");
			profile.setTotalDistance(totalDistance);
			profile.setTotalCalories(totalCalories);
		} else {
			profile = profiles.firstElement();
		}
		if (profile != null) {
			return profile;
		} else {
			throw new RuntimeException("Profile could not be loaded");
		}
	}

	public static void sort(Vector<Object> input) {
		insertionSort(input);
	}

	/**
	 * Sorts a vector in place; items that are not comparable are left where
	 * they are.
	 */
	public static void insertionSort(Vector<Object> input) {

		if (input.size() > 0) {
			Comparable current = null;
			// start from second item
			for (int i = 1; i < input.size(); i++) {
				Object item = input.elementAt(i);
				// Items that are not Comparable are never the moving item, but a later Comparable
				// item can still shift past them.
				if (item instanceof Comparable) {
					current = (Comparable) item;
					int j;
					for (j = i - 1; j >= 0
							&& current.compareTo(input.elementAt(j)) > 0; j--) {
						// shift values
						input.setElementAt(input.elementAt(j), j + 1);
					}
					// The current item moves in front of every earlier item it compares greater
					// than, so greater items end up first: 1, 3, 2 becomes 3, 2, 1.
					input.setElementAt(item, j + 1);
				}
			}
		}

	}

	/**
	 * Sorts a vector.
	 */
	public static Vector<Object> mergeSort(Vector<Object> input) {

		Vector<Object> ret = new Vector<Object>();

		// A vector of zero or one item is returned as the same object, not a copy.
		if (input.size() <= 1) {
			ret = input;
		} else {
			Vector<Object> left = new Vector<Object>();
			Vector<Object> right = new Vector<Object>();
			int middle = input.size() / 2;

			int i = 0;
			for (i = 0; i < middle; i++) {
				left.addElement(input.elementAt(i));
			}
			while (i < input.size()) {
				right.addElement(input.elementAt(i));
				i++;
			}
			left = mergeSort(left);
			right = mergeSort(right);
			// Every element must be Comparable for this cast. When the left half already ends no
			// greater than where the right half starts, the halves are concatenated instead of
			// merged.
			Comparable lastL = (Comparable) (left.lastElement());
			if (lastL.compareTo(right.firstElement()) > 0) {
				ret = merge(left, right);
			} else {
				append(left, ret);
				append(right, ret);
			}
		}
		return ret;

	}

	public static Vector<Object> merge(Vector<Object> v1, Vector<Object> v2) {

		Vector<Object> res = new Vector<Object>();

		while (v1.size() > 0 && v2.size() > 0) {
			Comparable c1 = (Comparable) v1.firstElement();
			// A result below 1 takes ties from v1 first, so equal items keep their input order and
			// the output runs from least to greatest.
			if (c1.compareTo(v2.firstElement()) < 1) {
				res.addElement(v1.firstElement());
				v1.removeElement(v1.firstElement());
			} else {
				res.addElement(v2.firstElement());
				v2.removeElement(v2.firstElement());
			}
		}
		if (v1.size() > 0) {
			append(v1, res);
		} else {
			append(v2, res);
		}
		return res;
	}

	public static void append(Vector<Object> in, Vector<Object> out) {
		for (int i = 0; i < in.size(); i++) {
			out.addElement(in.elementAt(i));
		}
	}

}
