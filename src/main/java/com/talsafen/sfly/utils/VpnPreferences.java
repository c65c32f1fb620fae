/*
 * Stores VPN-related strings and flags in the private "VpnServicePref" shared preferences file
 * through one lazily created instance bound to the application context. Each setter writes one key
 * and commits through a shared editor, and each getter reads with a fixed default. isCloseDnsRoute
 * combines two stored values: the close flag counts only when no line country is selected.
 */
package com.talsafen.sfly.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsafen.sfly.SFlyApplication;

public class VpnPreferences {

    private static VpnPreferences instance;
    private SharedPreferences prefs;
    /**
     * Created once from prefs and reused for every write, so each setter's commit also writes
     * anything still pending on it.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    private VpnPreferences(Context context) {
        prefs = context.getSharedPreferences("VpnServicePref", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    public static VpnPreferences getInstance() {
        if (instance == null) {
            instance = new VpnPreferences(SFlyApplication.getInstance().getAppContext());
        }
        return instance;
    }

    //存储服务器的配置数据
    public void setServerConfig(String currentConfig) {
        editor.putString("key_server_config", currentConfig);
        // commit writes on the calling thread, so the value is already stored when this returns
        // and later getters see it.
        editor.commit();
    }
    //获取服务器的配置数据
    public String getServerConfig() {
        // Returns an empty string when no config has been saved.
        return prefs.getString("key_server_config", "");
    }

    //上一次保存的用户地点
    public String getSavedUserLocation() {
        // Defaults to "CN" when nothing has been saved.
        return prefs.getString("key_user_loc", "CN");
    }

    public void setSavedUserLocation(String userLocation) {
        editor.putString("key_user_loc", userLocation);
        editor.commit();
    }

    //添加手动的DNS信息
    public void setDnsConfig(String dnsConfig) {
        editor.putString("key_config_dns", dnsConfig);
        editor.commit();
    }
    //获取手动的DNS信息
    public String getDnsConfig() {
        return prefs.getString("key_config_dns", "");
    }

    //添加要路由的域名信息
    public void setRoadSet(String roadset) {
        editor.putString("key_road_set_new", roadset);
        editor.commit();
    }
    //获取要路由的域名信息
    public String getRoadSet() {
        return prefs.getString("key_road_set_new", "");
    }

    //关闭约定的DNS-Route
    public void setCloseDnsRoute(boolean isClose) {
        editor.putBoolean("key_close_dns_route", isClose);
        editor.commit();
    }
    //是否关闭约定的DNS-Route-->区分路由和走国内通道
    //true关闭路由--走国内通道
    //false打开路由--走国外通道
    public boolean isCloseDnsRoute() {
        // Logs both inputs of the decision before computing it.
        FileLogger.logD("key_close_dns_route1 = " + (getInstance().getSelectedLineCountry() == null
                || getInstance().getSelectedLineCountry().equals("")));
        FileLogger.logD("key_close_dns_route2 = " + prefs.getBoolean("key_close_dns_route", false));
        FileLogger.logD("key_close_dns_route2 getSelectedLineCountry= " + getInstance().getSelectedLineCountry());
        // The condition groups as (null || empty) ? flag : false. When no country is selected, the
        // stored close flag is returned, defaulting to false; otherwise the result is false.
        // Example: a country of "" with the flag true gives true; a country of "JP" gives false
        // whatever the flag.
        return getInstance().getSelectedLineCountry() == null
                || getInstance().getSelectedLineCountry().equals("") ? prefs.getBoolean("key_close_dns_route", false)
                : false;
    }

    //保留一次的需要代理的IP地址列表
    public String getClientIpList() {
        return prefs.getString("key_client_ip_list", "");
    }

    public void setClientIpList(String ipList) {
        editor.putString("key_client_ip_list", ipList);
        editor.commit();
    }

    //保留一次的需要代理的VIP获取的IP地址列表
    public String getVipClientIpList() {
        return prefs.getString("key_vip_client_ip_list", "");
    }

    public void setVipClientIpList(String vipIpList) {
        editor.putString("key_vip_client_ip_list", vipIpList);
        editor.commit();
    }

    //记录所选择的线路国家的标识
    public void setSelectedLineCountry(String selectedLineCountry) {
        editor.putString("key_selected_line_country", selectedLineCountry);
        editor.commit();
    }
    public String getSelectedLineCountry() {
        // Empty by default, which isCloseDnsRoute treats as no country selected.
        return prefs.getString("key_selected_line_country", "");
    }

    //广告的开关
    public void setKeyForAD(boolean isOpenAD){
        editor.putBoolean("key_vpn_open_ad", isOpenAD);
        editor.commit();
    }
    public boolean getKeyForAD(){
        // Defaults to true, so ads count as on until turned off explicitly.
        return prefs.getBoolean("key_vpn_open_ad",true);
    }


    //强制大包通道
    public void setHighSpeedDownload(boolean isForBigDownload){
        editor.putBoolean("key_high_speed_download", isForBigDownload);
        editor.commit();
    }
    public boolean isHighSpeedDownload(){
        // Defaults to false until setHighSpeedDownload stores true.
        return prefs.getBoolean("key_high_speed_download",false);
    }


    //走代理的域名
    public String getRoutDomain() {
        // Returns a fixed domain suffix until setRoutDomain stores another value.
        return prefs.getString("key_for_rout_domain", ".proxyhost.example");
    }
    public void setRoutDomain(String routDomain) {
        editor.putString("key_for_rout_domain", routDomain);
        editor.commit();
    }

    //存储地区region信息
    public String getRegion() {
        // Defaults to lowercase "cn", unlike the uppercase default of getSavedUserLocation.
        return prefs.getString("key_for_region", "cn");
    }
    public void setRegion(String region) {
        editor.putString("key_for_region", region);
        editor.commit();
    }

}
