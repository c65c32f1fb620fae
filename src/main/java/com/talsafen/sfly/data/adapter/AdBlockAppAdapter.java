/*
 * Feeds a grid of installed packages, showing each one's app icon and label in an
 * item_ad_block_grid cell. The caller supplies the package list, and getView reuses recycled cells
 * through a tagged holder, so each cell's views are looked up only once.
 */
package com.talsafen.sfly.data.adapter;

import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsafen.sfly.R;

import java.util.ArrayList;

public class AdBlockAppAdapter extends BaseAdapter {

    /**
     * Must be non-null, since getCount and getView read it without a check.
     */
    private ArrayList<PackageInfo> packages;
    /**
     * Holds the holder of the cell currently being bound; getView overwrites it on every call, so
     * it only means something during that call.
     */
    private AdBlockAppHolder holder;

    public AdBlockAppAdapter(ArrayList<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int i) {
        return packages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if(convertView == null) {
            holder = new AdBlockAppHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_block_grid, null, false);
            holder.icon = convertView.findViewById(R.id.iv_ad_block);
            holder.label = convertView.findViewById(R.id.tv_ad_block);
            convertView.setTag(holder);
        } else {
            holder = (AdBlockAppHolder) convertView.getTag();
        }
        // Icon and label are loaded from the PackageManager on every bind and are not cached, so
        // scrolling loads them again each time.
        holder.icon.setImageDrawable(packages.get(i).applicationInfo.loadIcon(parent.getContext().getPackageManager()));
        holder.label.setText(packages.get(i).applicationInfo.loadLabel(parent.getContext().getPackageManager()));
        return convertView;
    }

    class AdBlockAppHolder {
        TextView label;
        ImageView icon;
    }
}
