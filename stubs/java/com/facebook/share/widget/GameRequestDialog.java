// Stand-in for the Facebook SDK (com.facebook.share.widget.GameRequestDialog): only what
// FacebookAuthProvider calls. The dialog is a plain intent started for a result (the content in
// its extras); the caller hands the result to its CallbackManager. It ends sent only with the
// request id and recipients that the screen's result extras (EXTRA_REQUEST_ID, EXTRA_RECIPIENTS)
// or a test's own call (setNextResult) provide; otherwise it ends cancelled. Without a current,
// unexpired access token, or without a message, it ends with an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    /** The request code the dialog is started with. */
    public static final int REQUEST_CODE = 64210;
    /** The action of the dialog's intent, and the content it carries. */
    public static final String ACTION_GAME_REQUEST = "com.facebook.stand_in.GAME_REQUEST";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_FILTERS = "filters";
    /** Result extras of the dialog: the request id and the recipients' ids (a string array list). */
    public static final String EXTRA_REQUEST_ID = "request";
    public static final String EXTRA_RECIPIENTS = "to";

    private static Result nextResult;

    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the request id and recipients the next dialog ends with (one dialog only). */
    public static synchronized void setNextResult(String requestId, List<String> recipients) {
        nextResult = new Result(requestId, recipients);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        this.callback = callback;
        CallbackManager.ResultDispatcher.of(callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finish(resultCode, data, callback);
            }
        });
    }

    public void show(GameRequestContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        final String problem;
        if (token == null || token.isExpired()) {
            problem = "A game request needs a logged-in user";
        } else if (content == null || content.getMessage() == null) {
            problem = "A game request needs a message";
        } else {
            problem = null;
        }
        if (problem != null) {
            final FacebookCallback<Result> failed = callback;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failed != null) {
                        failed.onError(new FacebookException(problem));
                    }
                }
            });
            return;
        }
        // A plain intent with this class's own action, not the SDK's web or native game request
        // dialog.
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_TITLE, content.getTitle());
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        if (content.getFilters() != null) {
            intent.putExtra(EXTRA_FILTERS, content.getFilters().name());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void finish(int resultCode, Intent data, FacebookCallback<Result> callback) {
        Result result = null;
        if (data != null && data.getStringExtra(EXTRA_REQUEST_ID) != null) {
            result = new Result(data.getStringExtra(EXTRA_REQUEST_ID), data.getStringArrayListExtra(EXTRA_RECIPIENTS));
        }
        synchronized (GameRequestDialog.class) {
            if (result == null) {
                result = nextResult;
            }
            nextResult = null;
        }
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED || result == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(result);
        }
    }

    /** A sent game request: its id and the ids of its recipients. */
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(
                    requestRecipients == null ? new ArrayList<String>() : new ArrayList<>(requestRecipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
