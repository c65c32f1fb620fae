/*
 * Feeds a grid of fixed entries, each shown as a drawable resource and a text in an
 * item_ad_block_grid cell. A null model list is treated as empty, so the grid then shows no cells.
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
import com.talsafen.sfly.data.bean.AdBlockNoAppModel;

import java.util.List;

public class AdBlockNoAppAdapter extends BaseAdapter {

    Context context;
    List<AdBlockNoAppModel> models;

    public AdBlockNoAppAdapter(Context context, List<AdBlockNoAppModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public int getCount() {
        // Returning 0 for a null list means the grid asks for no positions, so getItem and getView
        // are not reached in that case.
        return models != null ? models.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return models != null? models.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return models != null? i : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AdBlockNoAppHolder holder;
        if (view == null) {
            holder = new AdBlockNoAppHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_ad_block_grid, null);
            view.setTag(holder);
        } else {
            holder = (AdBlockNoAppHolder) view.getTag();
        }

        // The views are looked up again on every bind, for new and recycled cells alike, so the
        // holder's fields always belong to the current view.
        holder.icon = view.findViewById(R.id.iv_ad_block);
        holder.text = view.findViewById(R.id.tv_ad_block);

        // getIconId must return a drawable resource id, since it goes to setImageResource.
        holder.icon.setImageResource(models.get(i).getIconId());
        holder.text.setText(models.get(i).getText());
        return view;
    }

    static class AdBlockNoAppHolder{
        public ImageView icon;
        public TextView text;
    }
}
