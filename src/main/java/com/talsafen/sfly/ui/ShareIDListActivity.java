/*
 * Lists the reward log entries for the user's share code. loadArguments first stores the passed
 * bean's count as the seen share size, which ShareIDActivity compares against for its red dot, and
 * then requests the list. The success callback parses the "logs" array into ShareBean objects and
 * posts them to messageHandler. The handler refills the adapter's list and switches between the
 * RecyclerView and an empty-state text.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.adapter.ShareListAdapter;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.data.bean.ShareBean;
import com.talsafen.sfly.data.bean.ShareIdBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareIDListActivity extends BaseActivity implements View.OnClickListener, ResultCallback<LoginBean> {

    private TextView emptyText;
    private ShareIdBean shareBean;

    /**
     * The handler clears and refills this one instance instead of replacing it, then notifies the
     * adapter that was given this instance in initViews.
     */
    private List<ShareBean> shareList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ShareListAdapter shareAdapter;

    @Override
    public String showTitleName() {
        return getString(R.string.reward_received);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_list;
    }

    @Override
    protected void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        FileLogger.logI("recyclerView = " + recyclerView);
        shareAdapter = new ShareListAdapter(this);
        shareAdapter.putData(shareList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,32,R.color.color_f6f6f6));
        recyclerView.setAdapter(shareAdapter);
        emptyText = findViewById(R.id.not_have_data);
    }

    @Override
    protected void loadArguments(Bundle bundle) {
        shareBean = (ShareIdBean) getIntent().getSerializableExtra("SHAREBEAN");
        if (shareBean != null) {
            // Without a bean, the stored share size keeps its previous value.
            AppPreferences.getInstance().setShareSize(shareBean.count);
        }
        // The request is sent on every creation, whether or not a bean was passed.
        SflyApi.getShareIdList(shareIdListRequest);
    }

    @Override
    public void onClick(View view) {
    }

    public JsonResultListener shareIdListRequest = new JsonResultListener(new ResultCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data, int flag) {
            List<ShareBean> list = new ArrayList<>();
            try {
                // getJSONArray throws when "logs" is missing or is not an array; the catch then
                // lets whatever entries were parsed so far be posted, possibly none.
                JSONArray logsArray = data.getJSONArray("logs");
                for (int i= 0; i < logsArray.length(); i ++){
                    JSONObject jsonObject = logsArray.getJSONObject(i);
                    ShareBean shareBean = new ShareBean();
                    // Missing fields in an entry default to 0.
                    shareBean.setType(jsonObject.optInt("type", 0));
                    shareBean.setCreate_time(jsonObject.optLong("create_time", 0L));
                    shareBean.setVip_end(jsonObject.optLong("vip_end", 0L));
                    shareBean.setVip_begin(jsonObject.optLong("vip_begin", 0L));
                    list.add(shareBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message msg = messageHandler.obtainMessage();
            msg.obj = list;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onFail(VolleyError error, String errorMessage, int code) {

        }
    });

    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is not checked, so every message is taken to carry a List of ShareBean.
            List<ShareBean> list = (List<ShareBean>) msg.obj;
            shareList.clear();
            shareList.addAll(list);
            // An empty result, including one left by a failed parse, hides the list and shows
            // emptyText; until the first response arrives, both keep their layout visibility.
            if (shareList.size() == 0){
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            shareAdapter.notifyDataSetChanged();

        }
    };

    @Override
    public void onSuccess(LoginBean data, int flag) {

    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int code) {

    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }
}
