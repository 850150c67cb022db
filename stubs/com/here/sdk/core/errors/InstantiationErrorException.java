/*
 * Stand-in for the HERE SDK's InstantiationErrorException (map renderer and routing server, not served here).
 */
package com.here.sdk.core.errors;

public class InstantiationErrorException extends Exception {
    public enum Code { TOO_FEW_ELEMENTS }

    public final Code error;

    public InstantiationErrorException(Code error) {
        super(error.name());
        this.error = error;
    }
}
