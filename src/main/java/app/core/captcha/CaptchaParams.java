// What one captcha check needs: the activity, the game account, the game's properties and the listener.
package app.core.captcha;

import android.app.Activity;

import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;

import java.util.HashMap;

/**
 * Plain holder read by CaptchaRequestHandler; property may be null, and then no extra query
 * parameters go on the captcha page.
 */
public class CaptchaParams {
    public Activity activity;
    public int gameAccountNo;
    public HashMap<String, String> property;
    public OnExecuteCaptchaListener listener;
}
