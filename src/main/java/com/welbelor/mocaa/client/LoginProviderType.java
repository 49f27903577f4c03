// Login provider types: the key name games and the config use, and the partner code the servers get.
package com.welbelor.mocaa.client;

public enum LoginProviderType {
    /**
     * Empty code name; also what parse returns when nothing matches.
     */
    NULL(""),
    GUEST("PTN001"),
    FACEBOOK("PTN002"),
    NAVER("PTN003"),
    GOOGLE("PTN004"),
    LINE("PTN005"),
    TWITTER("PTN006"),
    WELBELOR("PTN007"),
    WELBELOR_GLOBAL("PTN008"),
    WELBELOR_JP("PTN009"),
    GOOGLE_PLAY_GAME_SERVICES("PTN010"),
    APPLE("PTN011"),
    NINTENDO("PTN012"),
    NINTENDO_DEV("PTN013");

    private final String codeName;

    LoginProviderType(String codeName) {
        this.codeName = codeName;
    }

    public String getLoginTypeKeyName() {
        // The key name is the constant's own name, for example "GOOGLE_PLAY_GAME_SERVICES".
        return name();
    }

    public String getLoginTypeCodeName() {
        return this.codeName;
    }

    public static LoginProviderType parse(String keyName) {
        for (LoginProviderType type : values()) {
            // Case-insensitive, so "guest" gives GUEST; a null key matches nothing, because
            // equalsIgnoreCase(null) is false.
            if (type.getLoginTypeKeyName().equalsIgnoreCase(keyName)) {
                return type;
            }
        }
        // Unknown or null names fall back to NULL rather than throwing, so callers must test for
        // NULL.
        return NULL;
    }
}
