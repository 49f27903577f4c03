// Stand-in for the games37 River SDK bootstrap (com.games37.riversdk.demo.config.Boostrap): only
// what UnityActivity calls. Before the Unity player starts, it is given the folder the game's
// native libraries live in: it makes the folder when it is absent and keeps its path.
package com.games37.riversdk.demo.config;

import android.util.Log;

import java.io.File;

public class Boostrap {
    private static final String TAG = "Boostrap";
    private static String nativeLibDir;

    public static synchronized void InitNativeLibBeforeUnityPlay(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("No native library folder given");
        }
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Can't make the native library folder " + path);
        }
        nativeLibDir = folder.getAbsolutePath();
        Log.i(TAG, "native libraries in " + nativeLibDir);
    }

    /** Test hook: the native library folder it was given last, or null. */
    public static synchronized String getNativeLibDir() {
        return nativeLibDir;
    }
}
