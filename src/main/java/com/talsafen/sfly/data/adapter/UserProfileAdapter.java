/*
 * Lists profile menu rows in user_profile_item; each row has a name and an icon, plus either an
 * on/off switch with detail text or, for the location row, the user's region. Each bind sets the
 * visibility of the switch, detail and location views on both paths, so a recycled row never keeps
 * the widgets of the other kind of row. The region comes from UserSession and is turned into
 * display text by RegionHelper at bind time.
 */
package com.talsafen.sfly.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.config.RegionHelper;
import com.talsafen.sfly.data.bean.UserProfileBean;
import com.talsafen.sfly.manager.UserSession;

import java.util.List;

public class UserProfileAdapter extends BaseAdapter {

    private List<UserProfileBean> profiles;

    private Context context;

    private LayoutInflater inflater;

    public UserProfileAdapter(Context context, List<UserProfileBean> profiles) {
        this.profiles = profiles;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return profiles != null ? profiles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return profiles != null ? profiles.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        UserProfileHolder holder = null;
        if (converView == null) {
            holder = new UserProfileHolder();
            converView = inflater.inflate(R.layout.user_profile_item, parent, false);

            holder.name = converView.findViewById(R.id.name_textview);
            holder.icon = converView.findViewById(R.id.iconId);
            holder.desc = converView.findViewById(R.id.desc_textview);
            holder.detail = converView.findViewById(R.id.desc_detail_textview);
            holder.switchIcon = converView.findViewById(R.id.ic_switch);
            holder.locationLayout=converView.findViewById(R.id.is_location);
            holder.region=converView.findViewById(R.id.my_region);

            converView.setTag(holder);
        } else {
            holder = (UserProfileHolder) converView.getTag();
        }

        UserProfileBean profile = (UserProfileBean) getItem(position);
        if (profile != null) {
            holder.name.setText(profile.getName());
            // The icon resource is set as the view's background, not its image source, so it must
            // be a drawable id.
            holder.icon.setBackgroundResource(profile.getIconId());
            // Switch rows hide the location block and show the switch and the detail text, and the
            // switch image follows isSwitchOn.
            if (profile.isHasSwitch()) {
                holder.locationLayout.setVisibility(View.GONE);
                holder.switchIcon.setVisibility(View.VISIBLE);
                if (profile.isSwitchOn()) {
                    holder.switchIcon.setImageResource(R.drawable.navi_ic_switch_on);
                } else {
                    holder.switchIcon.setImageResource(R.drawable.navi_ic_switch_off);
                }
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                // For example, a non-switch row with isLocation true shows the region block, while
                // one with isLocation false hides it and keeps any stale region text out of sight.
                if(profile.isLocation()){
                    // The region is read again on each bind, so rebinding the list shows any
                    // change of region in the session.
                    String region=UserSession.getInstance().getRegion();
                    holder.region.setText(RegionHelper.getRegion(region));
                    holder.locationLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.locationLayout.setVisibility(View.GONE);
                }
                // Switch and detail are set to GONE, not INVISIBLE, so plain rows give up their
                // space.
                holder.switchIcon.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
            }
        }

        return converView;
    }

    private static class UserProfileHolder {
        public TextView name;
        public ImageView icon;
        public TextView desc;
        public ImageView switchIcon;
        public TextView detail;
        public LinearLayout locationLayout;
        public TextView region;
    }
}
