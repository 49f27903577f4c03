// Scheme of the captcha API address.
package app.core.common.type;

public enum Protocol {
    /**
     * The only two values; name() gives them in upper case.
     */
    HTTP, HTTPS
}
