/*
 * Runs one captcha request. It copies the request's activity, account number and property into a
 * CaptchaParams, wraps the caller's listener, and starts an account-info API call whose response
 * goes to a CaptchaRequestHandler built from those params. execute() records the listener on the
 * shared manager before the network call starts.
 */
package app.core;

import app.core.captcha.CaptchaParams;
import app.core.captcha.CaptchaRequestHandler;
import app.core.common.task.CaptchaTask;
import app.core.network.ApiRequests;

import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.ResultCaptcha;

public class CaptchaExecutor implements CaptchaTask {
    public final AmsManager manager;
    public final OnExecuteCaptchaListener listener;
    public final RequestExecuteCaptcha request;

    public CaptchaExecutor(AmsManager manager,
                           OnExecuteCaptchaListener listener,
                           RequestExecuteCaptcha request) {
        this.manager = manager;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void execute() {
        // The manager keeps the latest caller's listener; the wrapper below answers this
        // request's own caller, even when a later execute() runs before the result arrives.
        manager.captchaListener = listener;
        CaptchaParams params = new CaptchaParams();
        params.activity = request.getActivity();
        params.gameAccountNo = request.getGameAccountNo();
        params.property = request.getProperty();
        params.listener = new OnExecuteCaptchaListener() {
            @Override
            public void onResult(ResultCaptcha result) {
                listener.onResult(result);
            }
        };
        // The call is enqueued asynchronously, so execute() returns before any result. The handler
        // receives the params, including the wrapper listener, and reports the result through
        // them.
        ApiRequests.requestAccountInfo(params.gameAccountNo, new CaptchaRequestHandler(params));
    }
}
