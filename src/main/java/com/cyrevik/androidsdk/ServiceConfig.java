/*
 * Holds two optional custom identifiers; startSdk copies them into the start intent, and the
 * service saves them with the token.
 */
package com.cyrevik.androidsdk;

import android.support.annotation.Keep;

public class ServiceConfig {
    private String customId1, customId2;

    String getCustomId1() {
        return customId1;
    }

    String getCustomId2() {
        return customId2;
    }

    @Keep
    public void setCustomID1(String value) {
        this.customId1 = value;
    }

    @Keep
    public void setCustomID2(String value) {
        this.customId2 = value;
    }
}
