/*
 * Runs one HTTP request per task object through a queue and returns the status code and body
 * through a handler. get or post records the request on the instance and pushes it onto
 * RunnableQueue. When run executes, it builds a fresh client with fixed timeouts, sends the
 * request, posts the result to the static handler, shuts the client down and tells the queue it
 * has finished. The handler then calls HttpCallback.callBack with the code and body on its
 * looper's thread.
 */
package com.talsafen.sfly.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpRequestTask implements Runnable {
    private HttpClient httpClient;
    private int requestType;
    private String url;
    private String body;
    private HttpCallback callback;
    /**
     * Optional; each entry is set as a request header, replacing any earlier value with the same
     * name.
     */
    HashMap<String, String> headers = null;

    /**
     * requestType codes are 0 GET, 1 POST, 2 put, 3 delete and 4 bitmap; the task is queued as
     * soon as its fields are set.
     */
    public void create(int requestType, String url, String body, HttpCallback callback, HashMap<String, String> headers) {
        this.requestType = requestType;
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.headers = headers;

        RunnableQueue.getInstance().push(this);
    }

    public void get(String url, HttpCallback callback, HashMap<String, String> headers) {
        create(0, url, null, callback, headers);
    }

    public void post(String url, String body, HttpCallback callback, HashMap<String, String> headers) {
        create(1, url, body, callback, headers);
    }

    public void put(String url, String body, HttpCallback callback, HashMap<String, String> headers) {
        create(2, url, body, callback, headers);
    }

    public void delete(String url, HttpCallback callback, HashMap<String, String> headers) {
        create(3, url, null, callback, headers);
    }
    
    public void bitmap(String url, HttpCallback callback, HashMap<String, String> headers) {
    	create(4, url, null, callback, headers);
    }

    @Override
    public void run() {
        httpClient = getHttpClient();

        try {
            HttpResponse response;

            // Only types 0 and 1 send a request; any other value falls to default, so no callback
            // is delivered and the task goes straight to completion.
            switch (requestType) {
                case 0: {
                    HttpGet request = new HttpGet(url);
                    if(null != headers){
                        for(Map.Entry<String,String> entry:headers.entrySet()){
                            request.setHeader(entry.getKey(),entry.getValue());
                        }
                    }
                    response = httpClient.execute(request);
                    
                    // Every status code, including 4xx and 5xx, is passed to the callback
                    // unchanged, along with the body read into a string.
                    deliverResult(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
                    break;
                }
                case 1: {
                    HttpPost request = new HttpPost(url);
                    if(null != headers){
                        for(Map.Entry<String,String> entry:headers.entrySet()){
                            request.setHeader(entry.getKey(),entry.getValue());
                        }
                    }
                    // The body is sent as UTF-8 JSON; a null body makes StringEntity throw, which
                    // the catch turns into RET_NO_SERVER.
                    StringEntity entity = new StringEntity(body, "utf-8");
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/json");
                    request.setEntity(entity);

                    response = httpClient.execute(request);
                    
                    deliverResult(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e){
            // Any failure, from connecting through reading the body, reports RET_NO_SERVER with a
            // null body.
            deliverResult(ServerApi.RET_NO_SERVER, null);
        }
        // Runs after both success and a caught exception, so in either case the client is closed
        // and the queue is told.
        httpClient.getConnectionManager().shutdown();
        
        RunnableQueue.getInstance().didComplete(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, so
     * callbacks run on that thread.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    HttpCallback callback = (HttpCallback) msg.obj;
                    Bundle bundle = msg.getData();

                    // A null callback or bundle is skipped without a call.
                    if (callback != null && bundle != null) {
                        String resp = bundle.getString("callbackkey");
                        int code = bundle.getInt("callbackcodeKey");
                        callback.callBack(code, resp);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    private void deliverResult(int code, String resp) {
        // The callback travels as msg.obj, and the code and body go in the bundle under the keys
        // that handleMessage reads for message type 2.
        Message message = Message.obtain(handler, 2, callback);
        Bundle bundle = new Bundle();
        bundle.putString("callbackkey", resp);
        bundle.putInt("callbackcodeKey", code);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    public interface HttpCallback {
        public void callBack(int code, String response);
    }

    /**
     * A new client per call, shut down by run after its request: 10 s to connect and 20 s of read
     * silence before failing.
     */
    public static DefaultHttpClient getHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        return new DefaultHttpClient(httpParameters);
    }

    public static boolean isHttpSuccessExecuted(HttpResponse resp) {
        int code = resp.getStatusLine().getStatusCode();

        // Counts 200 to 399 as success: 302 passes, while 199 and 404 do not.
        return (199 < code && code < 400);
    }
}
