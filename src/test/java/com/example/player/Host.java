/*
 * Finds the launcher activity by reading main/AndroidManifest.xml from the classpath. It then
 * builds and sets up that activity with the same MAIN/LAUNCHER intent, so the tests and the
 * example start it the way the phone's launcher does.
 */
package com.example.player;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.manifest.ActivityData;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.res.Fs;

/**
 * Android's part under Robolectric: starts the activity that the manifest (the one named in
 * robolectric.properties) declares as the launcher, as the phone's launcher would.
 */
final class Host {

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// getResource gives null when main/AndroidManifest.xml is not on the test classpath.
		AndroidManifest manifest = new AndroidManifest(
				Fs.fromUrl(Host.class.getClassLoader().getResource("main/AndroidManifest.xml")), null, null);
		// The first activity with a filter holding both MAIN and LAUNCHER wins, and among several
		// of them the map's iteration order decides.
		for (ActivityData activity : manifest.getActivityDatas().values()) {
			for (IntentFilterData filter : activity.getIntentFilters()) {
				if (filter.getActions().contains(Intent.ACTION_MAIN)
						&& filter.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
					Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
					// setup() runs create, start, postCreate, resume and visible, so whatever
					// onCreate registers is in place when this returns; Class.forName throws if
					// the name doesn't resolve.
					return Robolectric.buildActivity(Class.forName(activity.getName()).asSubclass(Activity.class), launch)
							.setup();
				}
			}
		}
		// Reached only when no filter pairs MAIN with LAUNCHER.
		throw new IllegalStateException("the manifest declares no launcher activity");
	}
}
