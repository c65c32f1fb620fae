// Stand-in for the hisign okhttp utilities' OkHttpUtils (not served by any registry): builds a
// multipart form POST of files, sends it through okhttp 2.7.5 and answers the callback on the main
// thread.
package com.hisign.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.hisign.http.okhttp.callback.StringCallback;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private final MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        private String url;

        public PostFormBuilder addFile(String name, String fileName, File file) {
            body.addFormDataPart(name, fileName,
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return this;
        }

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).post(body.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final StringCallback callback) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request failed, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(failed, e);
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final int code = response.code();
                    final String text = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code >= 200 && code < 300) {
                                callback.onResponse(text);
                            } else {
                                callback.onError(request, new IOException("HTTP " + code + ": " + text));
                            }
                        }
                    });
                }
            });
        }
    }
}
