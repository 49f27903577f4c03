// Rules of the captcha client's init answer.
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbelor.ams.api.model.APIResponse;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.interfaces.model.ResultInit;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitResponseHandlerTest {
    /**
     * JUnit creates a new test class instance per test, so each test gets a fresh manager and
     * result holder.
     */
    private final AmsManager manager = new AmsManager();
    private final AtomicReference<ResultInit> result = new AtomicReference<>();

    private ResultInit handle(int code, String body) {
        // Cleared first so a result from an earlier call cannot be mistaken for this one.
        result.set(null);
        manager.initListener = result::set;
        // The handler is called directly, and the listener is expected to fire before onResponse
        // returns.
        new InitResponseHandler(manager).onResponse(new APIResponse().setResponseCode(code).setResponseText(body));
        return result.get();
    }

    @Test
    public void successStoresExpiryWithWeekDefault() {
        long before = new Date().getTime();
        // A duration of 0 makes the handler use its default lifetime.
        String body = "{\"return_code\":1,\"duration\":0}";
        assertTrue(handle(200, body).isSuccess());
        assertTrue(AmsStatus.initialized);
        long expires = (Long) manager.config.values.get("init_expires");
        // 10080 minutes is 7 days, 604,800,000 ms; the expiry must lie within that span of the
        // times taken just before and after the call.
        assertTrue(expires >= before + 10080 * 60000L && expires <= new Date().getTime() + 10080 * 60000L);
        // The raw body is kept as received.
        assertEquals(body, manager.config.values.get("init_response"));
    }

    @Test
    public void otherReturnCodeEmptyOrMalformedBodyIsNetworkError() {
        // Any return_code other than 1 counts as a network error and clears AmsStatus.initialized.
        assertEquals(ErrorCode.AMS_ERROR_NETWORK.value(), handle(200, "{\"return_code\":2}").getCode());
        assertFalse(AmsStatus.initialized);
        // AmsStatus.initialized is static, so it is set back to true before each case to prove
        // that case clears it.
        AmsStatus.initialized = true;
        assertEquals(ErrorCode.AMS_ERROR_NETWORK.value(), handle(200, "").getCode());
        assertFalse(AmsStatus.initialized);
        AmsStatus.initialized = true;
        assertEquals(ErrorCode.AMS_ERROR_NETWORK.value(), handle(200, "not json").getCode());
        assertFalse(AmsStatus.initialized);
    }

    @Test
    public void httpErrorMessageIsCodeAndText() {
        // A non-200 status is a network error whatever the body.
        ResultInit init = handle(500, "timeout");
        assertEquals(ErrorCode.AMS_ERROR_NETWORK.value(), init.getCode());
        // The message joins the HTTP status and the body with a colon: 500 and "timeout" give
        // "500:timeout".
        assertEquals("500:timeout", init.getMessage());
    }
}
