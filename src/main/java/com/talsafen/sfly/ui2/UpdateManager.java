/*
 * Checks a server file for a newer app version on one background thread, downloads the package to
 * external storage on another, and launches the system installer. The background threads only
 * write fields and post numbered messages to handler, which turns them into UpdateListener
 * callbacks: 1 check done, 2 progress, 3 error, 4 download done, 5 cancelled. Because handler is
 * created with the no-argument constructor, it binds to the Looper of the thread that builds the
 * manager, and the callbacks run there. The expected order is checkUpdate, then downloadPackage
 * (using the apkUrl the check stored), then update after a successful downloadCompleted.
 */
package com.talsafen.sfly.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.ServerApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    private Context context;
    private UpdateListener listener;

    // 返回的安装包url
    public static String apkUrl = "http://updates.example/update_netfly/sFly.apk";
    /**
     * Polled by the download loop after each chunk is written.
     */
    private Boolean cancelled;

    private String currentVersionName;

    private int currentVersionCode;

    private String newVersionName;

    private String updateInfo;

    /**
     * Set to -1 when the server entry cannot be parsed.
     */
    private int newVersionCode;
    /**
     * Percentage computed from bytes read over the reported content length.
     */
    private int downloadProgress;

    private Boolean updateAvailable;

    /**
     * Keeps a second checkUpdate call from starting another thread while one is running.
     */
    private boolean checking = false;

    
    /**
     * Both downloadPackage and update use the file sFly.apk in this directory.
     */
    private String downloadDir = null;

    private boolean manualCheck = false;

    public interface UpdateListener {
        void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

        void downloadProgressChanged(int progress);

        void downloadCompleted(Boolean success, CharSequence errorMsg);

        void downloadCanceled();
    }

    public UpdateManager(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
        cancelled = false;
        // Resolves to a download folder under the root of external storage.
        downloadDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/download/";
        loadCurrentVersion();
    }

    public String getNewVersionName(){
        return newVersionName;
    }

    public String getUpdateInfo(){
        return updateInfo;
    }
    
    private void loadCurrentVersion(){
        // 获取版本号
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersionName = info.versionName;
            currentVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("update", e.getMessage());
            // Fallback values used when the package lookup fails, so any server code above 1
            // counts as newer.
            currentVersionName = "1.0.0";
            currentVersionCode = 1;
        }
    }

    public void checkUpdate(boolean manual){
        // These fields are reset even when a check is already running. In that case no new thread
        // starts, and the running thread's message 1 reports the result.
        updateAvailable = false;
        manualCheck = manual;
        if (checking) return;
        checking=true;
        new Thread() {
            @Override
            public void run() {
                // 获取版本号信息

                Log.i("UpdateManager","getServerVerCode() ");
                try {
                    // The server file name ends with the channel metadata value, and the response
                    // must parse as a JSON array.
                    String curVersion = HttpHelper.httpStringGet(ServerApi.getBaseUrl() + "/update_netfly/update_verson.txt."
                            + AppUtils.getMetaData("UMENG_CHANNEL"));
                    Log.i("UpdateManager",curVersion);
                    JSONArray ja = new JSONArray(curVersion);
                    if (ja.length() > 0) {
                        // Only the first object is read, and its verCode must be a numeric string.
                        JSONObject vi = ja.getJSONObject(0);
                        try {
                            UpdateManager.this.newVersionCode = Integer.parseInt(vi.getString("verCode"));

                            UpdateManager.this.newVersionName = vi.getString("verName");

                            UpdateManager.apkUrl = vi.getString("url");
                            UpdateManager.this.updateInfo = "";
                            Log.i("newVerCode",String.valueOf(UpdateManager.this.newVersionCode));
                            Log.i("newVerName",UpdateManager.this.newVersionName);
                            // 版本判断
                            if ( UpdateManager.this.newVersionCode > UpdateManager.this.currentVersionCode ) {
                                updateAvailable = true;
                            }
                        } catch (Exception e1) {
                            // A missing key or a bad number resets the version fields, and
                            // updateAvailable stays false.
                            UpdateManager.this.newVersionCode = -1;
                            UpdateManager.this.newVersionName = "";
                            updateInfo="";
                        }
                    }
                } catch (Exception e) {
                    // 获取失败
                }
                // Message 1 is posted whether or not the check succeeded. The checking flag is
                // cleared only after posting.
                handler.sendEmptyMessage(1);
                checking = false;
            }
        }.start();
    }

    /**
     * 安装程序
     */
    public void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Points the installer at the same file path that downloadPackage writes.
        intent.setDataAndType(Uri.fromFile(new File(downloadDir, "sFly.apk")), "application/vnd.android.package-archive");
        context.startActivity(intent);
        // 结束掉当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void downloadPackage() {
        cancelled = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    // apkUrl is read when the thread starts, so a check that finishes later does
                    // not affect a running download.
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    // The total length from the response is the divisor for every progress value.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File file = new File(downloadDir, "sFly.apk");
                    Log.i("update","save apk to :"+downloadDir);
                    // Any previous sFly.apk is deleted before the new one is written.
                    if (file.exists()) {
                        file.delete();
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    int count = 0;
                    byte[] buf = new byte[512];
                    // Reads up to 512 bytes per pass. Example: if one read returns 512 bytes of a
                    // 2048-byte file, progress is (512/2048)*100 = 25.
                    do {
                        int numRead = is.read(buf);
                        count += numRead;
                        downloadProgress = (int) (((float) count / length) * 100);
                        // 更新进度
                        handler.sendMessage(handler
                                .obtainMessage(2));
                        // Progress is posted before this end-of-stream check. A read of -1 then
                        // posts completion and leaves the loop without writing.
                        if (numRead <= 0) {
                            // 下载完成
                            handler.sendEmptyMessage(4);
                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!cancelled);
                    // This branch is reached only when the loop stopped because of cancelDownload,
                    // not by the completion break.
                    if (cancelled){
                        handler.sendEmptyMessage(5);
                    }
                    fos.close();
                    is.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Errors are reported as message 3, with the exception's message carried in
                    // obj.
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));

                }
            }
        }.start();
    }

    public void cancelDownload() {
        // The running download notices this after its current chunk, and then posts message 5.
        cancelled = true;
    }

    /**
     * 更新UI的消息处理器
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // When no update is found, this branch only logs, whether the check was manual
                    // or automatic.
                    if (!updateAvailable && manualCheck) {
                        Log.i("Update","update done");
                    }
                    // newVersionName is passed as the listener's updateInfo argument.
                    listener.checkUpdateCompleted(updateAvailable,newVersionName);
                    break;
                case 2:// 更新进度
                    listener.downloadProgressChanged(downloadProgress);
                    break;
                case 3:// 异常处理
                    listener.downloadCompleted(false,message.obj.toString());
                    break;
                case 4:// 下载完成
                    listener.downloadCompleted(true,"");
                    break;
                case 5:
                    // Falls through to default, which only breaks.
                    listener.downloadCanceled();
                default:
                    break;
            }
        }
    };
}
