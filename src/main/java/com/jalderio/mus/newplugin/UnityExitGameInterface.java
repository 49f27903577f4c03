/*
 * Closes the current Unity activity if there is one, then kills the process whether or not an
 * activity existed.
 */
package com.jalderio.mus.newplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Ends the game: closes the host activity and the process.
 */
public class UnityExitGameInterface {
    public static void ExitGame() {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
