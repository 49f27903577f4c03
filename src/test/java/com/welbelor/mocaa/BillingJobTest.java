// Billing jobs (issue 9) as the game calls them through MocaaUnityPlugin, after a guest login:
// the Play store (billing stand-in), the web store (its page on the stand-in server) and refunds.
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.jalderio.mus.GameHost;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BillingPushApi;
import standin.UserApi;

/**
 * Each test starts from the guest login in loginAsGuest and checks every plugin call through the
 * JSON the game receives on the named callback. BillingClient and BillingPushApi calls set up what
 * the store and the server hold before a call is made.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
    /**
     * Kept from the launch so the web store's view can be looked up by R.id.web.
     */
    private Activity activity;
    /**
     * The guest's game account number from the login answer. It keys the server's refund and
     * purchase records, and through AccountKeyGenerator it gives the account id stamped on Play
     * purchases.
     */
    private int account;

    @Before
    public void loginAsGuest() throws Exception {
        // The reset comes before the launch so that products, owned purchases and an armed paying
        // flow from an earlier test cannot reach this one.
        BillingClient.reset();
        activity = GameHost.launch().get();
        GameHost.initialize();
        MocaaUnityPlugin.login("GUEST");
        // Setting a store and every billing call need a logged-in account, so this runs before any
        // test body.
        account = GameHost.receiveJson("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no");
    }

    private static int setStore(String name) throws Exception {
        MocaaUnityPlugin.setBillingStore(name);
        // The store answer uses the key ResultCode, while purchase, consume and unconsumed answers
        // use result_code, so each helper reads the key its callback carries.
        return GameHost.receiveJson("ReceivedCallBackSetBillingStore").getInt("ResultCode");
    }

    private static JSONObject purchase(String productId, String transactionId, String payload) throws Exception {
        MocaaUnityPlugin.purchaseProduct(productId, transactionId, payload);
        // Returns the whole answer so callers can read result_code, transaction_id,
        // developer_payload and purchase_data.
        return GameHost.receiveJson("ReceivedCallBackPurchaseProduct");
    }

    // The Play store sells the product and the next flow pays.
    private static JSONObject paidPurchase(String productId, String transactionId) throws Exception {
        // The amount 990000 comes back in purchase_data as PRICE 0.99, so it counts millionths of
        // the currency unit, while the display string is given separately.
        BillingClient.addProduct(productId, "$0.99", 990000, "USD");
        // Without this the flow does not pay and the purchase answers 100302, as the first call in
        // purchasesOnPlayStore shows.
        BillingClient.setNextFlowPays();
        // The payload is derived from the transaction id, so tx-a2 carries payload-tx-a2.
        return purchase(productId, transactionId, "payload-" + transactionId);
    }

    private static JSONArray unconsumed() throws Exception {
        MocaaUnityPlugin.unconsumedProducts();
        JSONObject json = GameHost.receiveJson("ReceivedCallBackUnconsumedProducts");
        // Only for calls expected to succeed. Tests that expect a failure code call
        // unconsumedProducts and read the callback themselves.
        assertEquals(json.toString(), 1, json.getInt("result_code"));
        return json.getJSONArray("unconsumed_list");
    }

    /**
     * Runs a call that takes no argument and then waits for the callback with the given name.
     */
    private static JSONObject api(Runnable call, String method) throws Exception {
        call.run();
        return GameHost.receiveJson(method);
    }

    @Test
    public void setsBillingStore() throws Exception {
        // playstore is accepted with 1; appstore is refused with 100108.
        assertEquals(1, setStore("playstore"));
        assertEquals(100108, setStore("appstore"));
        // Availability is turned off only after a store was already set, so the third call shows
        // that each set checks billing again and answers 100303.
        BillingClient.setBillingAvailable(false);
        assertEquals(100303, setStore("playstore"));
    }

    @Test
    public void purchasesOnPlayStore() throws Exception {
        setStore("playstore");
        BillingClient.addProduct("gem_a", "$0.99", 990000, "USD");
        // The product is listed but no paying flow is armed, so the purchase ends unpaid with
        // 100302 and nothing becomes owned.
        assertEquals(100302, purchase("gem_a", "tx-a1", "pa").getInt("result_code"));

        JSONObject paid = paidPurchase("gem_a", "tx-a2");
        assertEquals(paid.toString(), 1, paid.getInt("result_code"));
        assertEquals("tx-a2", paid.getString("transaction_id"));
        assertEquals("payload-tx-a2", paid.getString("developer_payload"));
        assertEquals("0.99", paid.getJSONObject("purchase_data").getString("PRICE"));
        assertEquals("USD", paid.getJSONObject("purchase_data").getString("CURRENCY_CODE"));
        // Exactly one purchase is owned, because the unpaid attempt above left none.
        Purchase owned = BillingClient.getOwnedPurchases().get(0);
        assertEquals("tx-a2", owned.getAccountIdentifiers().getObfuscatedProfileId());
        assertEquals(AccountKeyGenerator.KeyGenerate(String.valueOf(account)), owned.getAccountIdentifiers().getObfuscatedAccountId());

        // Rules: an owned product is refused before any flow; a transaction id is needed.
        JSONObject again = purchase("gem_a", "tx-a3", "pa");
        assertEquals(100301, again.getInt("result_code"));
        assertEquals("Failure to purchase since item is already owned", again.getString("error_description"));
        // An empty transaction id is refused with 100108 on the Play store, whereas the web store
        // test passes an empty one and is accepted.
        assertEquals(100108, purchase("gem_a", "", "pa").getInt("result_code"));
        // Neither refused call added a purchase.
        assertEquals(1, BillingClient.getOwnedPurchases().size());
    }

    @Test
    public void listsUnconsumedAndConsumes() throws Exception {
        setStore("playstore");
        JSONObject paid = paidPurchase("gem_b", "tx-b1");
        paidPurchase("gem_b2", "tx-b2");
        // Both products were paid and not yet consumed, so two entries come back.
        JSONArray listed = unconsumed();
        assertEquals(2, listed.length());
        // The list's order is not fixed, so each entry is matched by product id: gem_b to tx-b1
        // and gem_b2 to tx-b2.
        for (int i = 0; i < 2; i++) {
            JSONObject item = listed.getJSONObject(i);
            assertEquals(item.getString("product_id").equals("gem_b") ? "tx-b1" : "tx-b2", item.getString("transaction_id"));
        }

        // Consume takes the purchase answer's JSON text exactly as it was received, and its
        // transaction id is echoed back.
        MocaaUnityPlugin.consumeProduct(paid.toString());
        JSONObject consumed = GameHost.receiveJson("ReceivedCallBackConsumeProduct");
        assertEquals(consumed.toString(), 1, consumed.getInt("result_code"));
        assertEquals("tx-b1", consumed.getString("transaction_id"));
        // Only the consumed purchase left the owned list; gem_b2 stays and is the single
        // unconsumed entry.
        assertEquals(1, BillingClient.getOwnedPurchases().size());
        assertEquals("gem_b2", unconsumed().getJSONObject(0).getString("product_id"));

        // The service drops between the purchases query and the details query: the game hears it.
        MocaaUnityPlugin.unconsumedProducts();
        BillingClient.disconnectService();
        // The game hears BillingClient's own SERVICE_DISCONNECTED code, passed through rather than
        // mapped to a plugin code.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, GameHost.receiveJson("ReceivedCallBackUnconsumedProducts").getInt("result_code"));
    }

    @Test
    public void forceConsumesAll() throws Exception {
        setStore("playstore");
        paidPurchase("gem_c", "tx-c1");
        paidPurchase("gem_d", "tx-d1");
        // Two paid and unconsumed purchases are waiting to be cleared.
        assertEquals(2, BillingClient.getOwnedPurchases().size());
        // The callback answers 1, and the test then waits for the owned list to empty rather than
        // asserting at once.
        assertEquals(1, api(MocaaUnityPlugin::forceConsumeAllProducts, "ReceivedCallBackForceConsumeAllProducts").getInt("ResultCode"));
        GameHost.await(() -> BillingClient.getOwnedPurchases().isEmpty());

        // The web store page's command does the same and tells the page.
        paidPurchase("gem_c", "tx-c2");
        // The web store page opens with an empty JSON argument, and its view appears
        // asynchronously, hence the wait.
        MocaaUnityPlugin.showWebView("billing_online", "{}");
        GameHost.await(() -> activity.findViewById(R.id.web) != null);
        WebView web = activity.findViewById(R.id.web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wmp://forceconsume#");
        // The javascript: reply is loaded only after the consume runs, so the test waits for both
        // together.
        GameHost.await(() -> BillingClient.getOwnedPurchases().isEmpty() && shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        // The page is told the outcome through consume(true, '').
        assertEquals("javascript:consume(true, '')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void purchasesOnWebStore() throws Exception {
        // The thirdparty store is accepted, unlike appstore.
        assertEquals(1, setStore("thirdparty"));
        // The product lives in the server's catalog for that store, not in BillingClient, priced
        // 1200 in KRW.
        BillingPushApi.addProduct("thirdparty", "web_gem", 1200, "KRW");
        // The web store accepts an empty transaction id, and the purchase opens the store page in
        // a view instead of a Play flow.
        MocaaUnityPlugin.purchaseProduct("web_gem", "", "{}");
        GameHost.await(() -> activity.findViewById(R.id.web) != null);
        WebView web = activity.findViewById(R.id.web);

        // The page as the web view loads it (with its headers); its pay link answers the result URL.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // The extra headers the view was told to send are copied, so the server answers as it
        // would answer the view.
        for (Map.Entry<String, String> header : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pay link is relative, so it is resolved against the page's own URL below.
        Matcher pay = Pattern.compile("href=\"(/v2/web/billing_online/pay[^\"]*)\"").matcher(html);
        assertTrue(html, pay.find());
        HttpURLConnection link = (HttpURLConnection) new URL(new URL(page.getURL(), pay.group(1)).toString()).openConnection();
        // Redirects are not followed, so the Location header can be read. It holds the result URL,
        // which is handed to the view's client to become the purchase answer.
        link.setInstanceFollowRedirects(false);
        String result = link.getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);

        JSONObject bought = GameHost.receiveJson("ReceivedCallBackPurchaseProduct");
        assertEquals(bought.toString(), 1, bought.getInt("result_code"));
        assertEquals("web_gem", bought.getString("product_id"));
        // The web answer's purchase_data uses lower-case keys, and price holds the whole number
        // 1200, unlike the Play answer's PRICE string.
        assertEquals(1200, bought.getJSONObject("purchase_data").getInt("price"));
        JSONObject listed = unconsumed().getJSONObject(0);
        // The bought item is now unconsumed, under the same transaction id.
        assertEquals(bought.getString("transaction_id"), listed.getString("transaction_id"));

        // The page's cancel link ends the purchase unpaid.
        MocaaUnityPlugin.purchaseProduct("web_gem", "", "{}");
        // Each purchase opens a new view, so the view is looked up again.
        GameHost.await(() -> activity.findViewById(R.id.web) != null);
        WebView again = activity.findViewById(R.id.web);
        shadowOf(again).getWebViewClient().shouldOverrideUrlLoading(again, "wmp://Billing#Cancel");
        assertEquals(100302, GameHost.receiveJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));

        // An unconsumed item whose price is no whole number: the list answers 100301.
        BillingPushApi.addProduct("thirdparty", "web_usd", 9.99, "USD");
        // The purchase is made on the server directly for the account, priced 9.99 USD, so it
        // shows up only in the unconsumed list.
        BillingPushApi.webPurchase(account, "web_usd");
        MocaaUnityPlugin.unconsumedProducts();
        // web_gem is still unconsumed too, yet the whole call answers with the failure code.
        assertEquals(100301, GameHost.receiveJson("ReceivedCallBackUnconsumedProducts").getInt("result_code"));
    }

    @Test
    public void getsProducts() throws Exception {
        setStore("playstore");
        // The product is added to the server's catalog only, so getBillingProducts answers from
        // the server and not from BillingClient.
        BillingPushApi.addProduct("playstore", "gem_e", 990000, "USD");
        JSONObject response = api(MocaaUnityPlugin::getBillingProducts, "ReceivedCallBackGetBillingProduct").getJSONObject("Response");
        assertEquals("playstore", response.getString("store_type"));
        // Only checks that the quoted id appears somewhere in items, so other catalog products do
        // not fail the test.
        assertTrue(response.toString(), response.getJSONArray("items").toString().contains("\"gem_e\""));
    }

    @Test
    public void listsRefunds() throws Exception {
        setStore("playstore");
        // One open refund on the server for this account, under rtx-f.
        BillingPushApi.addRefund(account, "playstore", "gem_f", "rtx-f", 990000);
        JSONObject response = api(MocaaUnityPlugin::getRefundProducts, "ReceivedCallBackGetRefundProducts").getJSONObject("Response");
        assertEquals(1, response.getInt("total_count"));
        assertEquals("rtx-f", response.getJSONArray("items").getJSONObject(0).getString("transaction_id"));
    }

    @Test
    public void refundsPurchase() throws Exception {
        setStore("playstore");
        // A refund is paid through a Play flow, so the product must be listed in BillingClient as
        // well as held as an open refund on the server.
        BillingClient.addProduct("gem_g", "$0.99", 990000, "USD");
        BillingPushApi.addRefund(account, "playstore", "gem_g", "rtx-g", 990000);
        BillingClient.setNextFlowPays();
        // Takes the product id and the refund's transaction id.
        MocaaUnityPlugin.refundPurchaseProduct("gem_g", "rtx-g");
        JSONObject refunded = GameHost.receiveJson("ReceivedCallBackRefundPurchaseProduct");
        assertEquals(refunded.toString(), 1, refunded.getInt("result_code"));
        // The answer carries the new Play transaction, which is neither empty nor the refund's own
        // id rtx-g.
        assertFalse(refunded.getString("transaction_id").isEmpty() || refunded.getString("transaction_id").equals("rtx-g"));
        // The refund purchase was consumed, so nothing stays owned.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        // The server closed the refund, so its list is empty.
        assertEquals(0, api(MocaaUnityPlugin::getRefundProducts, "ReceivedCallBackGetRefundProducts").getJSONObject("Response").getInt("total_count"));

        // A refund the server doesn't know (closed now) is bought and consumed, but not confirmed.
        BillingClient.setNextFlowPays();
        // The flow is armed again, so the failure comes from the server step and not from the
        // store.
        MocaaUnityPlugin.refundPurchaseProduct("gem_g", "rtx-g");
        assertEquals(100304, GameHost.receiveJson("ReceivedCallBackRefundPurchaseProduct").getInt("result_code"));
    }

    @Test
    public void releasesRefundBlockOnlyWithoutOpenRefunds() throws Exception {
        setStore("playstore");
        // The block is set on the server, and the SDK picks it up from the fresh login answer that
        // follows.
        UserApi.setRefundBlock(account, true);
        MocaaUnityPlugin.login("GUEST");
        // Only the callback's arrival matters here, not its content.
        GameHost.receive("ReceivedCallBackLogin");
        assertTrue(MocaaSDK.getSdk().getRefundBlock());
        // With no open refund the release answers 1 and clears the SDK's flag.
        assertEquals(1, api(MocaaUnityPlugin::releaseRefundBlock, "ReceivedCallBackReleaseRefundBlock").getInt("ResultCode"));
        assertFalse(MocaaSDK.getSdk().getRefundBlock());

        // Once an open refund exists, the release is refused with 90206.
        BillingPushApi.addRefund(account, "playstore", "gem_h", "rtx-h", 990000);
        assertEquals(90206, api(MocaaUnityPlugin::releaseRefundBlock, "ReceivedCallBackReleaseRefundBlock").getInt("ResultCode"));
    }
}
