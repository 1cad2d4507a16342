/* Stand-in for React Native: a plain replacement of the RN bridge calls this project makes, not React Native itself. */
package com.facebook.react.bridge;

/**
 * Keeps the outcome that native code settles it with, for the JS side (a caller) to read.
 */
public class Promise {
    private volatile boolean settled;
    private volatile boolean rejected;
    private volatile Object value;

    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    /**
     * Error, code and message are dropped, unlike React Native.
     */
    public void reject(Throwable error) {
        rejected = true;
        settled = true;
    }

    public void reject(String code, String message) {
        rejected = true;
        settled = true;
    }

    public boolean isSettled() {
        return settled;
    }

    public boolean isRejected() {
        return rejected;
    }

    public Object getValue() {
        return value;
    }
}
