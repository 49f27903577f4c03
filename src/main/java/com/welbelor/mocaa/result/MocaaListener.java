/*
 * Groups the callback interfaces through which SDK operations hand back their outcomes. Each
 * callback takes a MocaaResult, MocaaApiResult, MocaaAuthResult or MocaaBillingResult, plus
 * whatever extra values that operation produces. Several interfaces add no methods and only extend
 * ApiListener or PopupListener, so implementing the parent's methods satisfies them. The class
 * holds no state and only namespaces the interfaces.
 */
package com.welbelor.mocaa.result;

import com.google.android.gms.games.achievement.Achievement;

import java.util.List;

public class MocaaListener {

    public interface AgreementListener {
        void onSuccess();

        void onCancel();
    }

    public interface AMSListener {
        void onResult(MocaaApiResult result);
    }

    public interface ApiListener {
        void onResult(MocaaApiResult result);
    }

    public interface CancelPartnerListener {
        void onResult(MocaaResult result);
    }

    /**
     * Adds nothing to ApiListener. CheckMaintenanceListener, DisconnectListener and LogoutListener
     * all receive a MocaaApiResult through the inherited onResult.
     */
    public interface CheckMaintenanceListener extends ApiListener {
    }

    /**
     * CouponListener declares its own onClosed rather than extending PopupListener, so it cannot
     * be passed where a PopupListener is expected.
     */
    public interface CouponListener {
        void onClosed();

        void onResult(MocaaCouponResult result);
    }

    public interface DeepLinkListener {
        void onDeepLinkRequest(int gameAccountNo, String url);
    }

    public interface DisconnectListener extends ApiListener {
    }

    public interface DisconnectResultListener {
        void onResult(MocaaAuthResult result);
    }

    public interface ForceConsumeAllProductsListener {
        /**
         * final on an interface method parameter does not bind implementations, which may declare
         * the parameter without it.
         */
        void onResult(final MocaaResult result);
    }

    public interface IdentificationListener {
        void onResult(MocaaResult result);
    }

    public interface InitializeListener {
        /**
         * Along with the result, this reports whether the service is open (no maintenance) and the
         * maintenance message.
         */
        void onResult(MocaaResult result, boolean isOpen, String message);
    }

    public interface LoadAchievementsListener {
        /**
         * The achievements arrive as Google Play Games services Achievement objects next to the
         * result.
         */
        void onResult(final MocaaResult result, final List<Achievement> achievements);
    }

    public interface LoadPartnerListener {
        void onResult(MocaaResult result);
    }

    public interface LoginApiListener {
        void onResult(MocaaApiResult result, String userId, String email);
    }

    public interface LoginResultListener {
        void onResult(MocaaAuthResult result, String memberId, String nickname, String memberno);
    }

    /**
     * Listener reports only the bare integer code, with no error object or description.
     */
    public interface Listener {
        void onResult(int resultCode);
    }

    public interface LogoutListener extends ApiListener {
    }

    public interface LogoutResultListener {
        void onResult(MocaaAuthResult result);
    }

    public interface PauseListener {
        void onResult(MocaaResult result);
    }

    public interface PGSAuthenticateListener {
        void onResult(final MocaaResult result);
    }

    public interface PGSPlayerIdListener {
        void onResult(final MocaaResult result, final String playerId);
    }

    public interface PGSSignInListener {
        void onResult(final MocaaResult result, final String playerId, final String token);
    }

    public interface PGSTokenListener {
        void onResult(final MocaaResult result, final String token);
    }

    /**
     * Implementers must handle both onBillingResult and the onClosed inherited from PopupListener,
     * and likewise onResult plus onClosed for PopupResultListener.
     */
    public interface PopupBillingResultListener extends PopupListener {
        void onBillingResult(MocaaBillingResult result);
    }

    public interface PopupListener {
        void onClosed();
    }

    public interface PopupResultListener extends PopupListener {
        void onResult(MocaaResult result);
    }

    public interface PurchaseListener {
        void onResult(MocaaBillingResult result);
    }

    public interface PushRegistListener {
        void onResult(MocaaResult result, String msg);
    }

    public interface ResumeListener {
        void onResult(MocaaResult result);
    }

    public interface SetBillingStoreListener {
        void onResult(MocaaResult result);
    }

    public interface UnconsumedListener {
        void onResult(final MocaaResult result, final List<MocaaBillingResult> purchases);
    }

}
