/*
 * Classifies the device's active network and reads the Wi-Fi DNS servers. An instance captures the
 * active NetworkInfo once in its constructor, so its two instance methods describe the network as
 * it was at that moment. The static getNetWorkType queries again on each call and splits mobile
 * links by subtype. getDnsConf chooses between the Wi-Fi DHCP servers and the system resolv.conf
 * text. getWifiDnsConf builds its "ip = x;" lines from getWifiDns1 and getWifiDns2, and each of
 * those checks on its own that the network is Wi-Fi.
 */
package com.talsafen.sfly.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talsafen.sfly.SFlyApplication;

/**
 * Convenience methods to make working with NetworkInfo easier
 */
public class NetworkUtils2 {
    /**
     * Snapshot taken in the constructor; it is null when there is no active network, and both
     * instance methods check for that before using it.
     */
    NetworkInfo networkInfo;

    public NetworkUtils2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Unlike getNetWorkType, this only tells mobile from Wi-Fi and ignores subtypes, so any other
     * type, VPN included, stays UNKNOWN.
     */
    public NetworkType getNetworkInfo(){
        NetworkType networkType = NetworkType.UNKNOWN;

        if(networkInfo==null){
            return networkType;
        }

        if(networkInfo.getType()== ConnectivityManager.TYPE_MOBILE){
            networkType = NetworkType.MOBILE;
        }else if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
            networkType = NetworkType.WIFI;
        }

        return networkType;
    }

    /**
     * 获得当前网络类型
     */
    public static NetworkType getNetWorkType(Context context) {
        // The result stays UNKNOWN when there is no active network, or when its type is not
        // mobile, Wi-Fi or VPN.
        NetworkType netType = NetworkType.UNKNOWN;

        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            FileLogger.logV("networkInfo.getType()=" + networkInfo.getType()
                    + ", networkInfo.getSubtype()=" + networkInfo.getSubtype());
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = NetworkType.MOBILE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = NetworkType.MOBILE_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NetworkType.MOBILE_4G;
                        break;
                    // Mobile subtypes not listed above, including unknown ones, fall back to the
                    // generic MOBILE value rather than a generation.
                    default:
                        netType = NetworkType.MOBILE;
                        break;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NetworkType.WIFI;
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                netType = NetworkType.VPN;
            }
        }
        return netType;
    }



    /**
     * 获取当前网络的Dns信息
     */
    @SuppressWarnings("deprecation")
    public static String getDnsConf() {
        String dnsStr = "";

        // On Wi-Fi the DHCP-provided servers are used; otherwise the text of resolv.conf under the
        // system root directory is returned as read.
        if (AppUtils.isWifi()) {
            dnsStr = getWifiDnsConf();
        } else {
            dnsStr = AppUtils.readTxtFile(Environment.getRootDirectory() + "/etc/resolv.conf");
        }
        return dnsStr;

    }

    /**
     * 获取WIFI的Dns信息
     */
    public static String getWifiDnsConf() {
        String rtn = "";
        String dns1 = getWifiDns1();
        String dns2 = getWifiDns2();

        if (!TextUtils.isEmpty(dns1) && !"0.0.0.0".equals(dns1)) {
            rtn = "ip = " + dns1 + ";\n";
        }
        if (!TextUtils.isEmpty(dns2) && !"0.0.0.0".equals(dns2)) {
            if (!TextUtils.isEmpty(dns1) && !"0.0.0.0".equals(dns1)) {
                rtn = rtn + "ip = " + dns2 + ";\n";
            } else {
                rtn = "ip = " + dns2 + ";\n";
            }
        }
        return rtn;
    }


    /**
     * 获取Wifi的DNS1信息
     */
    public static String getWifiDns1() {
        // Returns an empty string when the current network is not Wi-Fi. Otherwise it converts the
        // DHCP dns1 integer with AppUtils.intToIp and logs both servers.
        String dns1 = "";
        Context context = SFlyApplication.getInstance().getAppContext();
        if (NetworkType.WIFI == NetworkUtils2.getNetWorkType(context)) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wifi.getDhcpInfo();
            FileLogger.logV("dns1=" + AppUtils.intToIp(info.dns1));
            FileLogger.logV("dns2=" + AppUtils.intToIp(info.dns2));
            dns1 = AppUtils.intToIp(info.dns1);
        } else {
            FileLogger.logV("dns1, the network is not wifi ");
        }
        return dns1;
    }

    /**
     * 获取Wifi的DNS2信息
     */
    public static String getWifiDns2() {
        // Mirrors getWifiDns1 for the secondary server, and it fetches DhcpInfo again on its own.
        String dns2 = "";
        Context context = SFlyApplication.getInstance().getAppContext();
        if (NetworkType.WIFI == NetworkUtils2.getNetWorkType(context)) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wifi.getDhcpInfo();
            FileLogger.logV("dns1=" + AppUtils.intToIp(info.dns1));
            FileLogger.logV("dns2=" + AppUtils.intToIp(info.dns2));
            dns2 = AppUtils.intToIp(info.dns2);
        } else {
            FileLogger.logV("dns1, the network is not wifi ");
        }
        return dns2;
    }

}
