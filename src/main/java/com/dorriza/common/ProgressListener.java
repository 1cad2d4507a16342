/*
 * One-method callback taking total and complete counts and a done flag.
 */
package com.dorriza.common;

public interface ProgressListener {
    public void update(int total, int complete, boolean done);
}
