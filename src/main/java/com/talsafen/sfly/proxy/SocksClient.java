/*
 * Sets up and runs the native redsocks proxy on a dedicated thread. The constructor writes a
 * generated redsocks.conf into the app's files directory. It also copies the ipset_17mon.conf and
 * territory.conf assets next to it and has the DNS cache rewrite its own file. run() then passes
 * that config path to the native entry point, which blocks this thread until redsocks returns.
 * terminate() asks the native side to stop and then interrupts the thread. The config refers to
 * the copied files and the DNS cache file only by path, so all of them must exist before run()
 * starts. The constructor guarantees that by doing the file work first.
 */
package com.talsafen.sfly.proxy;

import android.content.Context;
import android.os.Process;

import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.VpnPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One instance owns one redsocks run. Construct it first, then start() it; calling run() directly
 * would block the caller inside the native loop.
 */
public class SocksClient extends Thread {

    /**
     * Path handed to redsocks as its "-c" argument. The constructor sets it, and setConfPath can
     * replace it before start().
     */
    private String configPath;
    private Context context;

    /**
     * Native redsocks entry point taking a C-style argv. run() treats the return as the end of the
     * proxy's life.
     */
    public native static int redsocksMain(String[] argv);

    public native static void redsocksReload();

    /**
     * Native stop request used by terminate(). It lets the blocking redsocksMain call return.
     */
    public native static void redsocksTerminate();

    /**
     * Accepts only a path that already exists; otherwise it throws and leaves the current config
     * path unchanged. The return value is always 0.
     */
    public int setConfPath(String path) throws IOException {
        File f = new File(path);
        if (!f.exists()) {
            throw new IOException(path + "not exist");
        }
        this.configPath = path;
        return 0;
    }

    private void writeRedsocksConfig() throws IOException {

        String ipsetfile = context.getFilesDir() + "/ipset_17mon.conf";
        String territoryfile = context.getFilesDir() + "/territory.conf";

        // Only the first redsocks section (port 1337) depends on the high-speed-download
        // preference. It gets "socks5|http-accel" when the preference is on and plain "socks5"
        // otherwise; the regional sections are fixed to socks5.
        String typeLine = "";
        if (VpnPreferences.getInstance().isHighSpeedDownload()) {
            typeLine += "type = socks5|http-accel;\n";
        } else {
            typeLine += "type = socks5;\n";
        }

        String configText = "base {\n" +
                "log_info = off;\n" +
                "log_debug = off;\n" +
                "log = \"syslog:daemon\";\n" +
                "daemon = off;\n" +
                "redirector = iptables;\n" +
                "dnscache_file =  \"" + ConfigManager.getInstance().dnsCache.getFilePath() + "\";\n" +
                " ipset = " + "\"" + ipsetfile + "\";\n" +
                "territory = "+"\"" + territoryfile + "\";\n" +
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n"+
                " }\n" +
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1337; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                typeLine +
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1344; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = jp;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1345; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = hk;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1346; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = us;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1347; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = de;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1348; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = uk;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1349; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = sg;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1350; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = au;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1351; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = cn;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1352; \n" +
                " ip = 127.0.0.1; \n" +
                " port = 1342; \n" +
                "type = socks5;\n" +
                "region = br;\n"+
                "route_domain = \""+ VpnPreferences.getInstance().getRoutDomain()+"\";\n" +
                "}\n"+
                " redsocks {\n" +
                " local_ip = 0.0.0.0;\n" +
                " local_port = 1339; \n" +
                "type = tcpc-connect;\n" +
                "}\n" +
                 "redudp{\n"+
                 "local_ip = 0.0.0.0;\n"+
                 "local_port = 1340;\n"+
                 "ip = 127.0.0.1; \n"+
                 "port = 1342;\n"+
                 "udp_timeout = 30;\n"+
                 "udp_timeout_stream = 180;\n"+
                 " }\n";
        // The path is pointed at the file being written, so a path set earlier through setConfPath
        // is replaced whenever the config is regenerated.
        this.configPath = context.getFilesDir() + "/redsocks.conf";

        FileLogger.logI("updateconfig redsocks **************************** config file = " + configText);

        // Truncates any previous config. getBytes() uses the platform default charset.
        OutputStream ops = new FileOutputStream(this.configPath);
        ops.write(configText.getBytes());
        ops.flush();
        ops.close();
    }

    /**
     * Order matters: the config is written first, then the two data files it names are refreshed
     * from the APK assets, and then the DNS cache is converted. A failure at any step surfaces as
     * an IOException from the constructor.
     */
    public SocksClient(Context context) throws IOException {
        this.context = context;

        writeRedsocksConfig();

        // Reads the whole asset in one read() call into a buffer sized by available(), then
        // overwrites the copy in the files directory. territory.conf is handled the same way
        // below.
        InputStream ips = this.context.getResources().getAssets().open("ipset_17mon.conf");
        byte[] buffer = new byte[ips.available()];
        ips.read(buffer);
        ips.close();
        File f = new File(this.context.getFilesDir() + "/ipset_17mon.conf");
        f.createNewFile();
        FileOutputStream opss = new FileOutputStream(f);
        opss.write(buffer);
        opss.close();
        ips = this.context.getResources().getAssets().open("territory.conf");
        buffer = new byte[ips.available()];
        ips.read(buffer);
        ips.close();
        f = new File(this.context.getFilesDir() + "/territory.conf");
        f.createNewFile();
        opss = new FileOutputStream(f);
        opss.write(buffer);
        opss.close();
        ConfigManager.getInstance().dnsCache.transConf();
        // Sets the path again, from the absolute files-dir path, so run() always uses the freshly
        // written redsocks.conf unless setConfPath is called afterwards.
        this.configPath = this.context.getFilesDir().getAbsolutePath() + "/redsocks.conf";
    }

    /**
     * Blocks in native code for as long as redsocks runs. The exit log line is written only after
     * redsocksMain returns, for example after terminate().
     */
    public void run() {
        String args[] = new String[3];
        args[0] = "redsocks";
        args[1] = "-c";
        args[2] = configPath;
        FileLogger.logV("SocksClient Start. PID = " + Process.myPid() + ", TID= " + Process.myTid() + ", TName=" + Process.myTid());
        redsocksMain(args);
        FileLogger.logV("SocksClient Exit.");
    }

    /**
     * Logs the caller's full stack, one entry per element, before stopping. This records which
     * code path requested the shutdown.
     */
    public void terminate() {
        FileLogger.logV("SocksClient terminate. PID = " + Process.myPid() + ", TID= " + Process.myTid());
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackElements.length; i++) {
            FileLogger.logV("\n\n----  the " + i + " element  ----");
            FileLogger.logV("toString: " + stackElements[i].toString());
            FileLogger.logV("ClassName: " + stackElements[i].getClassName());
        }
        // The native stop comes first, so the thread blocked in redsocksMain can return.
        // interrupt() only sets the Java interrupt flag.
        redsocksTerminate();
        this.interrupt();
    }
}
