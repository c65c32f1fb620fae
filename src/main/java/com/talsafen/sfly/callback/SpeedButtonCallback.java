/*
 * Callbacks for a speed button: show progress, and report a click or a restart along with whether
 * to start the service.
 */
package com.talsafen.sfly.callback;

public interface SpeedButtonCallback {
    public void showProcess();
    public void onSpeedButtonClicked(boolean startService);
    public void onSpeedButtonReStart(boolean startService);
}
