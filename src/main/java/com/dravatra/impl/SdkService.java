/*
 * Names the SDK and its version for the user agent.
 */
package com.dravatra.impl;

public class SdkService {
    public String getName() {
        return "quaretec";
    }

    public String getVersion() {
        return "3.5.1";
    }
}
