/* Stand-in for React Native: a plain replacement of the RN bridge calls this project makes, not React Native itself. */
package com.facebook.react.bridge;

/**
 * Keeps the outcome that native code settles it with, for the JS side (a caller) to read.
 */
public class Promise {
    private volatile boolean settled;
    private volatile Object value;
    private volatile String code;
    private volatile String message;
    private volatile Throwable error;

    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    public void reject(Throwable error) {
        this.error = error;
        this.message = error.getMessage();
        settled = true;
    }

    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled = true;
    }

    public boolean isSettled() {
        return settled;
    }

    public boolean isRejected() {
        return settled && (error != null || code != null);
    }

    public Object getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
