// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not served as a package):
// the game's current Activity, and the engine's message entry, which records each message sent.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message the engine received: {object, method, message}, oldest first. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Only records the message, unlike Unity, which delivers it to the named object's method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(new String[] {object, method, message});
    }
}
