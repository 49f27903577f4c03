// Screen size, rotation and system bar / notch heights used to place the overlay web view.
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

public class DisplayUtil {

    /**
     * Unknown is returned only for a rotation outside the four Surface constants.
     */
    public enum Orientation {
        Unknown, Portrait, PortraitReverse, Landscape, LandscapeReverse
    }

    public static Orientation getOrientation(Activity activity) {
        // Rotation is measured from the display's natural orientation: 0 gives Portrait, 90
        // Landscape, 180 PortraitReverse, 270 LandscapeReverse.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return Orientation.Portrait;
            case Surface.ROTATION_90:
                return Orientation.Landscape;
            case Surface.ROTATION_180:
                return Orientation.PortraitReverse;
            case Surface.ROTATION_270:
                return Orientation.LandscapeReverse;
            default:
                return Orientation.Unknown;
        }
    }

    /**
     * Real metrics cover the whole display, including areas under the status and navigation bars.
     */
    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Pixels of the full display, bars included, in the current rotation.
     */
    public static int getScreenWidth(Activity activity) {
        return getRealMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getRealMetrics(activity).heightPixels;
    }

    private static int getSystemDimension(Activity activity, String name) {
        Resources res = activity.getResources();
        // Looks up a framework dimension by name; getIdentifier returns 0 when it does not exist,
        // and then the height is reported as 0.
        int resourceId = res.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    public static int getNotchHeight(Activity activity) {
        // Display cutouts were added in API 28, so older devices always report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // Root insets are null until the decor view is attached, so calling this too early returns
        // 0.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        // Only the top safe inset is used; a cutout on a side edge adds nothing.
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }
}
