// The storage-permission screen the host opens when the permission is missing.
package com.jalderio.mus.nativesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.jalderio.mus.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActicityTest {
    /**
     * Removing this permission from the package's requested ones is what makes the host open the
     * screen in launchWithoutStorage.
     */
    private static final String STORAGE = Manifest.permission.READ_MEDIA_IMAGES;
    private ActivityController<PermissionActicity> controller;
    private PermissionActicity screen;

    @Before
    public void launchWithoutStorage() throws Exception {
        // Must run before launch, since the host checks the permission while it sets up.
        GameHost.setPermission(STORAGE, false);
        // The screen is built from the host's own intent, so it gets whatever extras the host put
        // in.
        Intent next = shadowOf(GameHost.launch().get()).getNextStartedActivity();
        assertEquals(PermissionActicity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(PermissionActicity.class, next).setup();
        screen = controller.get();
    }

    @Test
    public void grantClosesTheScreen() {
        ShadowActivity.PermissionsRequest asked = clickAllow();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // A grant answer for the same request code and permission closes the screen.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void denialShowsItsDialogs() {
        PackageManager pm = screen.getPackageManager();
        // Denied once: a dialog without cancel leads back to the panel.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With a rationale to show, the denial is treated as a first one.
        deny(clickAllow());
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ok(first);
        // After OK the panel with its allow button is back in the layout.
        assertNotNull(screen.findViewById(R.id.positiveButton));

        // Denied for good: a dialog with cancel; its OK opens the app's settings, and the return
        // from there still without the permission shows the panel again.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE, false);
        deny(clickAllow());
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.VISIBLE, second.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ok(second);
        // OK on the second dialog starts the app-details settings screen for this package.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(screen.getPackageName(), settings.getData().getSchemeSpecificPart());
        // pause then resume is the return from settings; the screen checks the permission again on
        // resume.
        controller.pause().resume();
        assertNotNull(screen.findViewById(R.id.positiveButton));

        // Now the panel's button goes to the settings dialog without asking, and a return with
        // the permission closes the screen.
        ShadowActivity.PermissionsRequest last = shadowOf(screen).getLastRequestedPermission();
        screen.findViewById(R.id.positiveButton).performClick();
        // The same request object as before: the click asked the system for nothing new.
        assertSame(last, shadowOf(screen).getLastRequestedPermission());
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The permission is back in the requested list, so the next resume finds it granted.
        GameHost.setPermission(STORAGE, true);
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    /**
     * Clicks the positive button and idles the main looper, so work the click posted has run
     * before the test goes on.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks allow, checks the panel's button has left the layout, and returns the permission
     * request the click made, or null if none was made.
     */
    private ShadowActivity.PermissionsRequest clickAllow() {
        screen.findViewById(R.id.positiveButton).performClick();
        assertNull(screen.findViewById(R.id.positiveButton));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        return asked;
    }

    /**
     * Feeds a denial for that request's code and permissions, and checks the screen stays open.
     */
    private void deny(ShadowActivity.PermissionsRequest asked) {
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
    }
}
