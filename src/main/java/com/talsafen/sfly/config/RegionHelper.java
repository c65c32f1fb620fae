/*
 * Converts between region ids and their localized descriptions using SFlyApplication's string
 * resources. cn and middle-east map to their own strings and any other id maps to a shared one;
 * getRegionId reverses this and returns other for unmatched text. A null argument throws
 * NullPointerException.
 */
package com.talsafen.sfly.config;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;

public class RegionHelper {
	private static RegionHelper instance;
	
	public static RegionHelper getInstance(){
		if(instance==null)
			instance = new RegionHelper();
		return instance;
	}
	
	public String getAppPackageName(){
		return "com.chinacache.tomtoy";
	}
	
	public static String getRegion(String regionid){
		if(regionid.equals("cn"))
			return SFlyApplication.getInstance().getString(R.string.china_region);
		else if(regionid.equals("middle-east"))
			return SFlyApplication.getInstance().getString(R.string.me_region);
		else
			return SFlyApplication.getInstance().getString(R.string.other_region);
	}
	
	public static String getRegionId(String regionDesc){
		if(regionDesc.equals(SFlyApplication.getInstance().getString(R.string.china_region)))
			return "cn";
		else if(regionDesc.equals(SFlyApplication.getInstance().getString(R.string.me_region)))
			return "middle-east";
		else
			return "other";
	}
}
