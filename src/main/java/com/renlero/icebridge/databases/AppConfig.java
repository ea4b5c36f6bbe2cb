/*
 * A LitePal row with one string key and one string value. Rows are created through the
 * two-argument constructor and read back by LitePal; Util.isEnhanceModeActive, for example, looks
 * one up by its key.
 */
package com.renlero.icebridge.databases;

import org.litepal.LitePalSupport;

/**
 * One key/value row of the config table that ConfigProvider serves to the LSPosed module.
 * Booleans are stored as "1" or "0".
 */
public class AppConfig extends LitePalSupport {
    private String key;
    private String value;

    /**
     * For LitePal, which builds rows it reads through this constructor.
     */
    public AppConfig() {
    }

    public AppConfig(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
