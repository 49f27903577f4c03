// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// sign-in. The player a sign-in ends with is the one a test has put on the device
// (PlayGames.setDevicePlayer); without one, signIn ends not authenticated, as when the user
// cancels. Tasks complete on the main looper.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class GamesSignInClient {
    private static final SecureRandom random = new SecureRandom();

    GamesSignInClient() {
    }

    /** Whether a player is signed in now. */
    public Task<AuthenticationResult> isAuthenticated() {
        return PlayGames.complete(new PlayGames.Call<AuthenticationResult>() {
            @Override
            public AuthenticationResult run() {
                return new AuthenticationResult(PlayGames.signedInPlayer() != null);
            }
        });
    }

    /** The sign-in screen: signs in the device's player, if a test has put one there. */
    public Task<AuthenticationResult> signIn() {
        return PlayGames.complete(new PlayGames.Call<AuthenticationResult>() {
            @Override
            public AuthenticationResult run() {
                // No sign-in screen appears, unlike Play Games: the device player, if any, is
                // signed in at once.
                return new AuthenticationResult(PlayGames.signInDevicePlayer() != null);
            }
        });
    }

    /** A new one-time server auth code for the signed-in player. */
    public Task<String> requestServerSideAccess(final String serverClientId, boolean forceRefreshToken) {
        return PlayGames.complete(new PlayGames.Call<String>() {
            @Override
            public String run() throws Exception {
                if (serverClientId == null || serverClientId.isEmpty()) {
                    throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No server client id"));
                }
                PlayGames.requireSignedIn();
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                // Random bytes, so no server can exchange this code for tokens, unlike a Play
                // Games auth code; forceRefreshToken is ignored.
                return "4/" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            }
        });
    }
}
