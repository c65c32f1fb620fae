// Stand-in for the hisign okhttp utilities' StringCallback (not served by any registry): receives on
// the main thread the body of an OkHttpUtils request as text, or the failure.
package com.hisign.http.okhttp.callback;

import com.squareup.okhttp.Request;

public abstract class StringCallback {

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(String response);
}
