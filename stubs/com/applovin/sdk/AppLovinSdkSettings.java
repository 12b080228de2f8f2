// Stand-in for AppLovin MAX (com.applovin.*): only the members this library calls.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        // Stored only, whereas AppLovin's SDK would then log verbosely.
        this.verboseLogging = verboseLogging;
    }
}
