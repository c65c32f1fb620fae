/*
 * Runs the native ss5 proxy on its own thread. The constructor registers itself as the static
 * instance and parses the saved server config. It writes ss5.conf, which refers to the lookup
 * files only by path, then copies those files from the assets into the files directory. run()
 * blocks in ss5ProxyMain, listening on port 1400 on all interfaces, until terminate() stops the
 * native side.
 */
package com.talsafen.sfly.proxy;

import android.content.Context;

import com.talsafen.sfly.data.config.DnsConfigParser;
import com.talsafen.sfly.utils.VpnPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SS5Proxy extends Thread {
    private static SS5Proxy instance = null;
    private Context context;
    private String confPath;
    public boolean running = false;
    private static DnsConfigParser config;

    /**
     * Returns the most recently constructed proxy, or null before any has been constructed.
     */
    public static SS5Proxy getInstance() {
        return instance;
    }

    public SS5Proxy(Context context) throws IOException {
        instance = this;
        // The parser is static, so each new construction replaces it for every instance.
        config = new DnsConfigParser(VpnPreferences.getInstance().getServerConfig());
        config.parse();
        this.context = context;
        // ss5.conf only names the lookup files, so writing it before they are copied is fine as
        // long as the copies finish before run().
        writeSs5Config();

        //拷贝ccv文件
        InputStream in =this.context.getResources().getAssets().open("ipset_17mon.conf");
        byte[] input = new byte[in.available()]; //定义一个大小为流长度的数组
        in.read(input); //读取流
        in.close();//关闭输入流
        File destFile =new File(this.context.getFilesDir()+ "/ipset_17mon.conf");
        destFile.createNewFile();
        FileOutputStream fos =new FileOutputStream(destFile);
        fos.write(input); //写入流
        fos.close();//关闭输出流

        //拷贝territory文件
        in =this.context.getResources().getAssets().open("territory.conf");
        input = new byte[in.available()]; //定义一个大小为流长度的数组
        in.read(input); //读取流
        in.close();//关闭输入流
        destFile =new File(this.context.getFilesDir()+ "/territory.conf");
        destFile.createNewFile();
        fos =new FileOutputStream(destFile);
        fos.write(input); //写入流
        fos.close();//关闭输出流

        //拷贝dnscache文件, only when no saved or downloaded copy is there yet
        if (!new File(this.context.getFilesDir()+ "/dnscache.conf").exists()) {
            in =this.context.getResources().getAssets().open("dnscache.conf");
            input = new byte[in.available()]; //定义一个大小为流长度的数组
            in.read(input); //读取流
            in.close();//关闭输入流
            destFile =new File(this.context.getFilesDir()+ "/dnscache.conf");
            destFile.createNewFile();
            fos =new FileOutputStream(destFile);
            fos.write(input); //写入流
            fos.close();//关闭输出流
        }

        // Same path as writeSs5Config sets; setConfPath can still point elsewhere before run()
        // starts.
        confPath = this.context.getFilesDir().getAbsolutePath() + "/ss5.conf";
    }

    public int setConfPath(String path) throws IOException {
        if(!new File(path).exists()) {
            throw new IOException(path + "not exist");
        }
        confPath = path;
        return 0;
    }

    private void writeSs5Config() throws IOException{
        String ccvPath=context.getFilesDir()+ "/ipset_17mon.conf";
        String territoryPath = context.getFilesDir()+ "/territory.conf";
        String dnscachePath = context.getFilesDir()+ "/dnscache.conf";

        // The config lets any client in, routes the parser's domain, sends all traffic through a
        // fixed upstream on port 443, uses the two copied lookup files for location and the
        // dnscache file, and sets both timeouts to 30.
        String configFile = "auth 0.0.0.0/0 - -\nroute_domain "+config.getRouteDomainWithOutPrefix()
                +"\nproxy 0.0.0.0/0 - 203.0.113.1 443 -\n locate c "+ccvPath+" "+territoryPath+"\ndnscache "+dnscachePath
                +"\nset SS5_ATIMEOUT 30\nset SS5_STIMEOUT 30\n";

        confPath = context.getFilesDir() + "/ss5.conf";
        OutputStream f = new FileOutputStream(confPath);
        f.write(configFile.getBytes());
        f.flush();
        f.close();
    }

    @Override
    public void run() {
        // Set before the blocking native call, so it reads true while the proxy runs.
        running = true;
        String logPath = context.getFilesDir() + "/ss5.log";
        String pidPath = context.getFilesDir() + "/ss5.pid";
        // -b binds the proxy to port 1400 on all interfaces; the log and pid files go in the app's
        // files directory.
        String[] argv = { "ss5", "-t", "-f", confPath, "-b",  "0.0.0.0:1400", "-l", logPath, "-p", pidPath };
        ss5ProxyMain(argv);
    }

    /**
     * running is cleared only after the native stop call returns.
     */
    public void terminate() {
        ss5ProxyTerminate();
        interrupt();
        running = false;
    }

    public static native int ss5ProxyMain(String[] argv);
    public static native void ss5ProxyTerminate();
    public static native void ss5ProxyReload();
}
