// Stand-in for the utdid2 SDK's Base64 (not served by any registry): hands on to android.util.Base64,
// which takes the same flags.
package com.ta.utdid2.android.utils;

public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
