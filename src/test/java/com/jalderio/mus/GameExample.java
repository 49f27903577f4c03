// The README's start: the stand-in server up and UnityActivity launched under Robolectric; this
// class plays the game's part through the Unity façade and prints every message the game receives.
// Run with: mvn -B -q test -Dtest=GameExample
package com.jalderio.mus;

import android.os.Environment;

import com.android.billingclient.api.BillingClient;
import com.jalderio.mus.newplugin.UnityInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.StandInServer;

/**
 * Robolectric supplies the Android framework in this JVM, so the activity, the main looper and the
 * system services the game calls all run inside the test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the next message in UnityPlayer's sent list still to be printed; waitFor advances
     * it across calls, so each message prints once over the whole run.
     */
    private int printed = 0;

    @Test
    public void play() throws Exception {
        GameHost.launch();
        // The device's data partition is this machine's disk.
        File disk = new File(".");
        // Each block count is the disk's byte total divided by ShadowStatFs.BLOCK_SIZE and cast to
        // int, so GetFreeDiskSpace at the end reports this machine's real free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Each step waits for its own callback before the next starts, so the calls reach the SDK
        // in the order init, login, store, purchase.
        UnityInterface.InitializeMocaa(StandInServer.settings().getJSONObject("init").toString());
        waitFor("ReceivedCallBackInitialize");
        UnityInterface.LoginMocaa("GUEST");
        waitFor("ReceivedCallBackLogin");
        // Nothing waits on the notice; any messages it causes are printed by the next waitFor.
        UnityInterface.ShowNoticeMocaa(true);
        // The store's catalog, which the Play Console would hold.
        BillingClient.addProduct("gem_100", "$0.99", 990000, "USD");
        UnityInterface.SetBillingStoreMocaa("playstore");
        waitFor("ReceivedCallBackSetBillingStore");
        // gem_100 matches the product added to BillingClient above; the quantity and order string
        // are passed as given.
        UnityInterface.PurchaseProductMocaa("gem_100", "1", "example-order-1");
        waitFor("ReceivedCallBackPurchaseProduct");
        System.out.println("battery " + UnityInterface.GetCurBattery() + "%, phone " + UnityInterface.GetPhoneMsg()
                + ", version " + UnityInterface.GetVersion() + ", network " + UnityInterface.GetCurrentNetType()
                + ", free disk " + UnityInterface.GetFreeDiskSpace());
    }

    // Prints the messages as they arrive, until one goes to `method`.
    private void waitFor(String method) throws InterruptedException {
        GameHost.await(() -> {
            boolean seen = false;
            // The scan starts at printed, and the loop leaves printed at the list size, so a batch
            // is printed in full once and never again.
            for (; printed < UnityPlayer.getSentMessages().size(); printed++) {
                UnityPlayer.Message m = UnityPlayer.getSentMessages().get(printed);
                System.out.println("game <- " + m.gameObject + "." + m.method + " " + m.message);
                // The |= keeps the loop going instead of returning at the first match, so every
                // message in the batch is printed before the wait ends.
                seen |= m.method.equals(method);
            }
            return seen;
        });
    }
}
