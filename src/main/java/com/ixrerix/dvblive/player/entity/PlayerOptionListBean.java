/*
 * Serializable key-value pair for one player option. Both parts are strings, so a consumer parses
 * the value itself; toString prints both for logging.
 */
package com.ixrerix.dvblive.player.entity;

import java.io.Serializable;

/**
 * One player option from the play info, e.g. playerType, releaseOnPlayNext or playOnMainLooper.
 */
public class PlayerOptionListBean implements Serializable {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "PlayerOptionListBean{key='" + key + "', value='" + value + "'}";
    }
}
