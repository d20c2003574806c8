/*
 * Tracks whether the SDK waits for the privacy policy; sdkInfoHidden leaves the SDK name out of
 * the user agent.
 */
package com.dravatra.impl;

class ConfigState {
    static volatile boolean sdkInfoHidden;
    private volatile boolean policyPending;

    void reset() {
        policyPending = false;
    }

    void onPolicyPending() {
        policyPending = true;
        DuidUtils.log("policy pending, startup waits for the grant");
    }
}
