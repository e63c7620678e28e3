// Stand-in for the Unity engine's UnityPlayer: the engine itself is not rebuilt. It keeps the
// activity that drives the player and logs each message that would reach a game object, so a run
// sees what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
