/*
 * Callbacks for gaining or losing mobile, Wi-Fi, and tethering or hotspot connectivity.
 */
package com.talsafen.sfly.common14;

public interface NetworkStateListener {
    void onConnectedToMobile();
    void onConnectedToWifi();
    void onConnectedToTetheringOrHotspot();
    void onNotConnectedToMobile();
    void onNotConnectedToWifi();
    void onNotConnectedToTetheringOrHotspot();
}
