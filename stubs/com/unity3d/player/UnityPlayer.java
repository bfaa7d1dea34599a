package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's engine class, which no registry serves: it logs what the game object would
 * receive. Unity's own classes.jar supplies the real class in a game build.
 */
public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Unity calls methodName on the named object; this stub only logs.
        Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
