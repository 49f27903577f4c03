// Request field values as the platform server reads them: kept readable, null becomes "".
package com.welbelor.mocaa;

public class AccountIdHasher {

    /**
     * Returns whatever StringSanitizer.sanitize gives for the value; the request builders call
     * this on every string field before putting it in a body.
     */
    public static String hash(String value) {
        return StringSanitizer.sanitize(value);
    }

    /**
     * The transaction id is stored as Play's obfuscated profile id as is, so it reads back unchanged.
     */
    public static String decodeProfileId(String profileId) {
        return hash(profileId);
    }
}
