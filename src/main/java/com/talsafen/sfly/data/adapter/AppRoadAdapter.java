/*
 * Lists route choices by name in item_app_road rows and shows a selection mark only on rows whose
 * bean asks for it. Each row reuses a tagged holder from recycled views, and getItem supplies the
 * bean that getView binds.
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
import com.talsafen.sfly.data.bean.AppRoadBean;

import java.util.List;

public class AppRoadAdapter extends BaseAdapter {

    private Context context;

    private List<AppRoadBean> roads;

    private LayoutInflater inflater;

    public AppRoadAdapter(Context context, List<AppRoadBean> roads) {
        this.context = context;
        this.roads = roads;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView never reaches getItem's null branch.
        return roads != null ? roads.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return roads != null ? roads.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        AppRoadHolder holder = null;
        if (converView == null) {
            holder = new AppRoadHolder();
            converView = inflater.inflate(R.layout.item_app_road, parent, false);
            holder.selectIcon = converView.findViewById(R.id.app_self_road_select);
            holder.label = converView.findViewById(R.id.app_self_road_tx);

            converView.setTag(holder);
        } else {
            holder = (AppRoadHolder) converView.getTag();
        }
        AppRoadBean road = (AppRoadBean) getItem(position);
        // A null entry leaves the row as it was, so a recycled row would keep the previous route's
        // text and mark.
        if (road != null) {
            holder.label.setText(road.roadName);
            if (road.selectIconVisible) {

                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the mark's space, so labels line up whether or
                // not a row is selected; for example, a bean with selectIconVisible false still
                // reserves the icon's width.
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }
        }
        return converView;
    }

    private static class AppRoadHolder {

        public TextView label;

        public ImageView selectIcon;

    }
}
