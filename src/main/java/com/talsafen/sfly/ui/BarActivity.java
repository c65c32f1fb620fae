/*
 * Polls the speed status service every five minutes while the screen is visible, and shows the
 * result as rounded text values and a grouped bar chart for five regions. SflyApi.getSpeedStatus
 * reports through the SpeedCallback subclass, whose onSuccess passes the bean to messageHandler as
 * message 1. handleMessage rounds each speed, fills the text views and three parallel arrays, then
 * builds and styles the chart. initViews has to run before loadArguments starts polling, because
 * the handler writes to the views that initViews looks up.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.NetSpeedListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.NetSpeedBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.FileLogger;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

public class BarActivity extends BaseActivity {

    
	private BarChart chart;
	private BarData barData;
	private TextView orgSpeedText;
	private TextView preSpeedText;
	private TextView vipSpeedText;
	private TextView orgRatioText;
	private TextView vipRatioText;
	private String noVipSpeed;
	/**
	 * Parallel arrays indexed 0 to 4 in the order Japan, US, Europe, Australia, Brazil. That order
	 * matches the x labels added in buildChartData, so changing one order without the other puts
	 * bars under the wrong labels.
	 */
	private String[] domesticSpeeds;
	private String[] vipSpeeds;
	private String[] orgSpeeds;
	/**
	 * Rounded no-VIP speeds per region, kept as fields and then gathered into domesticSpeeds.
	 */
	private String jpSpeed;
	private String auSpeed;
	private String usSpeed;
	private String euSpeed;
	private String brSpeed;
	/**
	 * Runs the polling runnable. It is separate from messageHandler, which only carries network
	 * results.
	 */
	Handler handler;
	private Runnable speedRunnable;
	/**
	 * Overrides the empty SpeedCallback so results reach the views only through messageHandler. A
	 * null bean is dropped and sends no message.
	 */
	SpeedCallback callback = new SpeedCallback() {

		@Override
		public void onSuccess(NetSpeedBean bean, int resultCode) {
			if (null != bean) {
				Message msg = messageHandler.obtainMessage(1);
				msg.obj = bean;
				messageHandler.sendMessage(msg);
			}
		}

		@Override
		public void onFail(VolleyError error, String msg, int errorCode) {
			super.onFail(error, msg, errorCode);
			// Sends message 2 on failure. handleMessage acts only on message 1, so the views keep
			// their previous values.
			messageHandler.sendEmptyMessage(2);
			FileLogger.logV("fail");
		}
	};
	/**
	 * Built once around callback and reused for every poll.
	 */
	NetSpeedListener request = new NetSpeedListener(callback);

	/**
	 * Empty base implementation of ResultCallback, so the callback field overrides only the
	 * methods it needs.
	 */
	class SpeedCallback implements ResultCallback<NetSpeedBean> {

		@Override
		public void onSuccess(NetSpeedBean bean, int resultCode) {
		}

		@Override
		public void onFail(VolleyError error, String msg, int errorCode) {
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so its messages are
	 * handled on that thread, where the views can be changed.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				NetSpeedBean bean = (NetSpeedBean) msg.obj;
				String vipPro = bean.total.ratio_vip;
				String noVipPro = bean.total.ratio_novip;
				// Each value is rounded to a whole number by adding 0.5 and truncating. For
				// example, "12.5" becomes 13.0 and then 13, and "12.4" becomes 12.9 and then 12.
				// Every bean field is a string, and Double.parseDouble throws if one is missing or
				// not numeric.
				String vipProText = Integer.toString(new Double(
						Double.parseDouble(vipPro) + 0.5).intValue());
				String noVipProText = Integer.toString(new Double(
						Double.parseDouble(noVipPro) + 0.5).intValue());

				String noVipSpeedRaw = bean.total.speed_novip;
				String orgSpeed = bean.total.speed_org;
				String vipSpeed = bean.total.speed_vip;
				noVipSpeed = Integer.toString(new Double(
						Double.parseDouble(noVipSpeedRaw) + 0.5).intValue());
				String orgSpeedValue = Integer.toString(new Double(
						Double.parseDouble(orgSpeed) + 0.5).intValue());
				String vipSpeedValue = Integer.toString(new Double(
						Double.parseDouble(vipSpeed) + 0.5).intValue());

				// Mapping of values to views: orgRatioText gets the no-VIP ratio, orgSpeedText the
				// no-VIP speed, preSpeedText the original speed, and the VIP views the VIP values.
				vipRatioText.setText(vipProText + "%");
				orgRatioText.setText(noVipProText + "%");
				orgSpeedText.setText(noVipSpeed + "k/s");
				preSpeedText.setText(orgSpeedValue + "k/s");
				vipSpeedText.setText(vipSpeedValue + "k/s");

				String euNoVip = bean.detail.eu.speed_novip;
				euSpeed = Integer.toString(new Double(Double
						.parseDouble(euNoVip) + 0.5).intValue());
				String euVip = bean.detail.eu.speed_vip;
				String euVipText = Integer.toString(new Double(Double
						.parseDouble(euVip) + 0.5).intValue());
				String euOrg = bean.detail.eu.speed_org;
				String euOrgText = Integer.toString(new Double(
						Double.parseDouble(euOrg) + 0.5).intValue());

				String auNoVip = bean.detail.au.speed_novip;
				auSpeed = Integer.toString(new Double(Double
						.parseDouble(auNoVip) + 0.5).intValue());
				String auVip = bean.detail.au.speed_vip;
				String auVipText = Integer.toString(new Double(Double
						.parseDouble(auVip) + 0.5).intValue());
				String auOrg = bean.detail.au.speed_org;
				String auOrgText = Integer.toString(new Double(
						Double.parseDouble(auOrg) + 0.5).intValue());

				String jpNoVip = bean.detail.jp.speed_novip;
				jpSpeed = Integer.toString(new Double(Double
						.parseDouble(jpNoVip) + 0.5).intValue());
				String jpVip = bean.detail.jp.speed_vip;
				String jpVipText = Integer.toString(new Double(Double
						.parseDouble(jpVip) + 0.5).intValue());
				String jpOrg = bean.detail.jp.speed_org;
				String jpOrgText = Integer.toString(new Double(
						Double.parseDouble(jpOrg) + 0.5).intValue());

				String brNoVip = bean.detail.br.speed_novip;
				brSpeed = Integer.toString(new Double(Double
						.parseDouble(brNoVip) + 0.5).intValue());
				String brVip = bean.detail.br.speed_vip;
				String brVipText = Integer.toString(new Double(Double
						.parseDouble(brVip) + 0.5).intValue());
				String brOrg = bean.detail.br.speed_org;
				String brOrgText = Integer.toString(new Double(
						Double.parseDouble(brOrg) + 0.5).intValue());

				String usNoVip = bean.detail.us.speed_novip;
				usSpeed = Integer.toString(new Double(Double
						.parseDouble(usNoVip) + 0.5).intValue());
				String usVip = bean.detail.us.speed_vip;
				String usVipText = Integer.toString(new Double(Double
						.parseDouble(usVip) + 0.5).intValue());
				String usOrg = bean.detail.us.speed_org;
				String usOrgText = Integer.toString(new Double(
						Double.parseDouble(usOrg) + 0.5).intValue());

				domesticSpeeds = new String[] { jpSpeed, usSpeed, euSpeed,
						auSpeed, brSpeed };
				vipSpeeds = new String[] { jpVipText, usVipText, euVipText,
						auVipText, brVipText };
				orgSpeeds = new String[] { jpOrgText, usOrgText, euOrgText,
						auOrgText, brOrgText };

				// A count of 5 covers exactly the five array slots. The chart is rebuilt and
				// restyled on every successful poll, which replaces the earlier data.
				barData = buildChartData(5, 10000);
				styleChart(chart, barData);
				break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_speed_show;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.speed_detail);
	}

	@Override
	protected void initViews() {
	    
	    	chart = findViewById(R.id.spread_bar_chart);
	    	preSpeedText = findViewById(R.id.tv_pre_speed);
	    	orgRatioText = findViewById(R.id.tv_aft_org_proporty);
		orgSpeedText = findViewById(R.id.tv_aft_org_speed);
		vipRatioText = findViewById(R.id.tv_aft_vip_proporty);
		vipSpeedText = findViewById(R.id.tv_aft_vip_speed);

	}
	
	@Override
	protected void loadArguments(Bundle savedInstanceState) {
	    	// The first run is posted with no delay. Because loadArguments runs after initViews,
	    	// the views already exist when the first result comes back.
	    	handler = new Handler();
		speedRunnable = new Runnable() {
		@Override
		public void run() {
			SflyApi.getSpeedStatus(request);
			// Reschedules itself every 300 seconds, which is five minutes. onStop removes it and
			// onRestart posts it again when the activity comes back.
			handler.postDelayed(this, 300 * 1000);
			// 5分钟
			}
		};
		// Removing before posting leaves only one pending copy of the runnable.
		handler.removeCallbacks(speedRunnable);
		handler.postDelayed(speedRunnable, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops polling while the screen is not visible. The next run is queued again only in
		// onRestart.
		handler.removeCallbacks(speedRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Posts at once, so returning to the screen refreshes right away and then continues the
		// five-minute cycle.
		handler.postDelayed(speedRunnable, 0);
	}
	
	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
		
	}

	/**
	 * Sets the display options, attaches barData, and animates along the x axis over 2500 ms each
	 * time it is called.
	 */
	private void styleChart(BarChart chart, BarData barData) {
		chart.setDrawBorders(false);
		chart.setDescription("");

		// scaling can now only be done on x- and y-axis separately
		chart.setPinchZoom(false);

		// draw shadows for each bar that show the maximum value
		chart.setDrawBarShadow(true);

		chart.setDrawGridBackground(false);
		chart.setGridBackgroundColor(0x70ffffff);
		chart.setNoDataTextDescription("You need to provide data for the chart.");
		
		// 是否可以拖拽
		chart.setDragEnabled(true);
		// 是否可以缩放
		chart.setScaleEnabled(true);
		
		chart.setTouchEnabled(false);
		
		XAxis xAxis = chart.getXAxis();
		xAxis.setTextSize(2f);
		chart.setData(barData);

		Legend legend = chart.getLegend();
		legend.setForm(Legend.LegendForm.CIRCLE);
		legend.setFormSize(6f);
		legend.setTextColor(Color.BLACK);

		
		XAxis xl = chart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);

		
		chart.animateX(2500);

	}

	/**
	 * Builds three bar sets over the five region labels: original speeds in set1, no-VIP speeds in
	 * set2 labelled as domestic consumers, and VIP speeds in set3. Each string is already a whole
	 * number from the rounding in handleMessage, so Integer.parseInt accepts it. Entry index i
	 * ties bar i to label i.
	 */
	private BarData buildChartData(int count, float range) {
		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add(getString(R.string.china_japan));
		xVals.add(getString(R.string.china_american));
		xVals.add(getString(R.string.china_europe));
		xVals.add(getString(R.string.china_australia));
		xVals.add(getString(R.string.china_brazil));

		ArrayList<BarEntry> domesticCount = new ArrayList<BarEntry>();
		ArrayList<BarEntry> vipCount = new ArrayList<BarEntry>();
		ArrayList<BarEntry> orgCount = new ArrayList<BarEntry>();

		for (int i = 0; i < count; i++) {
			float orgValue = Integer.parseInt(orgSpeeds[i]);
			orgCount.add(new BarEntry(orgValue, i));
			float domesticValue = Integer.parseInt(domesticSpeeds[i]);
			domesticCount.add(new BarEntry(domesticValue, i));
			float vipValue = Integer.parseInt(vipSpeeds[i]);
			vipCount.add(new BarEntry(vipValue, i));
		}

		BarDataSet set1 = new BarDataSet(orgCount, getString(R.string.speed_up_before));

		set1.setColor(Color.rgb(163, 163, 163));
		BarDataSet set2 = new BarDataSet(domesticCount, getString(R.string.domestic_consumer));

		set2.setColor(Color.rgb(233, 119, 71));
		BarDataSet set3 = new BarDataSet(vipCount, getString(R.string.vip_consumer));
		set3.setColor(Color.rgb(47, 223, 51));
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);
		dataSets.add(set2);
		dataSets.add(set3);
		return new BarData(xVals, dataSets);
	}

}
