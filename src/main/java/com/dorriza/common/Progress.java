/*
 * Callback contract for a download: periodic total and complete counts, an error message, and a
 * completion signal.
 */
package com.dorriza.common;

public interface Progress {
    public void progress(int total, int complete);
    public void handleError(String message);
    public void handleComplete();
}
