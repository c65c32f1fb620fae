/*
 * Lists apps in item_self_road_list rows with each app's icon, name and assigned route. A null
 * list counts as empty; otherwise getItem returns the list entry, and getView binds it through a
 * holder stored as the recycled view's tag.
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

public class SelfRoadAdapter extends BaseAdapter {

    private Context context;

    private List<SelfRoadAppBean> apps;

    private LayoutInflater inflater;

    public SelfRoadAdapter(Context context, List<SelfRoadAppBean> apps) {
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
        return apps != null ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        SelfRoadHolder holder = null;
        if (converView == null) {
            holder = new SelfRoadHolder();
            // Passing the parent with attachToRoot false lets the row take its layout parameters
            // from the list without being added to it, because the list attaches the row itself.
            converView = inflater.inflate(R.layout.item_self_road_list, parent, false);
            holder.icon = converView.findViewById(R.id.app_ic);
            holder.arrow = converView.findViewById(R.id.app_arrow);
            holder.name = converView.findViewById(R.id.app_name);
            holder.road = converView.findViewById(R.id.app_road);

            converView.setTag(holder);
        } else {
            holder = (SelfRoadHolder) converView.getTag();
        }

        SelfRoadAppBean app = (SelfRoadAppBean) getItem(position);
        // A null entry skips binding, so a recycled row keeps the previous app's icon, name and
        // route.
        if (app != null) {
            // A null drawable clears the icon instead of leaving the last one in place.
            holder.icon.setImageDrawable(app.icon);
            holder.name.setText(app.name);
            holder.road.setText(app.road);
        }

        return converView;
    }

    private static class SelfRoadHolder {
        public ImageView icon;
        public TextView name;
        public TextView road;
        public ImageView arrow;
    }
}
