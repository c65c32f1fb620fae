/*
 * Static helpers used across the app, grouped by task. They cover device identity, date and
 * duration formatting, installed-app enumeration and filtering, and launching settings, share,
 * install and other apps' screens. They also run network probes that query a DNS server or time a
 * TCP connection to port 443. The device ID is a persisted value taken, in order, from the
 * telephony device ID, the Wi-Fi MAC or a random UUID. Most helpers take their Context from
 * SFlyApplication's singleton, and the class keeps state only in a lazily built skip-package set
 * and a network monitor created at class load. That means the application instance must exist
 * before any member is used, and most failures come back as null, "", false or a bean not marked
 * connected rather than as exceptions.
 */
package com.talsafen.sfly.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.data.bean.CheckDNSrouteBean;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.LoginActivity;
import com.ta.utdid2.android.utils.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;

public class AppUtils {

    /**
     * Returns the MD5 of s as 32 upper-case hex characters, two per digest byte, high nibble
     * first. The string becomes bytes through the platform default charset, so the same text can
     * hash differently where that default differs. Any exception, including one from a null s, is
     * printed and yields null.
     */
    public static final String MD5(final String s) {
        final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String md = null;
        try {
            byte[] btInput = s.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] digest = mdInst.digest();
            int j = digest.length;
            // Each of the 16 digest bytes fills two slots. For byte 0xAB (-85 signed), promotion
            // gives 0xFFFFFFAB; >>> 4 then & 0xf leaves 0xA, and & 0xf alone leaves 0xB, so 'A'
            // then 'B' are written. The mask after the shift keeps the sign bits of negative bytes
            // out of the index.
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : digest) { // 遍历哈希数组的每一个字节
                //将每个字节转换成16进制
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];

            }
            md = new String(str);
        } catch (Exception e) {
            md = null;
            e.printStackTrace();
        }

        return md;
    }

    /**
     * Copies two booleans from the preference store into appSettings; each defaults to true when
     * its key was never written, so a fresh install starts with both settings on.
     */
    public static void loadSharedPreferences(SharedPreferences settingPreferences, AppSettings appSettings) {
        appSettings.setShouldActiveOnWifi(settingPreferences.getBoolean("pref_accel_on_wifi", true));
        appSettings.setShouldNotifyWhenSavingsAreOff(settingPreferences.getBoolean("pref_show_notification", true));
    }

    /**
     * Resolves the ID in a fixed order: the ID already stored in AppPreferences, else the
     * telephony device ID, else the Wi-Fi MAC with dashes removed, else a random UUID. Telephony
     * and MAC results are written back with setUUID, so later calls stop at the first check. The
     * random UUID goes to a separate saved-random slot instead, so each call without a stored ID
     * retries telephony and MAC before reusing it.
     */
    public static String getMyUUID() {
    	String uuid = AppPreferences.getInstance().getUUID();
    	FileLogger.logD("UserHandler get uuid ======" + uuid);
        if (!TextUtils.isEmpty(uuid)) {
        	FileLogger.logD("jinyaoshiloguuid1 ======" + uuid);
        } else {
        	TelephonyManager tm = (TelephonyManager) SFlyApplication.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // A null device ID moves on to the MAC source.
            String deviceId = tm.getDeviceId();
            if(deviceId == null){
            	// getMac reports an unusable MAC as the literal "nil", which is the cue to fall
            	// back to a random UUID.
            	String mac = getMac();
    			if(mac.equals("nil")){
    				uuid = AppPreferences.getInstance().getSavedRandomUUID();
    				if(TextUtils.isEmpty(uuid)){
    					// Generated once and saved, so every later fallback returns the same value
    					// instead of a new one per call.
    					uuid = java.util.UUID.randomUUID().toString();
                        AppPreferences.getInstance().setSavedRandomUUID(uuid);
                        FileLogger.logD("jinyaoshiloguuid4 ======" + uuid);
    				}else{
    					FileLogger.logD("jinyaoshiloguuid5 ======" + uuid);
    				}
    			}else{
    				FileLogger.logD("jinyaoshiloguuid3 ======" + mac);
    				// The dash-joined form from getMac is stored without its dashes, leaving
    				// twelve upper-case hex characters.
    				AppPreferences.getInstance().setUUID(mac.replace("-", ""));
    				uuid = mac.replace("-", "");
    			}
            }else{
            	FileLogger.logD("jinyaoshiloguuid2 ======" + deviceId);
            	AppPreferences.getInstance().setUUID(deviceId);
            	uuid = deviceId;
            }
        }

        return uuid;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info and rewrites it as six upper-case
     * groups joined by dashes. A null MAC, or one that does not split into exactly six
     * colon-separated groups, gives "nil". A missing Wi-Fi service or connection info leaves the
     * result null.
     */
    public static String getMac() {
    	String macSerial = null;
    	WifiManager wifiMng = (WifiManager) SFlyApplication.getInstance().getAppContext().getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = (null == wifiMng ? null : wifiMng.getConnectionInfo());
    	if (null != info) {
    	   String mac = info.getMacAddress();
    	   if (null == mac) {
    	      macSerial = "nil";
    	   }else{
    		   mac = mac.toUpperCase();
    		   String[] macArray = mac.split(":");
    		   if(macArray.length != 6){
    			   macSerial = "nil";
    		   }else{
    			   macSerial = macArray[0]+"-"+macArray[1]+"-"+macArray[2]+"-"+macArray[3]+"-"+macArray[4]+"-"+macArray[5];
    		   }
    		   
    	   }
    	}
        return macSerial;
    }

    /**
     * Looks up this app's own PackageInfo with no extra flags; returns null when the package
     * manager cannot find it.
     */
    public static PackageInfo getVersion() {
        Context context = SFlyApplication.getInstance().getAppContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;

    }
    
    /**
     * Wi-Fi counts as active only when it is enabled and the connection info carries a nonzero
     * IPv4 address. An absent info object is treated as address 0.
     */
    public static boolean isWiFiActive(Context inContext) {
        
        WifiInfo wifiInfo = null;
        boolean isWifiActive = false;
        int ipAddress = 0;
        WifiManager wifiManager = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo ==null){
            ipAddress = 0;
        }else{
            ipAddress = wifiInfo.getIpAddress();
        }
        
            if(wifiInfo == null){
                FileLogger.logV("wifiInfo = null");
            }
            
            FileLogger.logV("ipAddress ="+ipAddress);
            FileLogger.logV("mWifiManager.isWifiEnabled() ="+wifiManager.isWifiEnabled());
            
            // The reflective read of the hidden mIpAddress field only logs its value. Any
            // exception there is caught and logged, and nothing read here changes the result
            // computed below.
            if(ipAddress ==0){
                try {
  
                Class<?> wifiInfoClass = wifiInfo.getClass();
                Field field = wifiInfoClass.getDeclaredField("mIpAddress");
                field.setAccessible(true);
                String ipString = (String) field.get(wifiInfo);
                
                FileLogger.logV("ipString ="+ipString);
                        
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logV("Exception ");
                }
            }
        
        
        isWifiActive = wifiManager.isWifiEnabled() && ipAddress != 0;

        return isWifiActive;
    }
    
    /**
     * Formats the current Wi-Fi connection's IPv4 address as dotted text through intToIp.
     */
    public static String getIpAdd(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return intToIp(ipAddress);
    }
    
    /**
     * Takes the address int as the Wi-Fi connection info stores it, lowest byte first, so the low
     * byte becomes the first octet. For i = 0x04030201 the result is 1.2.3.4. Each shift is masked
     * with 0xFF so a byte of 0x80 or more does not print as negative.
     */
    public static String intToIp(int i)  {
         
                    return (i & 0xFF)+ "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
           }
    
    /**
     * Returns true when the session is logged in. Otherwise it starts LoginActivity from the given
     * context before returning false, so a caller can guard an action with it and simply stop on
     * false.
     */
    public static boolean isLogin(Context context){
        boolean login = true;
        if(!UserSession.getInstance().isLoginStatus()){
            Intent intent = new Intent(context,LoginActivity.class);
            context.startActivity(intent);
            login =  false;
        }
        
        return login;
    }
    
    /**
     * Matches the whole string as follows. First come alphanumeric runs, each optionally followed
     * by one '-', '|' or '.'. Then an alphanumeric character before '@'. Then one or more domain
     * labels ending in '.', and a final alphabetic part of at least two letters. Any exception,
     * including one from a null email, yields false.
     */
    public static boolean checkEmail(String email){
        boolean flag = false;
        
        try{
            String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"; 
             Pattern regex = Pattern.compile(check);
             Matcher matcher = regex.matcher(email);
             flag = matcher.matches();
        }catch(Exception e){
         flag = false;
        }
        
        return flag;
    }
    
    /**
     * Accepts exactly eleven digits. The prefix must be 13 plus any digit, 15 plus a digit other
     * than 4, or 18 plus a character from the class [0,5-9], followed by eight digits. For example
     * 13812345678 matches and 14012345678 does not. An exception such as from a null argument
     * returns false.
     */
    public static boolean isPhoneNumber(String mobiles) {
        boolean flag = false;
        try {
            Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
            Matcher m = p.matcher(mobiles);
            flag = m.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }
    /**
     * 把毫秒转化为日期显示
     */
    public static String getDateBySeconds(long times){
    	// The argument is in milliseconds, unlike getDateBySeconds3 and getDateBySeconds4, which
    	// multiply by 1000 and so expect seconds. Formatting uses the device's default time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = new Date(times);
    	return sdf.format(date);
    }
    
	public static String getDateBySeconds1(long times) {
		// Same millisecond input as getDateBySeconds, with the time of day added in 24-hour form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(times);
		return sdf.format(date);
	}
	
	public static String getDateBySeconds3(long times) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Seconds are scaled to milliseconds here, so an epoch-seconds value can be passed
		// straight in.
		Date date = new Date(times * 1000);
		return sdf.format(date);
	}
    
    public static String getDateBySeconds4(long times){
    	 // Takes seconds like getDateBySeconds3. Locale.ENGLISH keeps the abbreviated month name
    	 // in English whatever the device language.
    	 SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.ENGLISH);
    	 Date date = new Date(times * 1000);
    	 return formatter.format(date);
    }
   
   /**
    * @Description:把毫秒转化为时，分，秒的方式显示
    */
   public static String getDateBySeconds2(long time) {

       // Formats a millisecond duration as HH:mm:ss, each field two digits. Durations of 100 hours
       // or more return "00:00:00" instead of a three-digit hour, hence the 100*60*60*1000 cutoff.
       // Example: 3,723,000 ms gives hour 1, minute (3,723,000 - 3,600,000) / 60,000 = 2 and
       // second 3,000 / 1000 = 3, so "01:02:03". Intermediate values are also printed to standard
       // output.
       String timeCount = "";
       
       System.out.println("time=" + time);
       if(time >= 100*60*60*1000l){
    	   timeCount = "00:00:00";
       }else{
    	   long hour = time / (60 * 60*1000);
    	   // Padding prefixes "0" and keeps the last two characters: 5 becomes "05", and 12
    	   // becomes "012" then "12".
    	   String value = "0" + hour;
    	   System.out.println("hour="+value) ;
    	   value = value.substring(value.length()-2,value.length());
    	   System.out.println("hour2="+value) ;
    	   timeCount +=value+ ":";
    	   long minute = (time - hour * 60 * 60*1000) / (60*1000);
       	   long second = (time-hour * 60 * 60*1000-minute*60*1000) /1000;
    	   value = "0" + minute ;
    	   System.out.println("minue="+value) ;
    	   value = value.substring(value.length()-2, value.length());
    	   System.out.println("minue2="+value) ;
    	   timeCount += value+":";
    	   value = "0" + second;
    	   System.out.println("sec="+value) ;
    	   value = value.substring(value.length()-2, value.length());
    	   System.out.println("sec2="+value) ;
    	   timeCount += value;
    	   System.out.println("timeCount="+timeCount) ;
    	   
       }
       return timeCount;
   	}
    
    /**
     * Takes seconds and formats month and day with the month and day characters. Only a leading
     * zero of the month is stripped, so month 3 day 5 gives "3月05日" and the day keeps its zero.
     */
    public static String getDateByMillsWithoutYear(long times){
    	SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
    	Date date = new Date(times*1000);
    	String d = sdf.format(date);
    	if(d.startsWith("0"))
    		d=d.substring(1);
    	return d;
    }

    public static int getDateYear(){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = new Date(System.currentTimeMillis());
		// Date.getYear counts from 1900, so 1900 is added back to get the calendar year.
		return date.getYear()+1900;
    }
    
    /**
     * Returns the current month zero-based (0 for January through 11 for December), unlike
     * getCurMonth, which adds 1.
     */
    public static int getDateMonth(){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = new Date(System.currentTimeMillis());
		return date.getMonth();
    }
    
    /**
     * Picks one unit by the size of the argument in seconds, with the unit word taken from string
     * resources. Under 60 it shows whole seconds, under 3600 whole minutes, under 86400 hours with
     * at most one decimal, and days otherwise. Examples: 150 gives 2 minutes, 5400 gives 1.5 hours
     * and 129600 gives 1.5 days.
     */
    public static String getDayMountByMills(long second,Context context){
    	DecimalFormat df = new DecimalFormat("#.#");
    	if (second<60) {
    		return second+context.getString(R.string.time_seconds);
		}else if (second<3600) {
			int minutes = (int) (second/60);
			// Always true here, since second is at least 60; likewise hour is at least 1 below.
			// Neither branch falls through to the day calculation.
			if (minutes>0) {
				return minutes+context.getString(R.string.time_minutes);
			}
		}else if (second<86400) {
			float hour = second/3600f;
			if (hour>0) {
				return df.format(hour)+context.getString(R.string.time_hours);
			}
			
		}
    	
    	// Reached for 86400 seconds and above. "#.#" drops a zero fraction, so exactly one day
    	// prints "1", not "1.0".
    	float day = second/86400f;
    	
		return df.format(day)+context.getString(R.string.time_days);
    }
    
    public static int getCurYear() {
        return (Calendar.getInstance()).get(Calendar.YEAR);
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added to give 1 through 12.
     */
    public static int getCurMonth() {
        return (Calendar.getInstance()).get(Calendar.MONTH) + 1;
    }

    /**
     * Joins year, month and day from the calendar fields with no zero padding, so single-digit
     * months and days stay one digit. The zero-based month is shifted by adding 1.
     */
    public static String getDate(long inMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(inMillis);
        String d = String.valueOf(cal.get(Calendar.YEAR)) + "-"
                + String.valueOf(cal.get(Calendar.MONTH) + 1) + "-"
                + String.valueOf(cal.get(Calendar.DATE));
        return d;
    }

    public static void getAppInfo(int flag, List<SelfRoadAppBean> list) {
        // Passes no group map, so no installed app is excluded for belonging to a group.
        getAppInfo(flag, list, null, null, 0);
    }

	/**
	 * Rebuilds list from installed applications according to flag. Flag 0 takes every app, 1 only
	 * FLAG_SYSTEM apps, 2 non-system apps plus updated system apps, and 3 apps with
	 * FLAG_EXTERNAL_STORAGE. Every mode drops this app itself, skip-set packages, apps without
	 * INTERNET permission and packages that are keys of groupList. Only flags 0 to 3 clear the
	 * list; other values leave it untouched. An exception mid-way is logged and keeps whatever
	 * entries were already added.
	 */
	public static void getAppInfo(int flag, List<SelfRoadAppBean> list, Map<String, SelfRoadAppBean> groupList, Handler handler, int index) {
		try {
			Context context = SFlyApplication.getInstance().getAppContext();
			PackageManager pm = context.getPackageManager();
			// GET_UNINSTALLED_PACKAGES also returns packages uninstalled with their data kept, so
			// the filters below see those too.
			List<ApplicationInfo> plist = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			FileLogger.logV("before sort");
			FileLogger.logV("after sort");
			switch (flag) {
				case 0:
					//add all
					list.clear();
					FileLogger.logV("before for cycle");
					for (ApplicationInfo info : plist) {
						if (info.packageName.equals(context.getPackageName())) {
							Log.v("appTrace","Jump self.");
							continue;
						}

						// getSkipApps builds its set only once, so this per-package call costs a
						// hash lookup.
						if (getSkipApps().contains(info.packageName)) {
							continue;
						}
						
						//查看是否有访问网络权限，无则跳过
						int permission = pm.checkPermission(
								  "android.permission.INTERNET",
								  info.packageName);
						  // Any result other than PERMISSION_GRANTED skips the app, including a
						  // package that never requested INTERNET.
						  if(PackageManager.PERMISSION_GRANTED != permission){
							  // 没有访问 Internet 权限.
							  continue;
						  }
						        
						String packageName = info.packageName;
						//已在分组列表中的应用不加入主列表
						if (groupList != null && groupList.containsKey(packageName))
							continue;

						list.add(getAppInfo(info));
					}
					FileLogger.logV("after for cycle");
					break;
				case 1:
					//add system_apps
					list.clear();
					for (ApplicationInfo info : plist) {
						if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
							if (info.packageName.equals(context.getPackageName())) {
								continue;
							}
							
							if (getSkipApps().contains(info.packageName)) {
								continue;
							}
							
							//查看是否有访问网络权限，无则跳过
							int permission = pm.checkPermission(
									  "android.permission.INTERNET",
									  info.packageName);
							if(PackageManager.PERMISSION_GRANTED != permission){
								// 没有访问 Internet 权限.
								continue;
							}
							
							String packageName = info.packageName;
							//已在分组列表中的应用不加入主列表
							if (groupList != null && groupList.containsKey(packageName))
								continue;

							list.add(getAppInfo(info));
						}
					}
					break;
				case 2:
					//add other_apps
					list.clear();

					for (ApplicationInfo info : plist) {
						if (info.packageName.equals(context.getPackageName())) {
							continue;
						}

						if (getSkipApps().contains(info.packageName)) {
							continue;
						}
						
						int permission = pm.checkPermission(
								  "android.permission.INTERNET",
								  info.packageName);
						if(PackageManager.PERMISSION_GRANTED != permission){
							  // 没有访问 Internet 权限.
							  continue;
						}

						// FLAG_SYSTEM is a single bit, so the masked value is 0 or that bit, and
						// "<= 0" means a non-system app. The else branch adds a system app only
						// when FLAG_UPDATED_SYSTEM_APP is set.
						if ((info.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
							String packageName = info.packageName;
							if (groupList != null && groupList.containsKey(packageName))
								continue;
							list.add(getAppInfo(info));
						}else if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
							String packageName = info.packageName;
							if (groupList != null && groupList.containsKey(packageName))
								continue;
							list.add(getAppInfo(info));
						}
					}
					break;
				case 3:
					list.clear();

					for (ApplicationInfo info : plist) {
						// Mode 3 keeps only apps installed on external storage; the remaining
						// filters match the other modes.
						if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
							if (info.packageName.equals(context.getPackageName())) {
								continue;
							}
							
							if (getSkipApps().contains(info.packageName)) {
								continue;
							}
							
							//查看是否有访问网络权限，无则跳过
							int permission = pm.checkPermission(
									  "android.permission.INTERNET",
									  info.packageName);
							if(PackageManager.PERMISSION_GRANTED != permission){
								// 没有访问 Internet 权限.
								continue;
							}

							String packageName = info.packageName;
							//已在分组列表中的应用不加入主列表
							if (groupList != null && groupList.containsKey(packageName))
								continue;

							list.add(getAppInfo(info));
						}
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.v("appTrace","e ="+e.toString());
		}
	}

    /**
     * Builds a bean from the app's icon and label, its package name, and the road name stored for
     * that package in AppPreferences. Icon and label are loaded through the package manager on
     * every call, so a full list costs one load per app.
     */
    public static SelfRoadAppBean getAppInfo(ApplicationInfo info) {
        Context context = SFlyApplication.getInstance().getAppContext();
        PackageManager pm = context.getPackageManager();
        SelfRoadAppBean item = new SelfRoadAppBean();
        item.icon = info.loadIcon(pm);
        item.name = (String) info.loadLabel(pm);
        item.packageName = info.packageName;
        item.road = AppPreferences.getInstance().getAppRoadName(info.packageName);
        return item;
    }

    /**
     * Returns the app label for a package name, or "" when the package is not installed.
     */
    public static String getAppNameByPkg(String pkg, Context context) {
        String applicationName = "";
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            applicationName = (String) appInfo.loadLabel(pm);
        }
        return applicationName;
    }

    /**
     * Returns the app icon for a package name, or null when the package is not installed.
     */
    public static Drawable getAppIconByPkg(String pkg, Context context) {
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            icon = appInfo.loadIcon(pm);
        }
        return icon;
    }

    /**
     * 判断intent是否存在
     */
    public static boolean isIntentAvailable(Context ctx, String intentStr) {
        // True when at least one activity handles an implicit intent with this action.
        // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, which are
        // the ones startActivity can reach for an implicit intent.
        final PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(intentStr);
        List res = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (res.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Same check for a prepared intent, so its component, data and categories all count.
     * openSystemSettings uses it to avoid starting a component that cannot be resolved.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List res = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (res.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decides by an exact, case-sensitive match of Build.MANUFACTURER against one vendor string.
     */
    public static boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;
        return "Xiaomi".equals(manufacturer);
    }

    public static String getMIUIVersion() {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop.getProperty("ro.miui.ui.version.name");
    }

    /**
     * Opens an activity of the system settings package by class name with the VIEW action. The
     * action given to the constructor is replaced by setAction before use. Nothing starts when the
     * component cannot be resolved, and any result returns to the activity under request code 0.
     */
    public static void openSystemSettings(Activity activity, String className) {
        Intent intent = new Intent("/");
        ComponentName componentName = new ComponentName("com.android.settings", className);
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.VIEW");
        if (AppUtils.isIntentAvailable(activity, intent)) {
            activity.startActivityForResult(intent, 0);
        }
    }
    
    
    /**
     * Sends one fixed event, then one event from each of three pairs. The pairs are chosen by the
     * ad setting, the auto-route setting and the network-control preference. Each call passes the
     * event name twice. The route pair follows the negation of isAutoRoute, so auto-route
     * off sends the with-route name.
     */
    public static void setUmengForVpn(Context context){
    	com.umeng.analytics.MobclickAgent.onEvent(context, "running","running");//运行数据
    	if(RemoteVpnSettings.isAdOpen()){
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_with_ad","running_with_ad");//有广告
    	}else{
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_without_ad","running_without_ad");//无广告
    	}
    	
    	if(!RemoteVpnSettings.isAutoRoute()){
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_with_route","running_with_route");
    	}else{
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_without_route","running_without_route");
    	}
    	
    	if(AppPreferences.getInstance().isNetControl()){
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_with_block","running_with_block");
    	}else{
    		com.umeng.analytics.MobclickAgent.onEvent(context, "running_without_block","running_without_block");
    	}
    }

    /**
     * Copies one asset into directory path under the same file name, replacing any existing file.
     * mkdir creates only the last directory level, so the parent of path must already exist. The
     * buffer is sized from available() and filled by one read. An IOException is logged, not
     * rethrown, so a failed copy returns normally; both streams are closed in finally.
     */
    public static void copyFileFromAsset(Context context, String name, String path) {
	FileLogger.logV("badnet copy start: "+name+", path="+path);
	InputStream fis = null;
    	FileOutputStream fos = null;
    	try {
    		File file = new File(path);
		if(!file.exists()){
			file.mkdir();
		}
		fis = context.getAssets().open(name);
		byte[] buffer = new byte[fis.available()];
		fis.read(buffer);
        File outFile = new File(path + "/" + name);
        Log.v("appTrace",path+"/" + name);
        if(outFile.exists()){
        	Log.v("appTrace",path+"/" + name+ " exist!");
        	outFile.delete();
        }
		fos = new FileOutputStream(path+ "/" + name);
		fos.write(buffer);
		FileLogger.logV("badnet copy end: "+name);
    	} catch (IOException e) {
			e.printStackTrace();
        	Log.v("appTrace","Exception: "+e.getMessage()+"\n"+e.toString());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads FLAG_DEBUGGABLE from this app's own ApplicationInfo, reflecting whether the installed
	 * build is debuggable. Any exception yields false.
	 */
	public static boolean isApkDebugable() {
        try {
            Context context = SFlyApplication.getInstance().getAppContext();
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Maps the UI locale to one of two codes: any language code containing "zh" gives "CN", and
     * everything else gives "EN".
     */
    public static String getLanSettings() {
        String lan;
        Locale locale;
        locale = SFlyApplication.getInstance().getAppContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.contains("zh")) {
            lan = "CN";
        } else {
            lan = "EN";
        }
        return lan;
    }

	/**
	 * Appends the country_code string resources in this fixed, hand-set order. It does not sort,
	 * clear or check for entries already present, so calling it twice on the same list doubles it.
	 */
	public static void addRegion(ArrayList<String> regionList,Resources rs) {
		regionList.add(rs.getString(R.string.country_code_america));
		regionList.add(rs.getString(R.string.country_code_canada));
		regionList.add(rs.getString(R.string.country_code_japan));
		regionList.add(rs.getString(R.string.country_code_korea));
		regionList.add(rs.getString(R.string.country_code_hongkong));
		regionList.add(rs.getString(R.string.country_code_macau));
		
		regionList.add(rs.getString(R.string.country_code_taiwan));
		regionList.add(rs.getString(R.string.country_code_Tunisia));
		regionList.add(rs.getString(R.string.country_code_Uzbekistan));
		regionList.add(rs.getString(R.string.country_code_Comoros));
		
		regionList.add(rs.getString(R.string.country_code_Portugal));
		regionList.add(rs.getString(R.string.country_code_Niger));
		regionList.add(rs.getString(R.string.country_code_Belarus));
		regionList.add(rs.getString(R.string.country_code_Dominican_Republic));
		regionList.add(rs.getString(R.string.country_code_Chile));
		regionList.add(rs.getString(R.string.country_code_Anguilla));
		regionList.add(rs.getString(R.string.country_code_Cayman_Islands));
		regionList.add(rs.getString(R.string.country_code_Guatemala));
		regionList.add(rs.getString(R.string.country_code_Brazil));
		regionList.add(rs.getString(R.string.country_code_Mozambique));
		regionList.add(rs.getString(R.string.country_code_Suriname));
		regionList.add(rs.getString(R.string.country_code_Mali));
		regionList.add(rs.getString(R.string.country_code_Yemen));

		regionList.add(rs.getString(R.string.country_code_South_Africa));
		regionList.add(rs.getString(R.string.country_code_Indonesia));
		regionList.add(rs.getString(R.string.country_code_Philippines));
		regionList.add(rs.getString(R.string.country_code_Bahrain));
		regionList.add(rs.getString(R.string.country_code_Saint_Vincent_and_The_Grenadines));

		regionList.add(rs.getString(R.string.country_code_Guyana));
		regionList.add(rs.getString(R.string.country_code_Kyrgyzstan));
		regionList.add(rs.getString(R.string.country_code_Djibouti));
		regionList.add(rs.getString(R.string.country_code_Poland));
		regionList.add(rs.getString(R.string.country_code_Russia));
		regionList.add(rs.getString(R.string.country_code_Turks_and_Caicos_Islands));
		regionList.add(rs.getString(R.string.country_code_Antigua_and_Barbuda));

		regionList.add(rs.getString(R.string.country_code_Micronesia));
		regionList.add(rs.getString(R.string.country_code_Palau));
		regionList.add(rs.getString(R.string.country_code_Colombia));
		regionList.add(rs.getString(R.string.country_code_Democratic_Republic_of_the_Congo));
		regionList.add(rs.getString(R.string.country_code_North_Korea));
		regionList.add(rs.getString(R.string.country_code_Saudi_Arabia));
		regionList.add(rs.getString(R.string.country_code_Romania));
		regionList.add(rs.getString(R.string.country_code_Bosnia_and_Herzegovina));
		regionList.add(rs.getString(R.string.country_code_Republic_Of_The_Congo));
		regionList.add(rs.getString(R.string.country_code_Macedonia));
		regionList.add(rs.getString(R.string.country_code_East_Timor));
		regionList.add(rs.getString(R.string.country_code_Argentina));
		regionList.add(rs.getString(R.string.country_code_Togo));

		regionList.add(rs.getString(R.string.country_code_Qatar));
		regionList.add(rs.getString(R.string.country_code_Paraguay));
		regionList.add(rs.getString(R.string.country_code_Guam));
		regionList.add(rs.getString(R.string.country_code_Angola));
		regionList.add(rs.getString(R.string.country_code_Netherlands_Antilles));
		regionList.add(rs.getString(R.string.country_code_Vietnam));
		regionList.add(rs.getString(R.string.country_code_Iran));
		regionList.add(rs.getString(R.string.country_code_Armenia));
		regionList.add(rs.getString(R.string.country_code_Guadeloupe));
		regionList.add(rs.getString(R.string.country_code_Kuwait));

		regionList.add(rs.getString(R.string.country_code_Costa_Rica));
		regionList.add(rs.getString(R.string.country_code_Tonga));
		regionList.add(rs.getString(R.string.country_code_Sri_Lanka));
		regionList.add(rs.getString(R.string.country_code_Syria));
		regionList.add(rs.getString(R.string.country_code_Andorra));
		regionList.add(rs.getString(R.string.country_code_Switzerland));
		regionList.add(rs.getString(R.string.country_code_Montserrat));
		regionList.add(rs.getString(R.string.country_code_Kenya));
		regionList.add(rs.getString(R.string.country_code_Swaziland));
		regionList.add(rs.getString(R.string.country_code_Bhutan));
		
		regionList.add(rs.getString(R.string.country_code_Estonia));
		regionList.add(rs.getString(R.string.country_code_Cape_Verde));
		regionList.add(rs.getString(R.string.country_code_Norway));
		regionList.add(rs.getString(R.string.country_code_Guinea));
		regionList.add(rs.getString(R.string.country_code_Madagascar));
		regionList.add(rs.getString(R.string.country_code_Libya));
		regionList.add(rs.getString(R.string.country_code_Faroe_Islands));
		regionList.add(rs.getString(R.string.country_code_Nigeria));
		regionList.add(rs.getString(R.string.country_code_Turkey));
		regionList.add(rs.getString(R.string.country_code_Nepal));
		
		regionList.add(rs.getString(R.string.country_code_Cuba));
		regionList.add(rs.getString(R.string.country_code_Pakistan));
		regionList.add(rs.getString(R.string.country_code_Rwanda));
		regionList.add(rs.getString(R.string.country_code_Georgia));
		regionList.add(rs.getString(R.string.country_code_Burkina_Faso));
		regionList.add(rs.getString(R.string.country_code_Ireland));
		regionList.add(rs.getString(R.string.country_code_India));
		regionList.add(rs.getString(R.string.country_code_Laos));
		regionList.add(rs.getString(R.string.country_code_Venezuela));
		regionList.add(rs.getString(R.string.country_code_Monaco));
		
		regionList.add(rs.getString(R.string.country_code_Luxembourg));
		regionList.add(rs.getString(R.string.country_code_Jamaica));
		regionList.add(rs.getString(R.string.country_code_Cyprus));
		regionList.add(rs.getString(R.string.country_code_Algeria));
		regionList.add(rs.getString(R.string.country_code_Afghanistan));
		regionList.add(rs.getString(R.string.country_code_Iraq));
		regionList.add(rs.getString(R.string.country_code_Tajikistan));
		regionList.add(rs.getString(R.string.country_code_Saint_Lucia));
		regionList.add(rs.getString(R.string.country_code_Panama));
		regionList.add(rs.getString(R.string.country_code_Virgin_Islands_British));
		
		regionList.add(rs.getString(R.string.country_code_Liechtenstein));
		regionList.add(rs.getString(R.string.country_code_Sierra_Leone));
		regionList.add(rs.getString(R.string.country_code_Belgium));
		regionList.add(rs.getString(R.string.country_code_Palestinian_Territory));
		regionList.add(rs.getString(R.string.country_code_United_Kingdom));
		regionList.add(rs.getString(R.string.country_code_Honduras));
		regionList.add(rs.getString(R.string.country_code_Lesotho));
		regionList.add(rs.getString(R.string.country_code_Senegal));
		regionList.add(rs.getString(R.string.country_code_New_Caledonia));
		regionList.add(rs.getString(R.string.country_code_Mauritania));
		
		regionList.add(rs.getString(R.string.country_code_Ethiopia));
		regionList.add(rs.getString(R.string.country_code_Cambodia));
		regionList.add(rs.getString(R.string.country_code_United_Arab_Emirates));
		regionList.add(rs.getString(R.string.country_code_Guinea_Bissau));
		regionList.add(rs.getString(R.string.country_code_Montenegro));
		regionList.add(rs.getString(R.string.country_code_Maldives));
		regionList.add(rs.getString(R.string.country_code_Liberia));
		regionList.add(rs.getString(R.string.country_code_Gambia));
		regionList.add(rs.getString(R.string.country_code_Spain));
		regionList.add(rs.getString(R.string.country_code_Saint_Pierre_and_Miquelon));
		
		regionList.add(rs.getString(R.string.country_code_Malaysia));
		regionList.add(rs.getString(R.string.country_code_Thailand));
		regionList.add(rs.getString(R.string.country_code_Equatorial_Guinea));
		regionList.add(rs.getString(R.string.country_code_French_Polynesia));
		regionList.add(rs.getString(R.string.country_code_Bahamas));
		regionList.add(rs.getString(R.string.country_code_Kiribati));
		regionList.add(rs.getString(R.string.country_code_Singapore));
		regionList.add(rs.getString(R.string.country_code_Australia));
		regionList.add(rs.getString(R.string.country_code_Mauritius));
		regionList.add(rs.getString(R.string.country_code_Sweden));
		
		regionList.add(rs.getString(R.string.country_code_Germany));
		regionList.add(rs.getString(R.string.country_code_French_Guiana));
		regionList.add(rs.getString(R.string.country_code_Uganda));
		regionList.add(rs.getString(R.string.country_code_Burundi));
		regionList.add(rs.getString(R.string.country_code_Ghana));
		regionList.add(rs.getString(R.string.country_code_Botswana));
		regionList.add(rs.getString(R.string.country_code_Slovakia));
		regionList.add(rs.getString(R.string.country_code_Virgin_Islands_US));
		regionList.add(rs.getString(R.string.country_code_Greece));
		regionList.add(rs.getString(R.string.country_code_Fiji));
		
		regionList.add(rs.getString(R.string.country_code_Israel));
		regionList.add(rs.getString(R.string.country_code_Martinique));
		regionList.add(rs.getString(R.string.country_code_Uruguay));
		regionList.add(rs.getString(R.string.country_code_Moldova));
		regionList.add(rs.getString(R.string.country_code_Central_African_Republic));
		regionList.add(rs.getString(R.string.country_code_Benin));
		regionList.add(rs.getString(R.string.country_code_Bulgaria));
		regionList.add(rs.getString(R.string.country_code_Egypt));
		regionList.add(rs.getString(R.string.country_code_Azerbaijan));
		regionList.add(rs.getString(R.string.country_code_Saint_Kitts_and_Nevis));
		
		regionList.add(rs.getString(R.string.country_code_Myanmar));
		regionList.add(rs.getString(R.string.country_code_Samoa));
		regionList.add(rs.getString(R.string.country_code_Somalia));
		regionList.add(rs.getString(R.string.country_code_Gibraltar));
		regionList.add(rs.getString(R.string.country_code_Mexico));
		regionList.add(rs.getString(R.string.country_code_El_Salvador));
		regionList.add(rs.getString(R.string.country_code_Zimbabwe));
		regionList.add(rs.getString(R.string.country_code_Malawi));
		regionList.add(rs.getString(R.string.country_code_Czech_Republic));
		regionList.add(rs.getString(R.string.country_code_Bolivia));
		
		regionList.add(rs.getString(R.string.country_code_Slovenia));
		regionList.add(rs.getString(R.string.country_code_New_Zealand));
		regionList.add(rs.getString(R.string.country_code_Seychelles));
		regionList.add(rs.getString(R.string.country_code_Austria));
		regionList.add(rs.getString(R.string.country_code_Mongolia));
		regionList.add(rs.getString(R.string.country_code_Lithuania));
		
		regionList.add(rs.getString(R.string.country_code_Cook_Islands));
		regionList.add(rs.getString(R.string.country_code_Greenland));
		regionList.add(rs.getString(R.string.country_code_South_Sudan));
		regionList.add(rs.getString(R.string.country_code_Papua_New_Guinea));
		regionList.add(rs.getString(R.string.country_code_Denmark));
		regionList.add(rs.getString(R.string.country_code_Ecuador));
		regionList.add(rs.getString(R.string.country_code_Morocco));
		regionList.add(rs.getString(R.string.country_code_Vanuatu));
		regionList.add(rs.getString(R.string.country_code_Solomon_Islands));
		regionList.add(rs.getString(R.string.country_code_Brunei));
		
		regionList.add(rs.getString(R.string.country_code_Sudan));
		regionList.add(rs.getString(R.string.country_code_Albania));
		regionList.add(rs.getString(R.string.country_code_Barbados));
		regionList.add(rs.getString(R.string.country_code_Sao_Tome_and_Principe));
		regionList.add(rs.getString(R.string.country_code_Finland));
		regionList.add(rs.getString(R.string.country_code_Grenada));
		regionList.add(rs.getString(R.string.country_code_Jordan));
		regionList.add(rs.getString(R.string.country_code_Malta));
		regionList.add(rs.getString(R.string.country_code_France));
		regionList.add(rs.getString(R.string.country_code_Namibia));
		
		regionList.add(rs.getString(R.string.country_code_Serbia));
		regionList.add(rs.getString(R.string.country_code_Chad));
		regionList.add(rs.getString(R.string.country_code_Ivory_Coast));
		regionList.add(rs.getString(R.string.country_code_Réunion_Island));
		regionList.add(rs.getString(R.string.country_code_Gabon));
		regionList.add(rs.getString(R.string.country_code_Dominica));
		regionList.add(rs.getString(R.string.country_code_Trinidad_and_Tobago));
		regionList.add(rs.getString(R.string.country_code_Ukraine));
		regionList.add(rs.getString(R.string.country_code_Tanzania));
		regionList.add(rs.getString(R.string.country_code_Turkmenistan));
		
		regionList.add(rs.getString(R.string.country_code_Lebanon));
		regionList.add(rs.getString(R.string.country_code_Oman));
		regionList.add(rs.getString(R.string.country_code_Italy));
		regionList.add(rs.getString(R.string.country_code_Croatia));
		regionList.add(rs.getString(R.string.country_code_Puerto_Rico));
		regionList.add(rs.getString(R.string.country_code_Haiti));
		regionList.add(rs.getString(R.string.country_code_Zambia));
		regionList.add(rs.getString(R.string.country_code_Peru));
		regionList.add(rs.getString(R.string.country_code_Hungary));
		regionList.add(rs.getString(R.string.country_code_Iceland));
		
		regionList.add(rs.getString(R.string.country_code_Cameroon));
		regionList.add(rs.getString(R.string.country_code_Kazakhstan));
		regionList.add(rs.getString(R.string.country_code_Nicaragua));
		regionList.add(rs.getString(R.string.country_code_Netherlands));
		regionList.add(rs.getString(R.string.country_code_Bangladesh));
		regionList.add(rs.getString(R.string.country_code_Belize));
		regionList.add(rs.getString(R.string.country_code_Bermuda));
		regionList.add(rs.getString(R.string.country_code_Aruba));
		regionList.add(rs.getString(R.string.country_code_Latvia));
		regionList.add(rs.getString(R.string.country_code_San_Marino));
	
	}
	
	
    /**
     * Converts dp to pixels with the display density, adding 0.5 before truncation to round to
     * nearest for positive values. For example, 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 5 px at density 1.5 is 3.33 + 0.5 = 3.83, giving
     * 3.
     */
    public static int px2dip(Activity activity, float pxValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    
    /**
     * Gives characters [start, num) the absolute size firstLen and [num, end) the size secondLen,
     * both in pixels. Characters before start get no span. Sizes apply only when both are
     * positive; otherwise the text comes back unstyled. Indices outside the text make setSpan
     * throw IndexOutOfBoundsException.
     */
    public static  SpannableString strSpannable(String s,int firstLen,int secondLen,int start,int num){
        SpannableString ss = new SpannableString(s); 
         
        if(firstLen>0&&secondLen>0){
	        ss.setSpan(new AbsoluteSizeSpan(firstLen), start, num, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
	        ss.setSpan(new AbsoluteSizeSpan(secondLen), num, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
         
        return ss;
         
    }
    
    /**
     * Starts another package's launch activity from the application context. It does nothing for
     * an empty name or a package that has no launch intent.
     */
    public static void openOtherAppByPkg(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            Context context = SFlyApplication.getInstance().getAppContext();

            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

	/**
	 * Packages never offered by getAppInfo in any mode. A few names appear twice; the set built
	 * from this array keeps one copy of each.
	 */
	private static String[] skipPackages = {
		"com.cyngn.logger",
		"org.cyanogenmod.cmsettings",
		"com.qualcomm.qcrilmsgtunnel",
		"com.qualcomm.timeservice",
		"com.cyngn.dialer",
		"com.android.printspooler",
		"com.cyanogen.app.suggest",
		"com.cyngn.devicemanager",
		"cyanogenmod.platform",
		"org.cyanogenmod.resolver",
		"com.google.android.apps.cloudprint",
		"com.android.server.telecom",
		"com.cyngn.stats",
		"com.android.development",
		"com.google.android.partnersetup",
		"com.android.htmlviewer",
		"com.android.phone",
		"com.android.mms",
		"com.cyanogenmod.settings.device",
		"com.qualcomm.location",
		"com.android.nfc",
		"com.android.pacprocessor",
		"com.android.proxyhandler",
		"com.qapp.quickboot",
		"com.android.stk",
		"htmt.changedns",
		"com.android.calculator2",
		"com.android.bluetooth",
		"org.codeaurora.bluetooth",
		"com.android.soundrecorder",
		"com.android.keychain",
		"com.android.managedprovisioning",
		"com.android.settings",
		"com.android.providers.settings",
		"com.cyanogenmod.setupwizard",
		"com.android.inputdevices",
		"com.cyngn.incallui",
		"com.android.mms.service",
		"com.android.location.fused",
		"com.google.android.feedback",
		"com.google.android.apps.cloudprint",
		"com.google.android.androidforwork",
		"com.android.phone",
		"com.android.contacts",
		"com.android.captiveportallogin",
		"com.android.providers.contacts"
	};

	/**
	 * Starts empty and is filled on the first call to getSkipApps.
	 */
	private static HashSet<String> skipPackageSet = new HashSet<String>();

	/**
	 * Fills the set from skipPackages when it is null or empty. It returns the shared set itself,
	 * so a caller that adds or removes entries changes what later callers see.
	 */
	public static HashSet<String> getSkipApps() {	
		if(skipPackageSet == null || skipPackageSet.size() == 0){
			skipPackageSet = new HashSet<String>();
			for (String pkg : skipPackages) {
				skipPackageSet.add(pkg);
			}
		}
		
		return skipPackageSet;
	}
	
	/**
     * 获取META_DATA
     */
    public static String getMetaData(String metaName) {
    	// Reads a meta-data value declared for this app and returns its toString, so numeric or
    	// boolean values come back as text. A missing key, a missing meta-data bundle or a lookup
    	// failure all give "".
    	Object metaData = null;
        Context context = SFlyApplication.getInstance().getAppContext();
        PackageManager packageManager = context.getPackageManager(); 
        try { 
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA); 
            if (applicationInfo != null && applicationInfo.metaData != null) { 
            	metaData = applicationInfo.metaData.get(metaName); 
            } 
        } catch (PackageManager.NameNotFoundException e) { 
        } 
        return metaData==null?"":metaData.toString();
    }
    
    /**
     * Scans network interfaces, skipping any that are down or have no addresses, and returns true
     * at the first match. An exception while enumerating is logged and gives false, the same as
     * finding no match.
     */
    public static boolean isVpnRealConnected() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
					continue;
				}
				FileLogger.logV("intf.getName().trim()=" + intf.getName().trim());
				// a tun0..tun9 interface with MTU 1475 counts as the connected VPN
				if (("tun0".equals(intf.getName().trim()) || "tun1".equals(intf.getName().trim()) || "tun2".equals(intf.getName()
						.trim()) || "tun3".equals(intf.getName().trim()) || "tun4".equals(intf.getName().trim())
						|| "tun5".equals(intf.getName().trim()) || "tun6".equals(intf.getName().trim()) || "tun7".equals(intf
						.getName().trim())) || "tun8".equals(intf.getName().trim()) || "tun9".equals(intf.getName().trim())) {
					if (1475 == (intf.getMTU())) {
						FileLogger.logV("vpn connected true");
						return true;
					}
				}
			}
		} catch (Exception e) {
			FileLogger.logV("vpn connected false");
			return false;
		}
		FileLogger.logV("vpn connected false");
		return false;
	}
    
    public static boolean isNeedUnlock() {
        return false;
    }
    
    /**
     * Asks the system to open the file as an APK through a file: URI. FLAG_ACTIVITY_NEW_TASK is
     * required because the start comes from the application context, not an activity.
     */
    public static void notifyUserInstall(String filePath) {
		FileLogger.logV("filePath=" + filePath);
		Uri fileUri = Uri.fromFile(new File(filePath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		SFlyApplication.getInstance().getAppContext().startActivity(intent);
    }
    
    /**
     * Scans every installed package for an exact name match. A null or empty name returns false
     * without scanning.
     */
    public static boolean isAppInstalled(String pkg) {
    	boolean ret = false;
    	if (TextUtils.isEmpty(pkg)) {
			return ret;
		}
    	
    	Context context = SFlyApplication.getInstance().getAppContext();
    	PackageManager manager = context.getPackageManager();
    	List<PackageInfo> pkgList = manager.getInstalledPackages(0);
    	if (pkgList != null) {
    		for (int i=0; i<pkgList.size(); i++) {
    			if(pkg.equals(pkgList.get(i).packageName)) {
    				ret = true;
    				break;
    			}
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * True only when the channel meta-data equals one fixed channel id, ignoring case. A missing
     * value comes back as "" and so gives false.
     */
    public static boolean isBenefitChannel() {
    	boolean ret = false;
    	
    	String channelId = getMetaData("UMENG_CHANNEL");
    	if("qq".equalsIgnoreCase(channelId))
    		ret = true;
    	
    	return ret;
    }
    
    /**
     * Returns Base64 text of the SHA-1 digest ("SHA" algorithm name) of the app's first signing
     * certificate. A lookup or algorithm failure returns the exception name and message instead.
     * With no signature the result is "", so it is never null.
     */
    public static String printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = context.getPackageName();

            //Retriving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            // Only the first signature is hashed, even when the package has several.
            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = Base64.encodeToString(md.digest(), 0);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            key = "NameNotFoundException:" + e1.getMessage();
        } catch (NoSuchAlgorithmException e) {
            key = "NoSuchAlgorithmException:" + e.getMessage();
        }

        if (key == null) {
            key = "";
        }

        return key;

    }

    /**
     * Created when AppUtils is first loaded, using SFlyApplication's instance, so the class must
     * not be touched before the application object exists.
     */
    private static NetworkUtils2 networkMonitor = new NetworkUtils2(SFlyApplication.getInstance().getAppContext());

    public static boolean isWifi() {
        // True when the monitor reports the current network type as NetworkType.WIFI.
        return NetworkType.WIFI == networkMonitor.getNetworkInfo();
    }
    
    /**
     * Loads property.properties from the assets on every call and returns the value for key. A
     * missing asset or load error leaves "", while a missing key gets null from
     * Properties.getProperty.
     */
    public static String getPropertiesURL(Context context, String key) {
    	InputStream in = null;
    	String value = "";
        try {  
            Properties prop = new Properties();
            in = context.getAssets().open("property.properties");
            prop.load(in);
            value = prop.getProperty(key);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
			return value;
		}
    
    /**
     * Keeps packages without FLAG_SYSTEM. Updated system apps still carry that flag, so unlike
     * getAppInfo mode 2 they are left out.
     */
    public static List<PackageInfo> getOtherAppList() {
		List<PackageInfo> allAppInfosWithOutSystemApp = new ArrayList<PackageInfo>();
		List<PackageInfo> allPackages = getAppList();
		PackageInfo appInfo;
		for(int i=0;i<allPackages.size();i++){
			appInfo = allPackages.get(i);
			if ((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					 ) {
				allAppInfosWithOutSystemApp.add(appInfo);
			} 
		}
		return allAppInfosWithOutSystemApp;
	}

	/**
	 * All installed packages, fetched with no extra flags.
	 */
	public static List<PackageInfo> getAppList() {
		Context context = SFlyApplication.getInstance().getAppContext();
		PackageManager pm = context.getPackageManager();
		return pm.getInstalledPackages(0);
	}
	
	public static JSONObject collectCrashDeviceInfo() {
		StringBuilder DEVICE_JSON = new StringBuilder();
	    Field[] fields = Build.class.getDeclaredFields();//Build.class
	    // Puts the model, SDK level string and release version into a new object. A JSONException
	    // is only printed and keeps the keys added before it.
	    JSONObject jsonObject=new JSONObject();
	    try {
	        jsonObject.put("MODEL", Build.MODEL);
	        jsonObject.put("mobilversion", Build.VERSION.SDK);
	        jsonObject.put("androidversion", Build.VERSION.RELEASE);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return jsonObject;
	  }
	
    
    /**
     * Reads a text file line by line, appending each line plus "\n", so non-empty output always
     * ends in a newline. A directory or a missing file gives "". A read error returns the text
     * read so far.
     */
    public static String readTxtFile(String fileName) {  
        FileLogger.logI("NetworkUtils.getDnsConf() = " + fileName);
        String content = "";  
        File f;  
        f = new File(fileName);  
        if (f.isDirectory()) {  
            Log.d("TestFile", "The File doesn't not exist.");  
        } else {  
            try {  
                InputStream instream = new FileInputStream(f);  
                if (instream != null) {  
                    InputStreamReader inputreader = new InputStreamReader(instream);  
                    BufferedReader buffreader = new BufferedReader(inputreader);  
                    String line = "";  
                    //分行读取  
                    while (( line = buffreader.readLine()) != null) {  
                        content += line + "\n";  
                    }  
                    instream.close();  
                }  
            }  
            catch (java.io.FileNotFoundException e) {  
                Log.d("TestFile", "The File doesn't not exist.");  
            }
            catch (IOException e) {  
                Log.d("TestFile", e.getMessage());   
            }  
        }  
        return content;  
    } 
    
	/**
	 * Sends one DNS query to the server at ip and port, using TCP when dns is true and UDP
	 * otherwise. The query is for www with the given record type in class IN. Each answer record's
	 * rdata text is added to the bean and marks it connected, so a reply with no answers never
	 * marks it connected. Any exception marks it not connected; the queried ip is recorded either
	 * way.
	 */
	public static CheckDNSrouteBean checkDNS(String ip, int port, String www, boolean useTcp, int type) {
		CheckDNSrouteBean bean = new CheckDNSrouteBean();
		try {
			FileLogger.logI("updateconfig CHECKDNS START DNS");
			SimpleResolver resolver = new org.xbill.DNS.SimpleResolver(ip);
			FileLogger.logI("updateconfig CHECKDNS START 1");
			resolver.setPort(port);
			FileLogger.logI("updateconfig CHECKDNS START 2");
			if (useTcp)
				resolver.setTCP(useTcp);
			FileLogger.logI("updateconfig CHECKDNS START 3");
			// Using Name.root as origin makes a name without a trailing dot absolute instead of
			// relative.
			Name name = Name.fromString(www, Name.root);
			FileLogger.logI("updateconfig CHECKDNS START 4");
			Record qr = Record.newRecord(name, type, DClass.IN);
			FileLogger.logI("updateconfig CHECKDNS START 5");
			Message qry = Message.newQuery(qr);
			FileLogger.logI("updateconfig CHECKDNS STOP DNS QUERY" + qry);
			Message response = resolver.send(qry);
			bean.setReIp(ip);
			
			// Each RRset in the answer section can hold several records, hence the inner iterator.
			for (int i = 0; i < response.getSectionRRsets(Section.ANSWER).length; i++) {
				String query = response.getSectionRRsets(Section.ANSWER)[i].rrs().toString();
				Iterator it = response.getSectionRRsets(Section.ANSWER)[i].rrs();
				while(it.hasNext()){
					Record record = (Record)it.next();
					bean.addIp(record.rdataToString());
					bean.setConnect(true);
				}
				
				FileLogger.logI("updateconfigip CHECKDNS STOP DNS QUERY  " + query);
			}
		} catch (Exception e) {
			Log.e("updateconfigip: ", "updateconfigip: error  ip = " + ip + "  address = "+www+"  port = "+port+"", e);
			e.printStackTrace();
			bean.setReIp(ip);
			bean.setConnect(false);
		}

		return bean;

	}
	
	/**
	 * Builds a nine-character ID: the last five digits of the current millisecond time, then the
	 * first four characters of the session UUID. For example, a time ending 12345 and a UUID
	 * starting "ab12" give "12345ab12". The UUID must have at least four characters.
	 */
	public static String getId() {
		String timeString = System.currentTimeMillis()+"";
		String idPrefix = timeString.substring(timeString.length()-5, timeString.length());
		return idPrefix+UserSession.getInstance().getUUID().substring(0,4);
	}
	
	public static CheckDNSrouteBean TCP(String ip, int tries) {
		FileLogger.logI("check tcp ip = " + ip + "  size = "+tries);
		CheckDNSrouteBean bean = new CheckDNSrouteBean();
		bean.setReIp(ip);
		Socket socket = new Socket();
       long startTime=System.currentTimeMillis();

	   if(ip.equals("0.0.0.0")){
		   return bean;
	   }
        try {
            SocketAddress socAddress = new InetSocketAddress(ip, 443);
            socket.connect(socAddress, 3000);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
        	Log.e("check tcp ", "check tcp error ip = " + ip + "  size = "+tries, e);
            e.printStackTrace();
        } finally {
            try {
                // Elapsed time is read in finally, so it covers the whole connect call. A refused
                // or timed-out connect leaves isConnected false and records nothing.
                if (socket.isConnected()) {
               	 long endTime=System.currentTimeMillis();
               	 bean.setTime(endTime-startTime);
               	 bean.setConnect(true);
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!bean.isConnect()&&tries>1&&!ip.equals("0.0.0.0")){
        	bean = TCP(ip,tries-1);
        }
        return bean;

	}
	
	/**
	 * The asset property key.for.dnsconfig.name lists file names separated by ';'. Returns false
	 * at the first name missing from filesDir, and true only when every listed file exists.
	 */
	public static boolean checkFiles(Context context, File filesDir){
		boolean isGotConfig = false;
		String[] cfgFiles = AppUtils.getPropertiesURL(context, "key.for.dnsconfig.name").split(";");
		for (int i = 0; i < cfgFiles.length; i++) {
			File dataFile = new File(filesDir.getPath() + "/" + cfgFiles[i]);
			if (!dataFile.exists()) {
				return isGotConfig;
			}
		}
		return true;
	}
	
	/**
	 * Returns the external storage root path when the storage state is MEDIA_MOUNTED, else null.
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir == null ? null : sdDir.toString();
	}
	
	 /**
	  * Resolves the host and returns the text form of the first address returned; an unknown host
	  * gives "".
	  */
	 public static String getIp(String url) {
	        InetAddress ia = null;
	        String ip="";
	        try {
	            ia = InetAddress.getAllByName(url)[0];
	            ip= ia.getHostAddress();
	        } catch (UnknownHostException e) {
	            e.printStackTrace();
	        }
	        Log.i("IP Address", ip);
	        return ip;
	    }
	 
	 /**
	  * Captures the full stack trace text of t, causes included, through a PrintWriter over a
	  * StringWriter. Closing a StringWriter has no effect, so its content is still readable after
	  * finally.
	  */
	 public static String getErrorMessage(Throwable t) {
         StringBuffer errorMessage = new StringBuffer();
         StringWriter sw = null;
         PrintWriter pw = null;
         try {
                 sw = new StringWriter();
                 pw = new PrintWriter(sw);

                 t.printStackTrace(pw);
                 pw.flush();
                 sw.flush();
         } finally {
                 if (sw != null) {
                         try {
                                 sw.close();
                         } catch (IOException e2) {
                                 e2.printStackTrace();
                         }
                 }
                 if (pw != null){
                         pw.close();
                 }
         }
         return sw.toString();
 }
	 
	 /**
	  * Looks up the framework dimension named status_bar_height and returns its pixel size, or 0
	  * when the identifier is not found.
	  */
	 public static int getStatusBarHeight(Context context) {
	        int result = 0;
	        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = context.getResources().getDimensionPixelSize(resourceId);
	        }
	        return result;
	    }
	 
	 /**
	  * Builds one explicit ACTION_SEND text intent per resolved share target. Targets whose
	  * package or class name contains "bluetooth" are skipped, as is one further package matched
	  * by name. The first intent becomes the chooser's base, and the rest go in
	  * EXTRA_INITIAL_INTENTS so they appear alongside it. context must be an Activity because of
	  * the cast; no targets or a failure shows a toast.
	  */
	 public static void shareContentNoUs(Context context,String title,String content) {
		 Activity activity = (Activity) context;
		 Intent shareIntent = new Intent(Intent.ACTION_SEND);
		 shareIntent.setType("text/plain");

		 PackageManager pm = activity.getPackageManager();
		 List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		 if (resolveInfoList.isEmpty()) {
			 Toast.makeText(activity, "不存在分享组件", Toast.LENGTH_SHORT).show();
			 return;
		 }

		 List<Intent> targetedShareIntents = new ArrayList<Intent>();
		 for (ResolveInfo info : resolveInfoList) {

			 Intent targeted = new Intent(Intent.ACTION_SEND);
			 targeted.setType("text/plain");

			 ActivityInfo activityInfo = info.activityInfo;

			 if (activityInfo.packageName.contains("bluetooth") || activityInfo.name.contains("bluetooth") ){
				 continue;
			 }

			 if (activityInfo.packageName.contains("com.suning.netdisk") ){
				 continue;
			 }

			 targeted.putExtra(Intent.EXTRA_SUBJECT, title);
			 targeted.putExtra(Intent.EXTRA_TEXT, content);
			 targeted.setPackage(activityInfo.packageName);
			 targeted.setClassName(activityInfo.packageName, activityInfo.name);
			 targetedShareIntents.add(targeted);
		 }

		 try {
			 if(targetedShareIntents.size() == 0){
				 Toast.makeText(activity, "不存在分享组件", Toast.LENGTH_SHORT).show();
				 return;
			 }

			 // remove(0) takes the base intent out of the list so it is not offered a second time
			 // through the initial intents.
			 Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "分享 组件");
			 if (chooserIntent == null) {
				 return;
			 }
			 chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

			 activity.startActivity(chooserIntent);
		 } catch (Exception e) {
			 Toast.makeText(activity, "不存在分享组件", Toast.LENGTH_SHORT).show();
		 }
	 }
	 /**
	  * Collapses the notification shade through reflection on the "statusbar" system service: API
	  * 16 and below expose collapse, and later versions collapsePanels. Any failure, such as a
	  * missing method, is only printed.
	  */
	 public static void collapseStatusBar(Context context) {
		 try {
			 Object statusBarService = context.getSystemService("statusbar");
			 Method collapse = null;
			 if (Build.VERSION.SDK_INT <= 16) {
				 collapse = statusBarService.getClass().getMethod("collapse");
			 } else {
				 collapse = statusBarService.getClass().getMethod("collapsePanels");
			 }
			 collapse.invoke(statusBarService);
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
	 }
}
