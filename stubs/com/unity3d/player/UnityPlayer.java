// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the Unity host brings to the game
// and no registry serves: only the two members this library uses. Compiled with the library so
// that it runs under Robolectric, and left out of its jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The activity that the host sets before it calls into the library. */
	public static Activity currentActivity;

	/** Hands the message for the named game object's method on to Android's log. */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(\"" + message + "\")");
	}
}
