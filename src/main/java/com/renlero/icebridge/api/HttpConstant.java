/*
 * Holds the two remote addresses used to fetch bridge configuration and update metadata.
 */
package com.renlero.icebridge.api;

final class HttpConstant {
    public static final String URL_CONFIG = "https://updates.example/icebridge/bridge.json";
    public static final String URL_UPDATE = "https://updates.example/icebridge/update.json";
}
