// Stand-in for the Play Billing library (com.android.billingclient.api): only what
// GooglePlayBillingProvider calls. The Play store of this device is kept in memory, shared by all
// clients: the products a test has registered (addProduct) and the purchases the user owns.
// It answers unpaid: a launched billing flow ends with USER_CANCELED and no purchase, unless a
// test's own call (setNextFlowPays) has set the next flow to pay; that flow then makes a purchase
// of its product (a generated order id and purchase token, the flow's obfuscated account and
// profile ids, the purchase time, signed original JSON), which the user owns until it is
// consumed. As in the real library, every callback arrives on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    /** The response codes, with the values of the real library. */
    public @interface BillingResponseCode {
        /**
         * The real library also has FEATURE_NOT_SUPPORTED, SERVICE_TIMEOUT and NETWORK_ERROR,
         * which this stub never answers.
         */
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        /**
         * The real library also has SUBS; this stub sells only in-app products.
         */
        String INAPP = "inapp";
    }

    // ---- the store of this device (shared by every client) ----

    private static final Object lock = new Object();
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<BillingClient> connectedClients = new ArrayList<>();
    private static boolean nextFlowPays = false;
    private static boolean billingAvailable = true;
    private static KeyPair signingKeys;
    private static final SecureRandom random = new SecureRandom();

    /** Test hook: the next billing flow that is launched ends paid (one flow only). */
    public static void setNextFlowPays() {
        synchronized (lock) {
            nextFlowPays = true;
        }
    }

    /** Test hook: registers (or replaces) an in-app product the store sells. */
    public static void addProduct(String productId, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        synchronized (lock) {
            products.put(productId, new ProductDetails(productId, ProductType.INAPP,
                    new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode)));
        }
    }

    /** Test hook: the purchases the user owns now (not yet consumed), oldest first. */
    public static List<Purchase> getOwnedPurchases() {
        synchronized (lock) {
            return new ArrayList<>(ownedPurchases);
        }
    }

    /**
     * Test hook: false makes every later connection set-up end with BILLING_UNAVAILABLE (as on a
     * device whose Play store can't bill); true (the default) lets connections succeed.
     */
    public static void setBillingAvailable(boolean available) {
        synchronized (lock) {
            billingAvailable = available;
        }
    }

    /**
     * Test hook: the public key (X.509, Base64) that verifies purchase signatures
     * (SHA1withRSA over the purchase's original JSON).
     */
    public static String getSigningPublicKey() {
        synchronized (lock) {
            return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
        }
    }

    /**
     * Test hook: the Play service drops every connection (as when the store app is updated); each
     * connected client hears onBillingServiceDisconnected and answers SERVICE_DISCONNECTED after.
     */
    public static void disconnectService() {
        final List<BillingClient> dropped;
        synchronized (lock) {
            dropped = new ArrayList<>(connectedClients);
            connectedClients.clear();
            for (BillingClient client : dropped) {
                client.state = DISCONNECTED;
            }
        }
        for (final BillingClient client : dropped) {
            client.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    client.stateListener.onBillingServiceDisconnected();
                }
            });
        }
    }

    /** Test hook: forgets products and purchases, and clears the pay flag and availability. */
    public static void reset() {
        synchronized (lock) {
            products.clear();
            ownedPurchases.clear();
            connectedClients.clear();
            nextFlowPays = false;
            billingAvailable = true;
        }
    }

    // ---- a client ----

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = DISCONNECTED;
    private BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("A billing client needs a context");
            }
            if (listener == null) {
                throw new IllegalArgumentException("A billing client needs a PurchasesUpdatedListener");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("A billing client needs pending purchases enabled");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return state == CONNECTED;
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result;
        synchronized (lock) {
            if (state == CONNECTED) {
                result = new BillingResult(BillingResponseCode.OK, "Already connected");
            } else if (!billingAvailable) {
                state = DISCONNECTED;
                result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device");
            } else {
                // The real client binds to the Play service over IPC; this stub connects at once,
                // with no service, on the next main-looper turn.
                state = CONNECTING;
                result = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult setup = result;
                if (setup == null) {
                    synchronized (lock) {
                        state = CONNECTED;
                        stateListener = listener;
                        connectedClients.add(BillingClient.this);
                    }
                    setup = new BillingResult(BillingResponseCode.OK, "");
                }
                listener.onBillingSetupFinished(setup);
            }
        });
    }

    /** Closes this client's connection; later calls answer SERVICE_DISCONNECTED. */
    public void endConnection() {
        synchronized (lock) {
            state = DISCONNECTED;
            connectedClients.remove(this);
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (lock) {
            if (state != CONNECTED) {
                result = disconnected();
            } else {
                result = new BillingResult(BillingResponseCode.OK, "");
                // For any product type other than INAPP, this stub answers OK with an empty list,
                // where the real library would return the user's subscriptions.
                if (ProductType.INAPP.equals(params.getProductType())) {
                    purchases.addAll(ownedPurchases);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> details = new ArrayList<>();
        synchronized (lock) {
            if (state != CONNECTED) {
                result = disconnected();
            } else {
                result = new BillingResult(BillingResponseCode.OK, "");
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails known = products.get(product.getProductId());
                    if (known != null && known.getProductType().equals(product.getProductType())) {
                        details.add(known);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    /**
     * Starts the purchase screen. The answer says whether it could start; how the flow ended
     * reaches the PurchasesUpdatedListener: paid only when setNextFlowPays was called before,
     * otherwise USER_CANCELED; ITEM_ALREADY_OWNED while the user owns the product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is ever shown: the outcome is decided here from the shared store and
        // the pay flag, not by the user.
        final BillingResult updateResult;
        final List<Purchase> purchased;
        synchronized (lock) {
            if (state != CONNECTED) {
                return disconnected();
            }
            if (activity == null) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A billing flow needs an activity");
            }
            String accountId = params.getObfuscatedAccountId();
            String profileId = params.getObfuscatedProfileId();
            if ((accountId != null && accountId.length() > 64) || (profileId != null && profileId.length() > 64)) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "An obfuscated id is longer than 64 characters");
            }
            // Only the first entry of the product list is read; any others are ignored.
            String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
            if (!products.containsKey(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The store does not sell " + productId);
            }
            if (ownedPurchaseOf(productId) != null) {
                updateResult = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "The user already owns " + productId);
                purchased = null;
            } else if (nextFlowPays) {
                nextFlowPays = false;
                Purchase purchase = makePurchase(productId, accountId, profileId);
                ownedPurchases.add(purchase);
                updateResult = new BillingResult(BillingResponseCode.OK, "");
                purchased = new ArrayList<>();
                purchased.add(purchase);
            } else {
                updateResult = new BillingResult(BillingResponseCode.USER_CANCELED, "The user left the purchase screen without paying");
                purchased = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(updateResult, purchased);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Removes the owned purchase with this token; ITEM_NOT_OWNED when there is none. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        synchronized (lock) {
            if (state != CONNECTED) {
                result = disconnected();
            } else {
                Purchase owned = null;
                for (Purchase purchase : ownedPurchases) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        owned = purchase;
                        break;
                    }
                }
                if (owned == null) {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token");
                } else {
                    ownedPurchases.remove(owned);
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    // ---- inside ----

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected");
    }

    private static Purchase ownedPurchaseOf(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private Purchase makePurchase(String productId, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", newPurchaseToken());
            json.put("quantity", 1);
            if (accountId != null && !accountId.isEmpty()) {
                json.put("obfuscatedAccountId", accountId);
            }
            if (profileId != null && !profileId.isEmpty()) {
                json.put("obfuscatedProfileId", profileId);
            }
            json.put("acknowledged", false);
            String originalJson = json.toString();
            return new Purchase(originalJson, sign(originalJson));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newPurchaseToken() {
        byte[] bytes = new byte[48];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("Can't sign the purchase", e);
        }
    }

    /**
     * The real library signs purchases with the app's license key from the Play Console; this stub
     * makes its own 2048-bit RSA pair once per process and keeps it, so signatures only verify
     * against getSigningPublicKey.
     */
    private static KeyPair keys() {
        if (signingKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                signingKeys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException("Can't make the signing key", e);
            }
        }
        return signingKeys;
    }
}
