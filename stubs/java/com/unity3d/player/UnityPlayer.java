// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). There is no game
// engine here: the view is an empty FrameLayout, and the "game" is whoever reads the messages
// sent with UnitySendMessage. Every message is kept, in order, in a static list that a run or a
// test reads with getSentMessages() and empties with clearSentMessages(), and is logged.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /** The activity that hosts the player; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** One message as the game receives it: the GameObject, its method and the text argument. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    private static final List<Message> sentMessages = new ArrayList<>();

    private boolean paused = true;
    private boolean quit = false;

    /**
     * Unity's constructor loads and starts the engine; this one only makes the view focusable.
     */
    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Sends a message to a method of a GameObject of the game; kept in order and logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // No engine receives this. In Unity it is a native call that queues the message for the
        // GameObject's method on the engine's thread; here it is only recorded and logged.
        Message sent = new Message(gameObject, method, message);
        synchronized (sentMessages) {
            sentMessages.add(sent);
        }
        Log.i(TAG, "UnitySendMessage " + sent);
    }

    /** Test/run hook: every message sent so far, oldest first (a copy). */
    public static List<Message> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    /** Test/run hook: forgets the messages sent so far. */
    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }

    public void resume() {
        if (quit) return;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    /** Stops the player for good: it takes no more input and can't be resumed. */
    public void quit() {
        paused = true;
        quit = true;
    }

    /** No engine renders here, so a new configuration needs no work. */
    public void configurationChanged(Configuration newConfig) {
    }

    /** No engine renders here, so a focus change needs no work. */
    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The running player takes every key event; a paused or quit one takes none. */
    public boolean injectEvent(KeyEvent event) {
        return event != null && isRunning();
    }

    /** The running player takes every touch or motion event; a paused or quit one takes none. */
    public boolean injectEvent(MotionEvent event) {
        return event != null && isRunning();
    }

    /** Test hook: true between resume() and pause()/quit(). */
    public boolean isRunning() {
        return !paused && !quit;
    }
}
