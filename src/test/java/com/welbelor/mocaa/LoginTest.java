// Login, automatic login, account, logout, disconnect and partner accounts, played as the game
// calls them, against the stand-in server and the sign-in stand-ins.
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.PlayGames;
import com.jalderio.mus.GameHost;
import com.jalderio.mus.newplugin.UnityInterface;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.UserApi;

/**
 * Each test launches the game, sets the sign-in libraries' next answers, calls the plugin the way
 * the game does and reads the named callback. assertLoggedIn checks that the answer, the server's
 * account link and the SDK's account number agree.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The launched activity. Its UUID is the guest user id, and its package name is the scheme of
     * the sign-in redirect.
     */
    private Activity activity;
    /**
     * Set only by initialize, so every test calls initialize before anything that reads sdk.
     */
    private MocaaSDKImp sdk;

    @Before
    public void start() throws Exception {
        // Google sign-in, Play Games and the Facebook token are cleared before the launch, so a
        // user left signed in by an earlier test cannot skip a screen or make an automatic login
        // succeed.
        GoogleSignIn.reset();
        PlayGames.reset();
        AccessToken.setCurrentAccessToken(null);
        activity = GameHost.launch().get();
    }

    @After
    public void defaultSettings() throws Exception {
        // The server settings are changed in place by some tests, so multi-login and automatic
        // Play Games are switched off again after each test.
        StandInServer.settings().getJSONObject("init").put("MOCAA_ALLOW_MULTI_AUTH", false);
        StandInServer.serverSettings().put("is_auto_pgs", false);
    }

    // The service's multi-login setting reaches the SDK with the server's config.
    private void initialize(boolean multiLogin) throws Exception {
        // The setting is written into the server's init section before initialize, so the SDK
        // takes it from the server's config.
        StandInServer.settings().getJSONObject("init").put("MOCAA_ALLOW_MULTI_AUTH", multiLogin);
        assertEquals(1, GameHost.initialize().getInt("ResultCode"));
        // Read only after initialize has answered 1.
        sdk = MocaaSDK.getSdk();
    }

    private static JSONObject login(String type) throws Exception {
        MocaaUnityPlugin.login(type);
        return GameHost.receiveJson("ReceivedCallBackLogin");
    }

    private static void googleScreen(String userId) throws Exception {
        // Arms the next Google account with the user id as id and display name and an address
        // built from it. It then finishes the screen the login just opened with RESULT_OK, so it
        // must follow a call that opens a screen.
        GoogleSignIn.setNextSignInAccount(userId, userId + "@example.com", userId);
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_OK, null);
    }

    // The answer carries the user, and the account the server linked it to is the SDK's now.
    private int assertLoggedIn(JSONObject answer, LoginProviderType type, String userId) throws Exception {
        // Every successful login-like answer carries ResultCode 1 and the provider's user id.
        assertEquals(answer.toString(), 1, answer.getInt("ResultCode"));
        assertEquals(userId, answer.getString("thirdpartyUserId"));
        // The server's own record of which account holds this provider user, looked up by the
        // provider's code name, so a new or moved link shows here.
        int no = UserApi.accountOf(type.getLoginTypeCodeName(), userId);
        assertEquals(no, answer.getJSONObject("Response").getInt("game_account_no"));
        assertEquals(no, sdk.getGameAccountNo());
        // Returned so callers can compare account numbers across logins: the same number means the
        // same account was resumed.
        return no;
    }

    private static int returnCode(JSONObject answer) throws Exception {
        // The outer ResultCode only says the call went through. The server's own verdict, such as
        // 90130 or 90131, is the inner return_code.
        assertEquals(answer.toString(), 1, answer.getInt("ResultCode"));
        return answer.getJSONObject("Response").getInt("return_code");
    }

    @Test
    public void guestLogin() throws Exception {
        initialize(false);
        JSONObject answer = login("GUEST");
        // The guest user id is the device UUID.
        assertLoggedIn(answer, LoginProviderType.GUEST, MocaaDevice.getUUID(activity));
        // A guest has no email, so the answer carries an empty string rather than leaving the key
        // out.
        assertEquals("", answer.getString("thirdpartyEmail"));
        // The last provider is kept by name and can be read through UnityInterface.
        assertEquals("GUEST", UnityInterface.GetLastLoginProviderMocaa());
    }

    @Test
    public void googleLogin() throws Exception {
        initialize(false);
        // UnityInterface.LoginMocaa takes the same path as MocaaUnityPlugin.login.
        UnityInterface.LoginMocaa("GOOGLE");
        googleScreen("g-login");
        // The answer comes only after googleScreen finishes the screen.
        JSONObject answer = GameHost.receiveJson("ReceivedCallBackLogin");
        assertLoggedIn(answer, LoginProviderType.GOOGLE, "g-login");
        assertEquals("g-login@example.com", answer.getString("thirdpartyEmail"));
    }

    @Test
    public void cancelledSignInAndUnknownProvider() throws Exception {
        initialize(false);
        MocaaUnityPlugin.login("GOOGLE");
        // A cancelled screen answers 100202 and leaves no primary auth behind.
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(100202, GameHost.receiveJson("ReceivedCallBackLogin").getInt("ResultCode"));
        assertNull(sdk.getPrimaryAuth());
        // A provider with no class in the tree.
        assertEquals(100205, login("NAVER").getInt("ResultCode"));
    }

    @Test
    public void persistLoginLogsLastProviderInAgain() throws Exception {
        initialize(false);
        // The login only opens the screen here; the answer waits for googleScreen.
        MocaaUnityPlugin.login("GOOGLE");
        // No Google account signed in yet: the provider is only initialized.
        assertEquals(AuthStatus.Initialized, sdk.getPrimaryAuth().getStatus());
        googleScreen("g-persist");
        int no = assertLoggedIn(GameHost.receiveJson("ReceivedCallBackLogin"), LoginProviderType.GOOGLE, "g-persist");
        // Zeroing the account number shows that persistLogin fetches it again rather than keeping
        // the old value.
        sdk.setGameAccountNo(0);
        MocaaUnityPlugin.persistLogin();
        // The same provider and user resume the same account number.
        assertEquals(no, assertLoggedIn(GameHost.receiveJson("ReceivedCallBackPersistLogin"), LoginProviderType.GOOGLE, "g-persist"));
        // After a full sign-in the provider has moved from Initialized to Authenticated.
        assertEquals(AuthStatus.Authenticated, sdk.getPrimaryAuth().getStatus());
    }

    @Test
    public void facebookLogin() throws Exception {
        initialize(false);
        // The login screen returns this token. The graph request for the token's user id answers
        // with id, email and name, and the email reaches the answer.
        LoginManager.setNextLoginAccessToken(new AccessToken("fb-token", "fb-login", null));
        GraphRequest.setGraphObject("fb-login", new JSONObject().put("id", "fb-login").put("email", "fb@example.com").put("name", "F"));
        MocaaUnityPlugin.login("FACEBOOK");
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_OK, null);
        JSONObject answer = GameHost.receiveJson("ReceivedCallBackLogin");
        assertLoggedIn(answer, LoginProviderType.FACEBOOK, "fb-login");
        assertEquals("fb@example.com", answer.getString("thirdpartyEmail"));
    }

    @Test
    public void playGamesLogin() throws Exception {
        initialize(false);
        // A player is signed in on the device, so Play Games login needs no screen.
        PlayGames.setDevicePlayer("p-login", "Player");
        assertLoggedIn(login("GOOGLE_PLAY_GAME_SERVICES"), LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "p-login");
    }

    // The sign-in page in the in-app browser: the stand-in's Authorize page redirects to the
    // app's scheme with the code, or the given redirect is played instead.
    private void browserSignIn(String redirect) throws Exception {
        // The screen the login just started; its kKEY_URL extra is the sign-in page.
        Intent screen = GameHost.nextScreen();
        if (redirect == null) {
            HttpURLConnection page = (HttpURLConnection) new URL(screen.getStringExtra("kKEY_URL")).openConnection();
            // Not following the redirect keeps the Location header readable; it is a URL in the
            // app's own scheme.
            page.setInstanceFollowRedirects(false);
            redirect = page.getHeaderField("Location");
        }
        // The browser is built from that same intent, so it loads the same page and reports its
        // result the way the real screen would.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, screen).setup().get();
        WebView web = browser.findViewById(R.id.browserWeb);
        // The view's client turns a URL in the app's scheme into the browser's result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // The browser's result code and intent are passed back to the game's screen, which
        // completes the login.
        GameHost.finishScreen(screen, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    private void browserLogin(LoginProviderType type) throws Exception {
        MocaaUnityPlugin.login(type.name());
        browserSignIn(null);
        JSONObject answer = GameHost.receiveJson("ReceivedCallBackLogin");
        // The user id is not known in advance, so it is taken from the answer and then checked
        // against the server's link.
        String userId = answer.getString("thirdpartyUserId");
        int no = assertLoggedIn(answer, type, userId);
        // Now the stored token logs in through the account's "me" endpoint, without the page.
        assertEquals(no, assertLoggedIn(login(type.name()), type, userId));
    }

    @Test
    public void appleLogin() throws Exception {
        initialize(false);
        browserLogin(LoginProviderType.APPLE);
    }

    @Test
    public void nintendoLogin() throws Exception {
        initialize(false);
        browserLogin(LoginProviderType.NINTENDO);
    }

    // A code that is no JSON answers 100105; an empty code fails the login (100201).
    @Test
    public void malformedOrEmptyBrowserAnswer() throws Exception {
        initialize(false);
        // Both browser providers run through this path, and the assertion message names the one
        // that fails.
        for (String type : new String[]{"APPLE", "NINTENDO"}) {
            MocaaUnityPlugin.login(type);
            // The app's scheme is its package name, so this URL is caught as the sign-in result.
            browserSignIn(activity.getPackageName() + "://mocaa?code=not-json");
            assertEquals(type, 100105, GameHost.receiveJson("ReceivedCallBackLogin").getInt("ResultCode"));
            MocaaUnityPlugin.login(type);
            // An empty code is a separate case from a code that is not JSON, and it gets a
            // different result code.
            browserSignIn(activity.getPackageName() + "://mocaa?code=");
            assertEquals(type, 100201, GameHost.receiveJson("ReceivedCallBackLogin").getInt("ResultCode"));
        }
    }

    @Test
    public void accountInfoLogoutAndDisconnect() throws Exception {
        initialize(false);
        String uuid = MocaaDevice.getUUID(activity);
        int no = assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        MocaaUnityPlugin.getAccountInfo(no);
        // Account info answers for the account number that is passed in.
        assertEquals(no, GameHost.receiveJson("ReceivedCallBackGetAccountInfo").getJSONObject("Response").getInt("game_account_no"));

        MocaaUnityPlugin.logout(no);
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackLogout")));
        // Logout clears the account number and the primary auth, and the last provider then reads
        // as the text NULL.
        assertEquals(0, sdk.getGameAccountNo());
        assertNull(sdk.getPrimaryAuth());
        assertEquals("NULL", MocaaUnityPlugin.getLastLoginProvider());

        assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        // logoutType names the provider, and it also clears the account number.
        MocaaUnityPlugin.logoutType(no, "GUEST");
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackLogoutType")));
        assertEquals(0, sdk.getGameAccountNo());

        assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        // Unlike logout, disconnect removes the server's link from the guest user, code PTN001, to
        // the account.
        MocaaUnityPlugin.disconnect(no);
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackDisconnect")));
        assertNull(UserApi.accountOf("PTN001", uuid));
        assertEquals(0, sdk.getGameAccountNo());
        assertNull(sdk.getPrimaryAuth());
    }

    @Test
    public void changePartnerMovesAccountToNewProvider() throws Exception {
        initialize(false);
        String uuid = MocaaDevice.getUUID(activity);
        int no = assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        // changePartner opens the Google screen while the guest is logged in.
        MocaaUnityPlugin.changePartner("GOOGLE");
        googleScreen("g-change");
        JSONObject answer = GameHost.receiveJson("ReceivedCallBackChangePartner");
        // The same account number is now linked to the Google user.
        assertEquals(no, assertLoggedIn(answer, LoginProviderType.GOOGLE, "g-change"));
        // The guest link is gone, so the account was moved and not copied, and GOOGLE becomes the
        // last provider.
        assertNull(UserApi.accountOf("PTN001", uuid));
        assertEquals("GOOGLE", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void addPartnerLinksSecondProvider() throws Exception {
        // Adding partners needs multi-login switched on.
        initialize(true);
        int no = assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, MocaaDevice.getUUID(activity));
        MocaaUnityPlugin.addPartner("GOOGLE");
        googleScreen("g-add");
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackAddPartner")));
        // The Google user is linked to the guest's account under code PTN004.
        assertEquals(no, (int) UserApi.accountOf("PTN004", "g-add"));
        MocaaUnityPlugin.getAddedPartners();
        // Two partners are linked: the guest and the Google user.
        assertEquals(2, GameHost.receiveJson("ReceivedCallBackGetAddedPartners").getJSONObject("Response").getInt("total_count"));
        // A second Google add on the same account answers 100208 at once, without a screen.
        MocaaUnityPlugin.addPartner("GOOGLE");
        assertEquals(100208, GameHost.receiveJson("ReceivedCallBackAddPartner").getInt("ResultCode"));

        // The account has a Google user already: another one is refused (90131).
        MocaaUnityPlugin.logout(no);
        // Only the callback's arrival matters.
        GameHost.receive("ReceivedCallBackLogout");
        // The guest login after logout resumes the account that already has the Google link.
        login("GUEST");
        MocaaUnityPlugin.addPartner("GOOGLE");
        // A different Google user for an account that already has one, so the server answers 90131
        // and links nothing.
        googleScreen("g-add-2");
        assertEquals(90131, returnCode(GameHost.receiveJson("ReceivedCallBackAddPartner")));
        assertNull(UserApi.accountOf("PTN004", "g-add-2"));
    }

    // The partner is linked to another account: add answers 90130, then the partner is
    // cancelled, loaded (that account becomes the game's) or overwritten (moved to this one).
    @Test
    public void partnerOfAnotherAccount() throws Exception {
        initialize(true);
        String uuid = MocaaDevice.getUUID(activity);
        // g-other first gets an account of its own.
        MocaaUnityPlugin.login("GOOGLE");
        googleScreen("g-other");
        int other = assertLoggedIn(GameHost.receiveJson("ReceivedCallBackLogin"), LoginProviderType.GOOGLE, "g-other");
        // Then a guest account is created, and the partner is added to this one.
        int no = assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        // Google is still signed in from above, so the answer comes without a screen.
        UnityInterface.AddPartnerMocaa("GOOGLE");
        JSONObject answer = GameHost.receiveJson("ReceivedCallBackAddPartner");
        assertEquals(90130, returnCode(answer));
        // The answer names the account that already holds the partner.
        assertEquals(other, answer.getJSONObject("Response").getInt("game_account_no"));

        UnityInterface.CancelPartnerMocaa();
        // Cancel ends the pending partner, so an overwrite with nothing pending answers 100205.
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackCancelPartner").getInt("ResultCode"));
        MocaaUnityPlugin.overwritePartner();
        assertEquals(100205, GameHost.receiveJson("ReceivedCallBackOverwritePartner").getInt("ResultCode"));

        // The add is made again to have a pending partner, and this time it opens the screen.
        MocaaUnityPlugin.addPartner("GOOGLE");
        googleScreen("g-other");
        assertEquals(90130, returnCode(GameHost.receiveJson("ReceivedCallBackAddPartner")));
        // Loading switches the game to the other account and removes this device's guest link.
        MocaaUnityPlugin.loadPartner(no);
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackLoadPartner").getInt("ResultCode"));
        assertEquals(other, sdk.getGameAccountNo());
        assertNull(UserApi.accountOf("PTN001", uuid));

        // A new guest account, and no now refers to it.
        no = assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        MocaaUnityPlugin.addPartner("GOOGLE");
        assertEquals(90130, returnCode(GameHost.receiveJson("ReceivedCallBackAddPartner")));
        // Overwrite moves the Google link to the current guest account, which stays the game's
        // account.
        UnityInterface.OverwritePartnerMocaa();
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackOverwritePartner")));
        assertEquals(no, (int) UserApi.accountOf("PTN004", "g-other"));
        assertEquals(no, sdk.getGameAccountNo());
    }

    // Single login: nothing to resume (100204), else the last provider; with auto Play Games the
    // server's account of the signed-in player decides.
    @Test
    public void automaticLoginSingleAndAutoPlayGames() throws Exception {
        initialize(false);
        // clearLogin(true) removes the last login, so there is nothing to resume.
        sdk.clearLogin(true);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100204, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));

        PlayGames.setDevicePlayer("p-auto", "Player");
        // The Play Games player's account is kept to compare with later answers.
        int player = assertLoggedIn(login("GOOGLE_PLAY_GAME_SERVICES"), LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "p-auto");
        // The operator switches automatic Play Games on; the next initialize reads it.
        StandInServer.serverSettings().put("is_auto_pgs", true);
        // Initializing again reloads the server's setting and reads sdk again.
        initialize(false);
        MocaaUnityPlugin.persistLogin();
        assertEquals(player, assertLoggedIn(GameHost.receiveJson("ReceivedCallBackPersistLogin"), LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "p-auto"));

        // The player's account is not the last one: no automatic login.
        String uuid = MocaaDevice.getUUID(activity);
        // The guest becomes the last login while the Play Games player is still signed in.
        assertLoggedIn(login("GUEST"), LoginProviderType.GUEST, uuid);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100205, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));

        // No player signed in: the last provider.
        PlayGames.setDevicePlayer("p-none", "Other");
        MocaaUnityPlugin.persistLogin();
        assertLoggedIn(GameHost.receiveJson("ReceivedCallBackPersistLogin"), LoginProviderType.GUEST, uuid);

        // No last login: the signed-in player's account, else nothing.
        PlayGames.setDevicePlayer("p-auto", "Player");
        // Play Games logs in so its account is the last one before the last login is cleared.
        login("GOOGLE_PLAY_GAME_SERVICES");
        sdk.clearLogin(true);
        MocaaUnityPlugin.persistLogin();
        assertEquals(player, assertLoggedIn(GameHost.receiveJson("ReceivedCallBackPersistLogin"), LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "p-auto"));
        // No player is signed in at all.
        PlayGames.setDevicePlayer(null, null);
        sdk.clearLogin(true);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100205, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));
    }

    // Multi-login: Play Games first, then the others in order; when all fail (or there are none),
    // 100207 after an earlier login (even after a chain that succeeded), else 100204.
    @Test
    public void automaticMultiLogin() throws Exception {
        initialize(true);
        // A current Facebook token lets the Facebook login finish without a screen.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-multi", null));
        GraphRequest.setGraphObject("fb-multi", new JSONObject().put("id", "fb-multi"));
        int no = assertLoggedIn(login("FACEBOOK"), LoginProviderType.FACEBOOK, "fb-multi");
        PlayGames.setDevicePlayer("p-multi", "Player");
        // The Play Games player is added as a partner to the Facebook account.
        MocaaUnityPlugin.addPartner("GOOGLE_PLAY_GAME_SERVICES");
        assertEquals(1, returnCode(GameHost.receiveJson("ReceivedCallBackAddPartner")));

        MocaaUnityPlugin.persistLogin();
        // Play Games is tried first and answers for the same account.
        assertEquals(no, assertLoggedIn(GameHost.receiveJson("ReceivedCallBackPersistLogin"), LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "p-multi"));

        PlayGames.setDevicePlayer(null, null);
        // Neither provider can sign in now.
        AccessToken.setCurrentAccessToken(null);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100207, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));
        // Without an earlier login the same failure answers 100204.
        sdk.getConfig().setWasLogin(false);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100204, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));
        // No multi-login providers are left, and with an earlier login recorded the code is 100207
        // again.
        sdk.getConfig().clearMultiLogin();
        sdk.getConfig().setWasLogin(true);
        MocaaUnityPlugin.persistLogin();
        assertEquals(100207, GameHost.receiveJson("ReceivedCallBackPersistLogin").getInt("ResultCode"));
    }
}
