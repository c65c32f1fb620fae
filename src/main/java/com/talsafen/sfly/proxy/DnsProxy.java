/*
 * Runs the native pdnsd DNS server on its own thread. run() first writes pdnsd.conf in the app's
 * files directory: a copy of the config at DnsCheckUtils.getConfigPath(), followed by one local
 * record block for each line of bad_net_hosts.conf. It also makes sure the cache and debug files
 * exist, then blocks inside pdnsdMain until the native server returns. terminate() asks the native
 * side to stop, then interrupts the thread.
 */
package com.talsafen.sfly.proxy;

import android.content.Context;

import com.talsafen.sfly.dnsconfig.DnsCheckUtils;
import com.talsafen.sfly.dnsconfig.FileUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.VpnPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsProxy extends Thread {
    private Context context;
    private CopyOnWriteArrayList<String> blockedHosts = null;
    private CopyOnWriteArrayList<String> allowedHosts = null;
    private String confPath;

    public DnsProxy(Context context) {
        this.context = context;
    }

    public static native int pdnsdMain(String[] argv);
    public static native void Terminate();
    public static native void Reload();

    /**
     * Throws if the file is missing, else returns 0. run() points confPath at the generated
     * pdnsd.conf while writing the config, so a path set here does not last through a run that
     * gets that far.
     */
    public int setConfPath(String path) throws IOException {
        if(!new File(path).exists()) {
            throw new IOException(path + "not exist");
        }
        confPath = path;
        return 0;
    }

    /**
     * The base config is written first and the host records are appended after it, so they follow
     * whatever the downloaded config holds.
     */
    private void writeConfig() throws IOException{
        String configPath = DnsCheckUtils.getConfigPath();
        FileLogger.logI("updateconfig dnsporsy config path = "+configPath);

        String configFile = FileUtils.readFile(configPath);
        FileLogger.logI("updateconfig dnsporsy config file = "+configFile);

        confPath = context.getFilesDir() + "/pdnsd.conf";
        OutputStream f = new FileOutputStream(confPath);
        f.write(configFile.getBytes());
        int i = 0;
        StringBuilder buf = new StringBuilder();
        FileLogger.logV("badnet DnsProxy enter");
        File badNetConf = new File(context.getFilesDir() + "/bad_net_hosts.conf");
        if (badNetConf.exists()) {
            FileLogger.logV("badnet DnsProxy enter badNetConf exists");

            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {

                fileReader = new FileReader(context.getFilesDir() + "/bad_net_hosts.conf");
                bufferedReader = new BufferedReader(fileReader);
                String host = null;
                while ((host = bufferedReader.readLine()) != null) {
                    // Each trimmed line becomes an rr section naming localhost as its name server,
                    // with a fixed soa line.
                    buf.append("\n" + "rr {" + "\n" + "name = " + host.trim() + ";" + "\n" + "ns = localhost;"
                            + "\n" + "soa = localhost, root.localhost, 42, 86400, 900, 86400, 86400;" + "\n"
                            + "}" + "\n");
                    i++;
                    // Writes out every 1000 records to keep the buffer small. For example, 2500
                    // hosts are written in chunks of 1000, 1000 and then 500, the last chunk at
                    // the final write below.
                    if (i >= 1000) {
                        f.write(buf.toString().getBytes());
                        buf.delete(0, buf.length());
                        i = 0;
                    }
                }
                bufferedReader.close();
                fileReader.close();
                FileLogger.logV("badnet DnsProxy enter badNetConf exists end");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (fileReader != null) {
                        fileReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        FileLogger.logV("badnet DnsProxy after");
        // Writes the last partial chunk; when bad_net_hosts.conf is absent, the buffer is empty
        // and nothing is added.
        f.write(buf.toString().getBytes());
        f.flush();
        f.close();
        FileLogger.logV("badnet DnsProxy pdnsd.conf after");

        // pdnsd is pointed at these cache and debug files, so they are created and made writable
        // before it starts.
        File cacheFile = new File(context.getFilesDir() + "/pdnsd.cache");
        if (!cacheFile.exists()) {
            cacheFile.createNewFile();
        }
        cacheFile.setWritable(true);

        File debugFile = new File(context.getFilesDir() + "/pdnsd.debug");
        if (!debugFile.exists()) {
            debugFile.createNewFile();
        }
        debugFile.setWritable(true);
    }


    @Override
    public void run() {
        // prepareConfig catches and prints IOException, so pdnsd is still launched with whatever
        // confPath holds.
        prepareConfig();
        String[] argv = { "pdnsd", "-c", confPath};
        FileLogger.logD("DnsProxy.pdnsdMain start.");
        // pdnsdMain blocks this thread until the native server exits, and its return value is only
        // logged.
        FileLogger.logD("DnsProxy.pdnsdMain return =" + String.valueOf(pdnsdMain(argv)));
    }

    private void prepareConfig(){
        try {
            FileLogger.logV("RemoteVpnSettings.getSavedUserLocation()="+VpnPreferences.getInstance().getSavedUserLocation());
            writeConfig();
            confPath = context.getFilesDir().getAbsolutePath() + "/pdnsd.conf";
        } catch (IOException e) {e.printStackTrace();}
    }

    /**
     * The native stop comes first so that pdnsdMain can return; the interrupt then marks the
     * thread.
     */
    public void terminate() {
        Terminate();
        interrupt();
    }
}
