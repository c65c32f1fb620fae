/*
 * Fills a RecyclerView with share records; each row shows a message built from the share's type,
 * its VIP span and its end date, plus the creation date. Dates use one of two formats, depending
 * on whether the device locale's country is CN. putData replaces the whole list reference, and
 * onBindViewHolder reads from whichever list is current.
 */
package com.talsafen.sfly.data.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.bean.ShareBean;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter {

    /**
     * Starts as an empty list, so getItemCount returns 0 before putData is called.
     */
    private List<ShareBean> shares = new ArrayList<>();

    private Activity activity;

    public ShareListAdapter(Activity context) {
        activity = context;
    }

    /**
     * Only swaps the reference: the RecyclerView shows the new rows once it is told the data
     * changed, and a null argument would make getItemCount fail.
     */
    public void putData(List<ShareBean> shares) {
        this.shares = shares;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View view = LayoutInflater.from(activity).inflate(R.layout.activity_share_list_item, parent, false);
        return new ShareHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ShareHolder) holder).bind(shares.get(position));
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }


    public class ShareHolder extends RecyclerView.ViewHolder {

        private TextView info;

        private TextView time;

        public ShareHolder(View itemView) {
            super(itemView);

            info = itemView.findViewById(R.id.share_info);
            time = itemView.findViewById(R.id.share_time);
        }


        public void bind(ShareBean share) {
            String date;
            String createDate;
            // Only the country is checked, so zh-TW gives TW and takes the second format, while
            // en-CN takes the first.
            boolean isZh = activity.getResources().getConfiguration().locale.getCountry()
                    .equals("CN");
            if(isZh){
                date = AppUtils.getDateBySeconds3(share.getVip_end());
                createDate = AppUtils.getDateBySeconds3(share.getCreate_time());
            }else{
                date = AppUtils.getDateBySeconds4(share.getVip_end());
                createDate = AppUtils.getDateBySeconds4(share.getCreate_time());
            }
            String msg ;
            // Type 0 uses the share_friends text and logs the raw times, while any other type uses
            // share_me.
            if (share.getType() == 0) {
                FileLogger.logI("bean.getCreate_time() " + share.getCreate_time() + "bean.getVip_end()" +
                        share.getVip_end() + "AppUtils.getDateBySeconds3(bean.getVip_end())" + AppUtils.getDateBySeconds3(share
                        .getVip_end()));
                // The span passed to getDayMountByMills is vip_end minus vip_begin; for example, a
                // begin of 100 and an end of 400 pass 300.
                msg = String.format(activity.getString(R.string.share_friends), AppUtils.getDayMountByMills(share.getVip_end()
                        - share.getVip_begin(), activity)
                        , date);
            } else {
                msg = String.format(activity.getString(R.string.share_me), AppUtils.getDayMountByMills(share.getVip_end() -
                        share.getVip_begin(), activity), date);
            }

            info.setText(msg);
            time.setText(createDate);
        }
    }
}
