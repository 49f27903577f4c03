// The captcha client's settings and the init answer, kept in memory.
package app.core.common.util;

import java.util.HashMap;

public class ConfigStore {
    /**
     * Single eager instance shared by every reader of the settings.
     */
    private static final ConfigStore instance = new ConfigStore();
    /**
     * Keys such as service_code, uuid, client_secret and init_response; the getters cast, so a
     * non-String value throws ClassCastException, and an absent key gives null.
     */
    public HashMap<String, Object> values = new HashMap<>();

    public static ConfigStore getInstance() {
        return instance;
    }

    public String getServiceCode() {
        return (String) values.get("service_code");
    }

    public String getUuid() {
        return (String) values.get("uuid");
    }

    public void saveInitResponse(String body) {
        values.put("init_response", body);
    }
}
