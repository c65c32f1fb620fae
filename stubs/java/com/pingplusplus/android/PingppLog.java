// Stand-in for the Ping++ SDK's PingppLog (not served by any registry): the debug-log switch.
package com.pingplusplus.android;

public class PingppLog {
    public static boolean DEBUG = false;
}
