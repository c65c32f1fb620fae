package com.talsafen.sfly.utils;

/**
 * Kind of the active network, as NetworkUtils2 classifies it.
 */
public enum NetworkType {
    UNKNOWN, MOBILE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, VPN
}
