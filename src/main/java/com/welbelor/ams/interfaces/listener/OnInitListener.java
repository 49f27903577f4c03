// Receives the captcha client's init result.
package com.welbelor.ams.interfaces.listener;

import com.welbelor.ams.interfaces.model.ResultInit;

public interface OnInitListener {
    /**
     * The result's isSuccess() treats code 0 as success.
     */
    void onResult(ResultInit result);
}
