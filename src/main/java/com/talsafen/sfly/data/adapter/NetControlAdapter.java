/*
 * Shows apps in item_net_control_grid cells with their icon, their name and a delete mark that
 * appears only for apps allowed to reach the network. getItem guards against a null list and
 * out-of-range positions, and getView binds whatever it returns through a tagged holder reused
 * across recycled cells.
 */
package com.talsafen.sfly.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;

import java.util.List;

public class NetControlAdapter extends BaseAdapter {

    private Context context;
    private List<SelfRoadAppBean> apps;
    private LayoutInflater inflater;

    public NetControlAdapter(Context context, List<SelfRoadAppBean> apps) {
        this.context = context;
        this.apps = apps;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return apps != null ? apps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size-1 give null instead of throwing; with three apps, position 3
        // or -1 returns null and getView leaves the cell untouched.
        return (apps != null && position >= 0 && position < apps.size()) ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        NetControlHolder holder =null;
        if (converView == null) {
            holder = new NetControlHolder();
            converView = inflater.inflate(R.layout.item_net_control_grid, parent, false);
            holder.appIcon = converView.findViewById(R.id.app_control_icon_imageview);
            holder.deleteIcon = converView.findViewById(R.id.app_control_delete_imageview);
            holder.name = converView.findViewById(R.id.app_control_name_tv);

            converView.setTag(holder);
        } else {
            holder = (NetControlHolder) converView.getTag();
        }

        SelfRoadAppBean app = (SelfRoadAppBean) getItem(position);
        // A null item skips all binding, so a recycled cell keeps the earlier app's name, mark and
        // icon.
        if (app != null) {
            holder.name.setText(app.name);
            // The delete mark follows isAllowVistitNet: true shows it, and false hides it while
            // keeping its space in the cell.
            if (app.isAllowVistitNet) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.INVISIBLE);
            }
            // A null icon clears the cell, so a recycled cell does not show another app's icon.
            holder.appIcon.setImageDrawable(app.icon);
        }

        return converView;
    }

    private static class NetControlHolder {
        public ImageView appIcon;
        public ImageView deleteIcon;
        public TextView name;
    }
}
