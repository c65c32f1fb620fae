/*
 * Keeps the app's settings and user data in two SharedPreferences stores behind one lazily created
 * instance: the default store, written through a single shared editor, and a separate route store
 * from PreferenceUtils. Nearly every setter writes one key and commits at once, and the matching
 * getter reads that key with a fixed default, so values survive restarts; keys come either from
 * string resources or from literals. The user location, the time-base flag, the reward map and the
 * benefit state live only in fields and reset with the process. The notify lists are stored as
 * JSON array strings through JsonUtils.
 */
package com.talsafen.sfly.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.data.bean.RewardDownloadBean;
import com.talsafen.sfly.utils.JsonUtils;
import com.talsafen.sfly.utils.ServerApi;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    private static AppPreferences instance;
    private SharedPreferences prefs;
    /**
     * Shared editor reused by every setter on prefs; each put is followed by commit, which writes
     * to disk before returning, so a getter called right after sees the new value.
     */
    private SharedPreferences.Editor editor;
    /**
     * Separate store from the default one; it holds per-package route names keyed by the package
     * name itself, plus the registration flag.
     */
    private SharedPreferences roadPrefs;
    private SharedPreferences.Editor roadEditor;
    private Context appContext;
    private Resources resources;
    /**
     * In memory only: seeded in the constructor from RemoteVpnSettings and replaced by
     * setUserLocation, which does not write it back to any store.
     */
    private String userLocation;
    /**
     * Set true at construction when the VPN is already connected; otherwise changed only through
     * setNeedSetTimeBase.
     */
    private boolean needSetTimeBase = false;

    /**
     * Package name to app id, rebuilt as a whole by setRewardAppMap and never persisted.
     */
    private HashMap<String ,String > rewardAppMap = new HashMap<>() ;

    /**
     * benefitActive is returned by isBenefitDuring, while benefitDuring holds the separate string
     * returned by getBenefitDuring; neither is persisted.
     */
    private boolean benefitActive = false;
    private String benefitDuring = "" ;

    public void setIsRegest(Boolean regest){
        roadEditor.putBoolean("app_isregist",regest);
        roadEditor.commit();
    }

    /**
     * Reads the route store, not the default one, and returns true when the flag has never been
     * written.
     */
    public boolean getIsRegest(){
        return  roadPrefs.getBoolean("app_isregist",true);
    }


    /**
     * Built on first call, which needs SFlyApplication to already provide its context; later calls
     * return the same instance.
     */
    public static AppPreferences getInstance(){
        if(instance == null){
            instance = new AppPreferences();
        }
        return instance;
    }

    private AppPreferences(){
        appContext = SFlyApplication.getInstance().getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        editor = prefs.edit();
        roadPrefs = PreferenceUtils.getAppRoadPreference(appContext);
        roadEditor = roadPrefs.edit();
        resources = appContext.getResources();

        // If the VPN is already up when this instance is first built, a time base must be set by
        // whoever reads isNeedSetTimeBase.
        if(LocalVpnService.isVpnConnected(appContext)){
            setNeedSetTimeBase(true);
        }

        // TextUtils.isEmpty treats null and "" alike, so either case falls back to the literal
        // "NCN"; otherwise the saved location is used.
        if (TextUtils.isEmpty(RemoteVpnSettings.getSavedUserLocation())){
            userLocation = "NCN";
        }else {
            userLocation = RemoteVpnSettings.getSavedUserLocation();
        }


    }

    public String getAppRoadName(String packageName){
        // A package with no entry gets the first element of ConfigManager's roadNames, so that
        // array must have at least one element.
        return roadPrefs.getString(packageName, ConfigManager.getInstance().roadNames[0]);
    }

    public void setAppRoadName(String packageName,String roadName){
        roadEditor.putString(packageName,roadName);
        roadEditor.commit();
    }

    public boolean isNetControl() {
        return prefs.getBoolean(resources.getString(R.string.key_net_control), false);
    }

    public void setNetControl(boolean isOpen) {
        editor.putBoolean(resources.getString(R.string.key_net_control), isOpen);
        editor.commit();
    }

    public void setUIPcSpeed(boolean isShow) {
        editor.putBoolean(resources.getString(R.string.key_ui_pc_speed), isShow);
        editor.commit();
    }

    public boolean isUIPcSpeed() {
        return prefs.getBoolean(resources.getString(R.string.key_ui_pc_speed), false);
    }

    public void setToken(String token) {
        editor.putString(resources.getString(R.string.key_user_token), token);
        editor.commit();
    }

    public String getToken() {
        return prefs.getString(resources.getString(R.string.key_user_token), "");
    }

    public void setUserName(String userName) {
        editor.putString(resources.getString(R.string.key_user_name), userName);
        editor.commit();
    }

    public String getUserName() {
        return prefs.getString(resources.getString(R.string.key_user_name), "");
    }

    public void setUUID(String uuid) {
        editor.putString(resources.getString(R.string.key_uuid), uuid);
        editor.commit();
    }

    public String getUUID() {
        return prefs.getString(resources.getString(R.string.key_uuid), "");
    }

    public String getSavedRandomUUID(){
        return prefs.getString(resources.getString(R.string.key_random_uuid), "");
    }

    public void setSavedRandomUUID(String uuid) {
        editor.putString(resources.getString(R.string.key_random_uuid), uuid);
        editor.commit();
    }

    public String getUserGender() {
        return prefs.getString(resources.getString(R.string.key_user_gender), "unknown");
    }

    public void setUserGender(String userGender) {
        editor.putString(resources.getString(R.string.key_user_gender), userGender);
        editor.commit();
    }

    public String getUserIcon() {
        return prefs.getString(resources.getString(R.string.key_user_icon), "");
    }

    public void setUserIcon(String userIcon) {
        editor.putString(resources.getString(R.string.key_user_icon), userIcon);
        editor.commit();
    }

    public String getUserID() {
        return prefs.getString(resources.getString(R.string.key_user_id), "");
    }

    public void setUserID(String userId) {
        editor.putString(resources.getString(R.string.key_user_id), userId);
        editor.commit();
    }

    public String getNickName() {
        return prefs.getString(resources.getString(R.string.key_user_nickname), "");
    }

    public void setNickName(String nickName) {
        editor.putString(resources.getString(R.string.key_user_nickname), nickName);
        editor.commit();
    }

    public void setSpeedStartTime(long time) {
        editor.putLong(resources.getString(R.string.key_speed_start_time), time);
        editor.commit();
    }

    public long getSpeedStartTime() {
        return prefs.getLong(resources.getString(R.string.key_speed_start_time), 0);
    }

    public void setUserLocation(String location){
        // Only the field changes; setSavedUserLocation is the one that persists a location under
        // key_user_loc.
        this.userLocation = location;
    };

    public String getUserLocation(){
        return userLocation;
    }

    public boolean isLoginThird(){
        return prefs.getBoolean(resources.getString(R.string.key_user_login_third), false);
    }

    public void setLoginThird(boolean isLogin) {
        editor.putBoolean(resources.getString(R.string.key_user_login_third), isLogin);
        editor.commit();
    }

    public String getNetControlApps() {
        return prefs.getString(resources.getString(R.string.key_net_control_apps), "");
    }

    public void setNetcontrolApps(String netControlApps) {
        editor.putString(resources.getString(R.string.key_net_control_apps), netControlApps);
        editor.commit();
    }

    public int getMainUIRedDotVisible(){
        // 0 once the main menu has been clicked, 1 before; on a fresh install the flag defaults to
        // false, giving 1.
        return hasClickedMainUIMenu() ? 0 : 1;
    }

    public boolean hasClickedMainUIMenu() {
        return prefs.getBoolean(resources.getString(R.string.key_has_click_main_ui_menu), false);
    }

    public void setHasClickedMainUIMenu(boolean hasClicked) {
        editor.putBoolean(resources.getString(R.string.key_has_click_main_ui_menu), hasClicked);
        editor.commit();
    }

    public boolean isNeedSetTimeBase() {
        return needSetTimeBase;
    }

    public void setNeedSetTimeBase(boolean needSetTimeBase) {
        this.needSetTimeBase = needSetTimeBase;
    }

    /**
     * Clearing first means a null list leaves the map empty; null beans are skipped, and a later
     * bean with the same package name overwrites the earlier app id.
     */
    public void setRewardAppMap (ArrayList <RewardDownloadBean> rewardDownloadBeans){
        rewardAppMap.clear();
        if (rewardDownloadBeans != null){
            for (RewardDownloadBean rewardDownloadBean : rewardDownloadBeans){
                if (rewardDownloadBean != null)
                    rewardAppMap.put(rewardDownloadBean.getAppPackageName(),rewardDownloadBean.getAppId());
            }
        }
    }

    /**
     * Returns the field itself, so changes made by the caller alter this instance's map.
     */
    public HashMap<String, String> getRewardAppMap(){
        return rewardAppMap;
    }

    public boolean hasClickedReward() {
        return prefs.getBoolean(resources.getString(R.string.key_has_click_reward), false);
    }

    public void setHasClickedReward(boolean hasClicked) {
        editor.putBoolean(resources.getString(R.string.key_has_click_reward), hasClicked);
        editor.commit();
    }

    public void setConfigVersion( int version ){
        editor.putInt("key_config_version", version);
        editor.commit();
    }

    public int getConfigVersion(){
        // Until a version has been stored, the default comes from ServerApi.pdnsdConfigVersion.
        return prefs.getInt("key_config_version", ServerApi.pdnsdConfigVersion) ;
    }

    public int getRewardRedDotVisible() {
        // Same pattern as the main-menu dot: 0 after the reward entry was clicked, 1 before.
        return hasClickedReward() ? 0 : 1;
    }

    public boolean isBenefitDuring() {
        return benefitActive;
    }

    public void setBenefit(boolean has) {
        this.benefitActive = has;
    }

    public void setBenefitDuring(String benefit) {
        this.benefitDuring = benefit;
    }

    public String getBenefitDuring() {
        return benefitDuring;
    }

    public boolean hasShowActivityDialog() {
        return prefs.getBoolean(resources.getString(R.string.key_has_show_activity_dialog), false);
    }

    public void setShowActivityDialog(boolean hasClicked) {
        editor.putBoolean(resources.getString(R.string.key_has_show_activity_dialog), hasClicked);
        editor.commit();
    }

    public void setSelectedLineCountry(String countryName){
        editor.putString("key_selected_line_country", countryName) ;
        editor.commit();
    }

    public String getSelectedLineCountry(){
        return prefs.getString("key_selected_line_country", "") ;
    }

    public void setDnsConfig( String config ){
        editor.putString( "key_config_dns", config);
        editor.commit();
    }

    public String getDnsConfig(){
        return prefs.getString( "key_config_dns", "");
    }

    public void setSavedUserLocation( String location){
        editor.putString( "key_user_loc", location);
        editor.commit();
    }

    public String getSavedUserLocation( ){
        return prefs.getString( "key_user_loc", "");
    }

    public void setServerConfig( String config ){
        editor.putString( "key_server_config", config);
        editor.commit();
    }


    public String getServerConfig(){
        return prefs.getString( "key_server_config", "");
    }

    /**
     * Parses the stored DNS config JSON and returns its "version" field. Nothing stored or a parse
     * failure gives -1; valid JSON without an integer version gives 0, the optInt default.
     * Example: {"version":5} gives 5, while "" gives -1.
     */
    public int getLocalDnsConfigVersion(){
        String config = prefs.getString( "key_config_dns", "");
        int version = -1;
        if( !TextUtils.isEmpty(config) ){
            try {
                JSONObject obj = new JSONObject(config);
                if( obj != null ){
                    version = obj.optInt("version");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    public void setRoadSet( String roadSet ){
        editor.putString( "key_road_set_new", roadSet);
        editor.commit();
    }

    public String getRoadSet( ){
        return prefs.getString( "key_road_set_new", "");
    }

    public void setCloseDnsRoute( boolean isClose ){
        editor.putBoolean( "key_close_dns_route", isClose);
        editor.commit();
    }

    public String getClientIpList( ){
        return prefs.getString( "key_client_ip_list", "");
    }

    public void setClientIpList( String ipList ){
        editor.putString( "key_client_ip_list", ipList);
        editor.commit();
    }

    public String getVipClientIpList( ){
        return prefs.getString( "key_vip_client_ip_list", "");
    }

    public void setVipClientIpList( String ipList ){
        editor.putString( "key_vip_client_ip_list", ipList);
        editor.commit();
    }

    /**
     * The ad flag; the default is true.
     */
    public boolean getKeyForAD() {
        return prefs.getBoolean("key_vpn_open_ad", true);
    }

    public void setKeyForAD(boolean isOpenAD) {
        editor.putBoolean("key_vpn_open_ad", isOpenAD);
        editor.commit();
    }

    public void setNotifyList(List<String> lists){
        // Serialized as a JSON array string; getNotifyList parses the same key back into a list.
        String items = JsonUtils.toJson(lists);
        editor.putString(resources.getString(R.string.key_user_is_button_notify_list), items);
        editor.commit();
    }
    public List<String> getNotifyList(){
        String notifyItems = prefs.getString(resources.getString(R.string.key_user_is_button_notify_list), "");
        List<String >notifyLists ;
        // An unset key yields a new empty ArrayList rather than null, so callers can iterate
        // without a null check.
        if (notifyItems==null || notifyItems.length()==0){
            notifyLists = new ArrayList<>();
        } else {
            notifyLists = JsonUtils.parseArray(notifyItems, String.class);
        }
        return notifyLists;
    }

    public void setNotifyOpenList(List<String> lists){
        String items = JsonUtils.toJson(lists);
        editor.putString(resources.getString(R.string.key_user_is_open_notify_list), items);
        editor.commit();
    }

    /**
     * Read-modify-write: loads the stored open list, appends the country, saves it, then sets the
     * open state to 1 and stamps the current time. Each step commits on its own, so the three
     * writes are separate.
     */
    public void setNotifyOpenList(String country){
        List<String>lists = getNotifyOpenList();
        lists.add(country);
        setNotifyOpenList(lists);
        setNotifyOpen(1);
        setNotifyT(System.currentTimeMillis());
    }

    public List<String> getNotifyOpenList(){
        String notifyOpenList = prefs.getString(resources.getString(R.string.key_user_is_open_notify_list), "");
        List<String >notifyLists ;
        if (notifyOpenList==null || notifyOpenList.length()==0){
            notifyLists = new ArrayList<>();
        } else {
            notifyLists = JsonUtils.parseArray(notifyOpenList, String.class);
        }
        return notifyLists;
    }

    public void setReceiveOpenList(List<String> lists){
        String items = JsonUtils.toJson(lists);
        editor.putString(resources.getString(R.string.key_user_is_receive_notify_list), items);
        editor.commit();
    }

    public void setNotifyOpen(int state){
        editor.putInt(resources.getString(R.string.key_user_is_open_notify), state);
        editor.commit();

    }

    public void setNotifyT(long t){
        editor.putLong(resources.getString(R.string.key_user_is_open_notify_time), t);
        editor.commit();
    }

    public long getNotifyClose(){
        return prefs.getLong(resources.getString(R.string.key_user_is_close_notify), 0);
    }

    public void setNotifyClose(long t){
        editor.putLong(resources.getString(R.string.key_user_is_close_notify), t);
        editor.commit();
    }

    public List<String> getReceiveList(){
        // Same empty-or-parse rule as the other list getters, but for the receive list key.
        String notifyOpenList = prefs.getString(resources.getString(R.string.key_user_is_receive_notify_list), "");
        List<String >notifyLists ;
        if (notifyOpenList==null || notifyOpenList.length()==0){
            notifyLists = new ArrayList<>();
        } else {
            notifyLists = JsonUtils.parseArray(notifyOpenList, String.class);
        }
        return notifyLists;
    }

    public int getUIopen(){
        return prefs.getInt(resources.getString(R.string.key_user_ui_open), 0);
    }

    public void setUIopen(int day){
        editor.putInt(resources.getString(R.string.key_user_ui_open), day);
        editor.commit();
    }

    public int getServiceOpen(){
        return prefs.getInt(resources.getString(R.string.key_user_service_open), 0);
    }

    public void setServiceOpen(int day){
        editor.putInt(resources.getString(R.string.key_user_service_open), day);
        editor.commit();
    }

    public boolean isHighSpeedDownload() {
        return prefs.getBoolean("key_is_high_speed_download", true);
    }

    public void setHighSpeedDownload(boolean high_speed_download) {
        editor.putBoolean("key_is_high_speed_download", high_speed_download);
        editor.commit();
    }

    public boolean isNotification() {
        return prefs.getBoolean("key_is_notification", true);
    }

    public void setNotification(boolean notification) {
        editor.putBoolean("key_is_notification", notification);
        editor.commit();
    }

    public int getNotificationType() {
        return prefs.getInt("key_notification_type1", 3);
    }

    public void setNotificationType(int notification_type) {
        editor.putInt("key_notification_type1", notification_type);
        editor.commit();
    }

    public String getRoutDomain(){
        return prefs.getString("key_for_rout_domain", "route.example");
    }
    public void setRoutDomain(String domain){
        editor.putString("key_for_rout_domain", domain);
        editor.commit();
    }

    public boolean getHaveLocation(){
        return prefs.getBoolean("key_for_have_location", false);
    }

    public void setHaveLocation(boolean haveLocation){
        editor.putBoolean("key_for_have_location", haveLocation);
        editor.commit();
    }

    public String getRegion(){
        return prefs.getString("key_for_region", "cn");
    }

    public void setRegion(String region){
        editor.putString("key_for_region", region);
        editor.commit();
    }

    public void setShareSize(long shareSize) {
        // The key is suffixed with the user name from UserSession, so each user gets a separate
        // value; when the stored name is empty the bare prefix is used as the key.
        editor.putLong("key_for_share_size" + UserSession.getInstance().getUserName(), shareSize);
        editor.commit();
    }

    public long getShareSize() {
        // Must build the same suffixed key as setShareSize; returns 0 when that user has no stored
        // value.
        return prefs.getLong("key_for_share_size" + UserSession.getInstance().getUserName(), 0);
    }
}
