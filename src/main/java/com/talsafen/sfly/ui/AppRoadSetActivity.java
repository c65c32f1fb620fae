/*
 * Shows a list of network lines parsed from the stored server config, with a separate automatic
 * option above it, and returns the user's choice to the caller. BaseActivity calls getLayoutId,
 * then initViews, then loadArguments, so the app name is read first, then the rows and click
 * handling are built, and the caller's item index is read last. Either kind of choice stores a
 * road name and a line id in AppPreferences, sets RESULT_OK with the name and the unchanged item
 * index, and finishes.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.data.adapter.AppRoadAdapter;
import com.talsafen.sfly.data.config.DnsConfigParser;
import com.talsafen.sfly.data.bean.AppRoadBean;
import com.talsafen.sfly.data.bean.DnsConfigBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.utils.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分路设置
 */
public class AppRoadSetActivity extends BaseActivity implements View.OnClickListener {

    private ListView roadListView;
    private AppRoadAdapter roadAdapter;
    private RelativeLayout autoRoadLayout;
    private ImageView selectIcon; 
    /**
     * Backs the adapter. onItemClick indexes straight into it by position, so its contents have to
     * match what the adapter shows.
     */
    private List<AppRoadBean> roads = new ArrayList<AppRoadBean>();
    private String appName = "";
    private static String[] lineNames;
    private int itemIndex = 0;
    /**
     * Row picked during this visit. A value of -1 means none yet, and the bounds check in
     * onItemClick then skips clearing an old mark.
     */
    private int selectedIndex = -1;
    private TextView autoRoadText;
    
    @Override
    protected int getLayoutId() {
       appName = getIntent().getStringExtra("key_app_name");
        return R.layout.activity_app_road_set;
    }
    
    @Override
    public String showTitleName() {
        return getResources().getString(R.string.check_line_net);
    }

    @Override
    protected void initViews() {
        roadListView = findViewById(R.id.app_road_list);
        selectIcon = findViewById(R.id.app_auto_road_select);
        autoRoadLayout = findViewById(R.id.app_auto_road_layout);
        autoRoadLayout.setOnClickListener(this);
        autoRoadText = findViewById(R.id.app_anto_road_tx);
        lineNames = ConfigManager.getInstance().roadNames;
        // The caller's current road name. It is compared with the automatic label and with each
        // parsed line name to decide which check mark starts out visible.
        String road =  getIntent().getStringExtra("key_app_road");
        DnsConfigParser parser = new DnsConfigParser(AppPreferences.getInstance().getServerConfig());
        parser.parse();
        HashMap<String, DnsConfigBean> configMap = parser.getDnsConfigMap();
        String setRoadName = getString(R.string.netroad_set_road);
        autoRoadText.setText(setRoadName);
        // Example: if the caller passes the same text as the netroad_set_road string, the
        // automatic option shows its mark, and no row is marked unless a parsed line has that same
        // name.
        if(road.equals(setRoadName)){
            selectIcon.setVisibility(View.VISIBLE);
        }
        
        // Row order follows HashMap iteration, so it is not tied to any order in the server
        // config. An entry whose name is the literal text "null" gets no row.
        for(String configKey : configMap.keySet()){
            
            DnsConfigBean bean = configMap.get(configKey);
            String name = bean.getName();
            if(!name.equals("null")){
                AppRoadBean appRoad = new AppRoadBean();
                appRoad.roadName = name; 
                appRoad.roadId = configKey;
                if(road.equals(name)){
                    appRoad.selectIconVisible = true;
                }
                roads.add(appRoad);
            }
        }
        roadAdapter = new AppRoadAdapter(this, roads);
        roadListView.setAdapter(roadAdapter);

        roadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a row replaces the automatic choice, so its mark is hidden before the
                // row marks are updated.
                selectIcon.setVisibility(View.INVISIBLE);
                if(selectedIndex >= 0 && selectedIndex < roads.size()) {
                    roads.get(selectedIndex).selectIconVisible = false;
                }
                roads.get(position).selectIconVisible = true;
                selectedIndex = position;
                roadAdapter.notifyDataSetChanged();
                
                // Results go both to the caller, as road name plus the index it passed in, and to
                // AppPreferences, which stores name and id.
                Intent intent = new Intent();
                intent.putExtra("key_app_road", roads.get(position).roadName);
                intent.putExtra("key_item_index", itemIndex);
                // The name goes to setRoadSet and the config map key goes to
                // setSelectedLineCountry, so the stored id is the DnsConfigParser key for that
                // line.
                AppPreferences.getInstance().setRoadSet(roads.get(position).roadName);
                AppPreferences.getInstance().setSelectedLineCountry(roads.get(position).roadId);
                FileLogger.logD("++++++++++++++++++++++++++++++++++ position = "+ position + 
                                        "getPrivateDnsConf() id = "+roads.get(position).roadId + " name  = "+ roads.get(position).roadName);
                // itemIndex was set in loadArguments, after this listener was built. It is read
                // only at click time, so it already holds the caller's value here.
                AppRoadSetActivity.this.setResult(RESULT_OK, intent);
                AppRoadSetActivity.this.finish();
            }
        });
    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void loadArguments(Bundle savedInstanceState) {
        itemIndex = getIntent().getIntExtra("key_item_index", 0);
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
        
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.app_auto_road_layout:
            selectIcon.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            intent.putExtra("key_app_road", getString(R.string.netroad_set_road));
            intent.putExtra("key_item_index", itemIndex);
            AppPreferences.getInstance().setRoadSet(getString(R.string.netroad_set_road));
            // Choosing automatic clears the stored line id rather than keeping the last picked
            // one, while the road set becomes the automatic label.
            AppPreferences.getInstance().setSelectedLineCountry("");
            AppRoadSetActivity.this.setResult(RESULT_OK, intent);
            AppRoadSetActivity.this.finish();
            break;
        }
    }

}
