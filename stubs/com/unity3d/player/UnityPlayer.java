// Stand-in for Unity's UnityPlayer, not Unity itself: it holds the current activity and
// delivers a message to a Unity object by printing it on one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	/**
	 * Unity delivers this to its engine; this stub only prints.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
