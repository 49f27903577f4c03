// Stand-in for the Adjust SDK (com.adjust.sdk): only what SdkInterfaceImp calls. How much the SDK logs.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE exists here; the real enum also has DEBUG, INFO, WARN, ERROR, ASSERT and
     * SUPPRESS.
     */
    VERBOSE
}
