// Stand-in for the Unity engine's UnityPlayer (not served): holds the current activity and records UnitySendMessage calls.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity the engine runs in; UnityPlayerNativeActivity sets it in onCreate. */
    public static Activity currentActivity;

    /** Every message sent to the engine, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
