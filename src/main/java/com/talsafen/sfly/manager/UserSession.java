/*
 * Presents the current user's login, VIP and profile state as a lazily created singleton, mostly
 * by reading and writing through AppPreferences instead of keeping copies. Login status is worked
 * out again from the stored token on each call, while the VIP lifetimes and some flags live only
 * in fields. clearLoginStatus resets the stored profile, the in-memory flags and the UserHandler
 * record together.
 */
package com.talsafen.sfly.manager;

import android.content.Context;
import android.text.TextUtils;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;

public class UserSession {

    private String token;
    private boolean loggedIn;

    private boolean vip;
    private long vipLife;

    private long uuidLife;

    private boolean unlocked = false;
    private boolean pending = false;

    private static UserSession instance;

    private Context context;


    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession(SFlyApplication.getInstance().getAppContext());
        }
        return instance;
    }

    private UserSession(Context context) {
        this.context = context;
        init();
    }

    private void init() {

    }

    public boolean isLoginStatus() {
        // Checked against the stored token on each call, so setToken or clearLoginStatus takes
        // effect at once; a null or empty token means logged out.
        String t = AppPreferences.getInstance().getToken();

        if (TextUtils.isEmpty(t)) {
            loggedIn = false;
        } else {
            loggedIn = true;
        }

        return loggedIn;
    }

    public boolean isVip() {
        // True when either lifetime is positive. Since getVipLife returns uuidLife when logged
        // out, a logged-out user is VIP only if uuidLife > 0.
        return getUUIDLife() > 0 || getVipLife() > 0;
    }

    public void setIsVip( boolean isVip ){
        this.vip = isVip;
    }

    public String getToken() {
        token = AppPreferences.getInstance().getToken();
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        AppPreferences.getInstance().setToken(token);
    }

    public String getUUID() {
        return UserHandler.getDeviceUuid();
    }

    public void setVipLife(long vipLife) {
        this.vipLife = vipLife;
    }

    public long getVipLife() {
        // Logged out returns uuidLife, logged in returns vipLife; e.g. with an empty token and
        // uuidLife 3600 the result is 3600.
        return !isLoginStatus() ? uuidLife : vipLife;
    }

    public void setUUIDLife(long uuidLife) {
        this.uuidLife = uuidLife;
    }

    public long getUUIDLife() {
        return uuidLife;
    }

    public boolean isAutoRoute() {
        return RemoteVpnSettings.isAutoRoute();
    }

    public String getUserName(){
        return AppPreferences.getInstance().getUserName();
    }

    public void setUserName(String userName){
        AppPreferences.getInstance().setUserName(userName);
    }

    public String getNickName(){
        // Falls back to the user name when no nickname is stored.
        return TextUtils.isEmpty(AppPreferences.getInstance().getNickName())?AppPreferences.getInstance().getUserName():AppPreferences.getInstance().getNickName();
    }

    public void setNickName(String nickName) {
        // A null name becomes empty and surrounding whitespace is trimmed, so the stored nickname
        // is never null.
        if (nickName == null){
            nickName = "";
        }
        nickName = nickName.trim();
        AppPreferences.getInstance().setNickName(nickName);
    }

    public void clearLoginStatus(){
        // Clearing the token first makes isLoginStatus report false from here on; the route is
        // reset to automatic, and uuidLife is left as it was.
        AppPreferences.getInstance().setToken("");
        AppPreferences.getInstance().setUserIcon("");
        AppPreferences.getInstance().setUserGender("unknown");
        RemoteVpnSettings.setAutoRoute(true);
        AppPreferences.getInstance().setLoginThird(false);
        setIsVip(false);
        setUnlocked(false);

        AppPreferences.getInstance().setUserName("");
        AppPreferences.getInstance().setNickName("");

        vipLife = 0;

        new UserHandler().clearUser();

    }

    public String getUserGender() {
        String userGender = AppPreferences.getInstance().getUserGender();
        Context ctx = SFlyApplication.getInstance().getAppContext();
        // Accepts both letter and numeric codes: "m" or "1" give the man string, "f" or "2" the
        // woman string, and anything else, including the stored default "unknown", the secret
        // string.
        if ("m".equals(userGender) || "1".equals(userGender)) {
            return ctx.getString(R.string.sex_man);
        } else if ("f".equals(userGender) || "2".equals(userGender)) {
            return ctx.getString(R.string.sex_woman);
        } else {
            return ctx.getString(R.string.sex_secret);
        }
    }

    /**
     * m,f  or 1,2
     */
    public void setUserGender(String userGender) {
        AppPreferences.getInstance().setUserGender(userGender);
    }

    public String getUserIcon() {
        return AppPreferences.getInstance().getUserIcon();
    }

    public void setUserIcon(String userIcon) {
        AppPreferences.getInstance().setUserIcon(userIcon);
    }

    public void setUserID( String userId ){
        AppPreferences.getInstance().setUserID(userId);
    }

    public String getUserID(){
        return AppPreferences.getInstance().getUserID();
    }

    public boolean isLoginThird(){
        return AppPreferences.getInstance().isLoginThird();
    }

    public void setLoginThird( boolean isLogin ){
        AppPreferences.getInstance().setLoginThird(isLogin);
    }

    public boolean isUnlocked() {
        // Returns true whatever setUnlocked stored.
        return true;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public String getRegion(){

        return AppPreferences.getInstance().getRegion();
    }

    public void setRegion(String region) {
        AppPreferences.getInstance().setRegion(region);
    }
}
