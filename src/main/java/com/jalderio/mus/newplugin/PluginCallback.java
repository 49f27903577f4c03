/*
 * Forwards a result string unchanged to the game's GetBrightnessPermissionResult handler through
 * Unity messaging.
 */
package com.jalderio.mus.newplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Answers to the game's "Game" object that come from the host rather than the SDK.
 */
public class PluginCallback {
    public static void GetBrightnessPermissionResult(String result) {
        UnityPlayer.UnitySendMessage("Game", "GetBrightnessPermissionResult", result);
    }
}
