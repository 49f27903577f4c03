// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// Hands activity results to the login or dialog that started the screen, by request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** True when a login or dialog registered here handles this request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new ResultDispatcher();
        }
    }

    /** What a screen does with its activity result. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    /** The manager Factory.create makes: one handler per request code, the latest registered. */
    final class ResultDispatcher implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        private ResultDispatcher() {
        }

        public static ResultDispatcher of(CallbackManager callbackManager) {
            if (!(callbackManager instanceof ResultDispatcher)) {
                throw new FacebookException("Use a CallbackManager made by CallbackManager.Factory.create()");
            }
            return (ResultDispatcher) callbackManager;
        }

        public synchronized void register(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler;
            synchronized (this) {
                handler = handlers.get(requestCode);
            }
            if (handler == null) {
                return false;
            }
            // Reports handled whenever a handler is registered for the code; in the SDK's
            // CallbackManagerImpl the handler returns a boolean, and that value is passed back.
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
