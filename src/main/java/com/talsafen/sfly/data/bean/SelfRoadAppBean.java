/*
 * Describes an app entry with its icon, chosen road and network flag; entries are equal by package
 * name and sort by road.
 */
package com.talsafen.sfly.data.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;

import java.text.Collator;
import java.util.Locale;

public class SelfRoadAppBean implements Comparable<SelfRoadAppBean> {
	public String packageName;
	public String name;
	public String road;
	public Drawable icon;
	public boolean isAllowVistitNet = false;
	/**
	 * Read from the application singleton as each instance is built, so construction relies on
	 * SFlyApplication.getInstance() returning an instance.
	 */
	Context context = SFlyApplication.getInstance().getAppContext();

	public SelfRoadAppBean() {
		road = context.getString(R.string.netroad_set_road);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
		return result;
	}

	/**
	 * Equal exactly when package names match or are both null, in step with hashCode, so a set or
	 * map keeps one entry per package.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelfRoadAppBean other = (SelfRoadAppBean) obj;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return true;
	}

	/**
	 * Gives 0 for a null argument or equal roads; an automatic road sorts after any other, so
	 * "Automatic net road" against "B" gives 1, and other pairs use a Chinese-locale Collator.
	 */
	@Override
	public int compareTo(SelfRoadAppBean another) {
		int comp = 0;
		if (another != null) {
			Collator comparator = Collator.getInstance(Locale.CHINA);
			if (road.equals(another.road)) {
				comp = 0;
			} else if (another.road.equals("自动链路") || another.road.equals("Automatic net road")) {
				comp = -1;
			} else if (road.equals("自动链路") || road.equals("Automatic net road")) {
				comp = 1;
			} else {
				comp = comparator.compare(road, another.road);
			}
		}
		return comp;
	}
}
