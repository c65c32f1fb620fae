/*
 * Runs a four-stage connection diagnostic and shows each stage's outcome with a status label and a
 * spinning icon. A Start click fades out the start panel, then asks for the user's location. That
 * response starts a config download, whose result ends stage one; checkConfig then requests check
 * settings that parseCheckConfig turns into DNS and route targets. DNS probes, the SS5 check and
 * TCP probes run on worker threads in that order, and each posts a Boolean verdict to
 * messageHandler so the next stage method runs on the main thread. The stages share dnsList,
 * routeDns, routeResults, the location flags, allPassed and lastError, and checkNET or the report
 * button serialises them into a JSON report for upload.
 */
package com.talsafen.sfly.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipboardManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.analysys.ReportUploader;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.dnsconfig.DnsCheckUtils;
import com.talsafen.sfly.dnsconfig.ErrorInfo;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.data.bean.CheckDNSBean;
import com.talsafen.sfly.data.bean.CheckDNSrouteBean;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ResultCallback<LoginBean> methods at the end are empty; every result this activity acts on
 * arrives through the listener fields below.
 */
public class CheckVPNActivity extends BaseActivity implements View.OnClickListener,ResultCallback<LoginBean> {

	public String deviceId;
	public TextView statusText1, statusText2, statusText3, statusText4;
	public TextView idLabel, idValue;
	public CardView vpnButton;
	private View copyButton;
	public LinearLayout panelStart, panelProgress, panelResult;
	public ImageView statusIcon1, statusIcon2, statusIcon3, statusIcon4;
	public CardView reportButton;
	private EditText userMailInput;
	private TextView resultText;
	/**
	 * Filled by parseCheckConfig with one bean per server key in check.dns; the DNS worker stores
	 * each bean's check result, and the whole list goes into the report.
	 */
	private List<CheckDNSBean> dnsList = new ArrayList<CheckDNSBean>();
	// 得到的SS5的返回信息
	private CheckDNSBean routeDns = new CheckDNSBean();
	private List<CheckDNSrouteBean> routeList = new ArrayList<CheckDNSrouteBean>();
	/**
	 * One TCP probe result per distinct route IP, rebuilt by checkNet on a worker thread and read
	 * when the report JSON is built.
	 */
	private List<CheckDNSrouteBean> routeResults = new ArrayList<>();
	/**
	 * Location facts sent with the report: locationReady turns true once a location body arrives,
	 * and locationChanged with its millisecond timestamp is set when the derived CN/NCN value
	 * differs from the stored one; each Start click resets all three.
	 */
	private boolean locationReady = false;
	private boolean locationChanged = false;
	private long locationChangedTime = 0;

	/**
	 * One endlessly spinning animator per status icon, built in setupAnimators; each stage method
	 * starts the next spinner and cancels the previous one.
	 */
	private ObjectAnimator rotateAnimVpn;
	private ObjectAnimator rotateAnimConfig;
	private ObjectAnimator rotateAnimDns;
	private ObjectAnimator rotateAnimNet;
	@Override
	public String showTitleName() {
		return getResources().getString(R.string.check_vpn_line);
	}

	@Override
	protected boolean needsReceiver() { return false; }

	@Override
	protected void configureReceiverFilter(IntentFilter filter) { }

	@Override
	protected int getLayoutId() {
		return R.layout.activity_check_vpn;
	}

	/**
	 * Starts true and is set false by any stage that reports failure.
	 */
	private boolean allPassed = true;
	/**
	 * Latest failure text from the location request or the config download, sent with the report;
	 * it stays empty when neither failed.
	 */
	private String lastError = "";
	@Override
	protected void initViews() {
		// deviceId is read here, before loadArguments displays it in both id views.
		deviceId = AppUtils.getId();
		vpnButton = findViewById(R.id.check_vpn_button);
		panelStart = findViewById(R.id.check_vpn_lin_1);
		panelProgress = findViewById(R.id.check_vpn_lin_2);
		panelResult = findViewById(R.id.check_vpn_lin_3);
		idLabel = findViewById(R.id.checkout_id);
		statusText1 = findViewById(R.id.check_text1);
		statusIcon1 = findViewById(R.id.check_image1);
		statusText2 = findViewById(R.id.check_text2);
		statusIcon2 = findViewById(R.id.check_image2);
		statusText3 = findViewById(R.id.check_text3);
		statusIcon3 = findViewById(R.id.check_image3);
		statusText4 = findViewById(R.id.check_text4);
		statusIcon4 = findViewById(R.id.check_image4);
		idValue = findViewById(R.id.check_id1);
		reportButton = findViewById(R.id.check_vpn_button_4);
		reportButton.setOnClickListener(this);
		vpnButton.setOnClickListener(this);
		getResources().getColor(R.color.animation_bg);
		userMailInput = findViewById(R.id.user_mail);
		resultText = findViewById(R.id.check_vpn_result);
		copyButton = findViewById(R.id.copy_button);
		copyButton.setOnClickListener(this);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
		idLabel.setText(getString(R.string.check_vpn_line5, deviceId));
		idValue.setText(""+deviceId);

		// The animators target the status icons found in initViews, so they can only be built
		// after it.
		setupAnimators();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_vpn_button://Start test
			// 判断是否开启VPN
			rotateAnimVpn.start();
			// A connected VPN tunnel is stopped, so the checks that follow run with the tunnel
			// down.
			if (AppUtils.isVpnRealConnected()) {
				LocalVpnService.sendVpnStopIntent(this);
			}
			//1) VPN Configuration verification
			fadeOutStartPanel();
			// The fade above is asynchronous, and the location request it triggers starts only
			// when the fade ends, so these resets always happen before a new response can set the
			// flags.
			locationReady = false;
			locationChanged = false;
			locationChangedTime = 0;
			break;
		case R.id.check_vpn_button_4:
			// Uploads a report of the current diagnostic state on a worker thread; both callbacks
			// post MSG_TOAST so that the toast is shown on the main thread.
			new Thread() {
				@Override
				public void run() {
					super.run();
					String json = DnsCheckUtils.getCheckDnsJsion(routeDns, dnsList, deviceId, userMailInput.getText().toString(),
							locationReady, locationChanged, locationChangedTime + "", routeResults, lastError);
					new ReportUploader().report("https://stat.vpncheck.example/analysis/api/v1.0/public/gkey/check/", json,
							new ReportUploader.ReportCallback() {
						@Override
						public void onSuccess() {
							Message message = messageHandler.obtainMessage();
							message.what = MSG_TOAST;
							message.obj = getResources().getString(R.string.FeedbackSuccess);
							messageHandler.sendMessage(message);
							FileLogger.logD("updateconfig send json success");
						}

						@Override
						public void onFail() {
							Message message = messageHandler.obtainMessage();
							message.what = MSG_TOAST;
							message.obj = getString(R.string.fail_connect_net);
							messageHandler.sendMessage(message);
							FileLogger.logD("updateconfig send json error");
							FileLogger.logD("tester  report=====onFail======");
						}
					});
				}
			}.start();
			break;
			case R.id.copy_button:
			// Copies the device id as plain text and confirms it with a short toast.
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clip.setText(""+deviceId);
			Toast.makeText(this, R.string.check_vpn_line16, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Handles the CHECK_CONFIG verdict: stage one shows either a complete label or a
	 * warning-coloured error label, and the VPN check info is requested either way, so
	 * vpnInfoCallback drives the DNS stage.
	 */
	public void checkConfig(boolean ret) {
		statusText1.setVisibility(View.VISIBLE);
		rotateAnimConfig.start();
		statusIcon1.setVisibility(View.GONE);
		if (ret) {
			statusText1.setText(getString(R.string.complish));
			statusText1.setTextColor(getResources().getColor(R.color.white));
		} else {
			statusText1.setText(getString(R.string.dialog_error_title));
			statusText1.setTextColor(getResources().getColor(R.color.color_fffc00));
			allPassed = false;
		}
		// Icon two appears and spins while the check info request and the DNS probes run.
		statusIcon2.setVisibility(View.VISIBLE);
		// Get Vpn Info
		SflyApi.getCheckVpnInfo(vpnInfoCallback);
		rotateAnimVpn.cancel();
	}

	/**
	 * Stage two shows the complete text even when ret is false; the failure is recorded only in
	 * allPassed. The SS5 check does network I/O, so it runs on its own thread and answers with
	 * CHECK_SS5.
	 */
	public void checkDNS(boolean ret) {
		statusText2.setVisibility(View.VISIBLE);
		rotateAnimDns.start();
		statusText2.setText(getString(R.string.complish));
		statusIcon2.setVisibility(View.GONE);
		if (!ret) {
			allPassed = false;
		}
		statusIcon3.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				super.run();
				runSs5Check();
			}
		}.start();
		rotateAnimConfig.cancel();
	}
	/**
	 * Stage three ends the same way, then calls checkNet directly on the main thread; checkNet
	 * moves the probing onto a worker.
	 */
	public void checkSS5(boolean ret) {
		statusText3.setVisibility(View.VISIBLE);
		rotateAnimNet.start();
		statusText3.setText(getString(R.string.complish));
		statusIcon3.setVisibility(View.GONE);
		if (!ret) {
			allPassed = false;
		}
		statusIcon4.setVisibility(View.VISIBLE);
		checkNet();
		rotateAnimDns.cancel();
	}
	public void checkNet() {
		  // Cleared first, so the report holds only this run's probes. When routeDns is null the
		  // stage fails at once without probing.
		  routeResults.clear();
		if (routeDns == null) {
			checkNET(false);
		} else {
			new Thread() {
				@Override
				public void run() {
					super.run();
					// 对测试出来的TCP进行去重
					Map<String, String> map = new HashMap<>();
					// Every IP of every route domain becomes a map key, so an address listed under
					// two domains is probed only once.
					for (Map.Entry<String, CheckDNSrouteBean> entry : routeDns.getDomains().entrySet()) {
						CheckDNSrouteBean checkDNSrouteBean = routeDns.getDomains().get(entry.getKey());
						for (int i = 0; i < checkDNSrouteBean.getIp().size(); i++) {
							map.put(checkDNSrouteBean.getIp().get(i), "");
						}
					}
					boolean netOk = true;// TCP连接测试通过
					for (Map.Entry<String, String> entry : map.entrySet()) {
						FileLogger.logI("updateconfig TCP = " + entry.getKey());
						// Each distinct IP gets one TCP probe; a single failed connection fails
						// the stage, but the loop still probes and records every remaining IP.
						CheckDNSrouteBean tcpresult = AppUtils.TCP(entry.getKey(), 3);
						routeResults.add(tcpresult);
						if (!tcpresult.isConnect()) {
							netOk= false;
						}
					}
					// The verdict goes through the handler, so checkNET updates views on the main
					// thread.
					if (netOk) {
						// 成功
						Message message = messageHandler.obtainMessage();
						message.what = CHECK_NET;
						message.obj = true;
						messageHandler.sendMessage(message);
					} else {
						// 失败
						Message message = messageHandler.obtainMessage();
						message.what = CHECK_NET;
						message.obj = false;
						messageHandler.sendMessage(message);
					}
				}
			}.start();
		}
	}

	/**
	 * Final stage: marks stage four complete, uploads the full report in the background with no
	 * visible outcome, and fades to the result panel. The upload and the fade run independently of
	 * each other.
	 */
	public void checkNET(boolean ret) {
		statusText4.setVisibility(View.VISIBLE);
		statusText4.setText(getString(R.string.complish));
		statusIcon4.setVisibility(View.GONE);
		if (!ret) {
			allPassed = false;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				String json = DnsCheckUtils.getCheckDnsJsion(routeDns, dnsList, deviceId, userMailInput.getText().toString(),
						locationReady, locationChanged, locationChangedTime + "", routeResults, lastError);
				new ReportUploader().report("https://stat.vpncheck.example/analysis/api/v1.0/public/gkey/check/", json,
						new ReportUploader.ReportCallback() {
					@Override
					public void onSuccess() {
						FileLogger.logD("updateconfig send json success");
					}

					@Override
					public void onFail() {
						FileLogger.logD("updateconfig send json error");
						FileLogger.logD("tester  report=====onFail======");
					}
				});
			}
		}.start();
		fadeOutProgressPanel();
		rotateAnimNet.cancel();
	}

	/**
	 * Message codes for messageHandler: each CHECK_ code carries a Boolean verdict in obj, and
	 * MSG_TOAST carries the text to show.
	 */
	private static final int MSG_TOAST = 5;
	private static final int CHECK_SS5 = 2; // 验证SS5
	private static final int CHECK_DNS = 1;// 验证DNS
	private static final int CHECK_NET = 3;// 验证网络
	private static final int CHECK_CONFIG = 4;// 验证配置文件
	/**
	 * Created on the main thread with that thread's looper, so every stage method it dispatches
	 * runs on the UI thread, whichever worker or callback posted the message.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECK_CONFIG:
				checkConfig((Boolean) msg.obj);
				break;
			case CHECK_DNS:
				checkDNS((Boolean) msg.obj);
				break;
			case CHECK_SS5:
				checkSS5((Boolean) msg.obj);
				break;
			case CHECK_NET:
				checkNET((Boolean) msg.obj);
				break;
			case MSG_TOAST:
				Toast.makeText(CheckVPNActivity.this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	//  country and its region names
	String[] regionNames = { "中国","香港", "台湾", "澳门" };
	/**
	 * Defaults to CN and keeps its previous value when the response has no location text.
	 */
	private String userLocation = "CN";
	// 2. 获取用户请求位置信息
	JsonResultListener locationCallback = new JsonResultListener(new ResultCallback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject retData, int tag) {
			if (retData != null) {
				FileLogger.logI("Location get:" + retData.toString());
				String retLocation = retData.optString("location");

				if (!TextUtils.isEmpty(retLocation)) {
					// NCN when the text lacks the first region name or contains any of the other
					// three; for example, text holding only the first name gives CN, while text
					// holding the first and second names gives NCN.
					if(!retLocation.contains(regionNames[0])||retLocation.contains(regionNames[1])||
							retLocation.contains(regionNames[2])||retLocation.contains(regionNames[3])){
						userLocation = "NCN";
					}else{
						userLocation = "CN";
					}
				}

				locationReady = true;
				// This comparison must come before setUserLocation below, which overwrites the
				// stored value it reads.
				if (!userLocation.equals(AppPreferences.getInstance().getUserLocation())) {
					locationChanged = true;
					locationChangedTime = System.currentTimeMillis();
				}

				AppPreferences.getInstance().setUserLocation(userLocation);
				RemoteVpnSettings.setLocation(retLocation);
				RemoteVpnSettings.setSavedUserLocation(userLocation);
				AppPreferences.getInstance().setSavedUserLocation(userLocation);
				AppPreferences.getInstance().setServerConfig(retData.toString());

				// set route domain
				String routDomain = retData.optString("route_domain");
				AppPreferences.getInstance().setRoutDomain(routDomain);
				// start download config
				JSONObject updateStatus = retData.optJSONObject("pdnsd");
				int version = updateStatus.optInt("version");
				String configUrl = updateStatus.optString("url");
				String md5 = updateStatus.optString("md5");
				// The version, URL and md5 from the pdnsd object are handed to ConfigUpdater, and
				// configDownloadCallback then posts CHECK_CONFIG.
				AppConfigBean appConfigBean = new AppConfigBean();
				appConfigBean.setUrl(configUrl);
				appConfigBean.setVersion(version);
				appConfigBean.setMd5(md5);
				new ConfigUpdater(configDownloadCallback).startDownLoadConfig(appConfigBean);

			} else {
				// A null body fails stage one straight away and skips the download.
				FileLogger.logI("===========error");
				Message msg = messageHandler.obtainMessage();
				msg.what = CHECK_CONFIG;
				msg.obj = false;
				messageHandler.sendMessage(msg);
			}
		}

		@Override
		public void onFail(VolleyError error, String message, int tag) {
			Message msg = messageHandler.obtainMessage();
			msg.what = CHECK_CONFIG;
			msg.obj = false;
			messageHandler.sendMessage(msg);
			// Uses the Volley error's localized message when there is an error object, otherwise
			// the listener's message text.
			lastError = error != null ? error.getLocalizedMessage() : message;
		}
	});

	/**
	 * Receives the check settings that checkConfig requested. A body goes to parseCheckConfig,
	 * which starts the DNS probes; a null body or a failure fails the DNS stage at once.
	 */
	JsonResultListener vpnInfoCallback = new JsonResultListener(new ResultCallback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject retData, int tag) {
			if (retData != null) {
				parseCheckConfig(retData);
			} else {
				Message message = messageHandler.obtainMessage();
				message.what = CHECK_DNS;// 验证DNS是否成功
				message.obj = false;
				messageHandler.sendMessage(message);
			}
		}

		@Override
		public void onFail(VolleyError error, String message, int tag) {
			FileLogger.logI("ERROR" + error+"=========" +message);
			Message msg = messageHandler.obtainMessage();
			msg.what = CHECK_DNS;
			msg.obj = false;
			messageHandler.sendMessage(msg);
		}
	});

	// 3. 下载配置文件
	ErrorInfo.UpConfigCallback<ErrorInfo> configDownloadCallback = new ErrorInfo.UpConfigCallback<ErrorInfo>() {

		@Override
		public void onSuccess() {
			// Success and failure both end stage one through CHECK_CONFIG; a failure also keeps
			// its message for the report.
			Message msg = messageHandler.obtainMessage();
			msg.what = CHECK_CONFIG;
			msg.obj = true;
			messageHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(ErrorInfo error) {
			Message msg = messageHandler.obtainMessage();
			msg.what = CHECK_CONFIG;
			msg.obj = false;
			messageHandler.sendMessage(msg);
			FileLogger.logI(error.getErrormsg());
			lastError = error.getErrormsg();
		}
	};

	/**
	 * 验证SS5是否成功
	 */
	private void runSs5Check() {
		// Runs on the worker started by checkDNS. The bean returned by checkSS5 replaces routeDns,
		// so checkNet later probes the IPs it holds. Posts false at the first domain that did not
		// connect, and true otherwise, including when there are no domains.
		if (routeDns != null) {
			CheckDNSBean checkDNSBean = DnsCheckUtils.checkSS5(routeDns);
			routeDns = checkDNSBean;
			for (Map.Entry<String, CheckDNSrouteBean> entry : routeDns.getDomains().entrySet()) {
				CheckDNSrouteBean checkDNSrouteBean = routeDns.getDomains().get(entry.getKey());
				if (!checkDNSrouteBean.isConnect()) {// SS5 修改状态
					Message message = messageHandler.obtainMessage();
					message.what = CHECK_SS5;// 验证SS5是否成功
					message.obj = false;
					messageHandler.sendMessage(message);
					return;
				}
			}
			Message message = messageHandler.obtainMessage();
			message.what = CHECK_SS5;// 验证SS5是否成功
			message.obj = true;
			messageHandler.sendMessage(message);

		} else {
			Message message = messageHandler.obtainMessage();
			message.what = CHECK_SS5;// 验证SS5是否成功
			message.obj = false;
			messageHandler.sendMessage(message);

		}
	}

	/**
	 * 解析JSON
	 * @param retData
	 */
	private void parseCheckConfig(JSONObject retData) {
		// Clears the previous data so that a new response replaces it. Expects check.dns to hold
		// server objects keyed by id, each with ip, port, domain, checkport53 and checktcp, and
		// check.route to hold a dns object (ip, port) and a domains array.
		routeDns = null;
		dnsList.clear();
		JSONObject checkConfig = retData.optJSONObject("check");
		JSONObject dnsConfig = checkConfig.optJSONObject("dns");
		Iterator<String> dnsIterator = dnsConfig.keys();
		while (dnsIterator.hasNext()) {
			// dns检测
			String serverKey = dnsIterator.next();
			JSONObject server = dnsConfig.optJSONObject(serverKey);
			CheckDNSBean dnsBean = new CheckDNSBean();
			// The JSON ip array is copied element by element into a String array of the same
			// length.
			String[] ip = new String[server.optJSONArray("ip").length()];
			for (int i = 0; i < server.optJSONArray("ip").length(); i++) {
				try {
					ip[i] = (String) server.optJSONArray("ip").get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dnsBean.setIp(ip);
			dnsBean.setId(serverKey);
			dnsBean.setPort(server.optString("port"));
			dnsBean.setDomain(server.optString("domain"));
			dnsBean.setCheck53(server.optBoolean("checkport53"));
			dnsBean.setCheckTcp(server.optBoolean("checktcp"));
			dnsList.add(dnsBean);
		}
		// ss5路由检测
		JSONObject routeDomain = checkConfig.optJSONObject("route").optJSONObject("dns");
		// A new routeDns is built from route.dns, and each name in route.domains is added through
		// addDomainsKEY; later stages read these back through getDomains.
		routeDns = new CheckDNSBean();
		String[] ips = new String[routeDomain.optJSONArray("ip").length()];
		for (int i = 0; i < routeDomain.optJSONArray("ip").length(); i++) {
			try {
				ips[i] = (String) routeDomain.optJSONArray("ip").get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		routeDns.setIp(ips);
		routeDns.setPort(routeDomain.optString("port"));
		JSONArray domainArray = retData.optJSONObject("check").optJSONObject("route").optJSONArray("domains");
		for (int i = 0; i < domainArray.length(); i++) {
			try {
				routeDns.addDomainsKEY(domainArray.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Each DNS server is checked in turn on a worker and its result is stored on its bean for
		// the report; one failure makes the posted verdict false, and an empty dns section posts
		// true.
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean isDnsOk = true;
				for (int i = 0; i < dnsList.size(); i++) {
					CheckDNSBean checkDNSBean = dnsList.get(i);
					checkDNSBean.setCheck(DnsCheckUtils.checkDns(checkDNSBean));
					if(!checkDNSBean.isCheck()){
						isDnsOk = false;
					}
				}
				Message message = messageHandler.obtainMessage();
				message.what = CHECK_DNS;// 验证DNS是否成功
				message.obj = isDnsOk;
				messageHandler.sendMessage(message);
			}
		}.start();
	}

	

	/**
	 * Each animator turns one status icon from 0 to 359 degrees and back to 0 over 2000 ms,
	 * repeating until cancelled.
	 */
	private void setupAnimators() {
		rotateAnimVpn = ObjectAnimator.ofFloat(statusIcon1, "rotation", 0f, 359f, 0f);
		rotateAnimVpn.setDuration(2000);
		rotateAnimVpn.setRepeatCount(ObjectAnimator.INFINITE);
		rotateAnimConfig = ObjectAnimator.ofFloat(statusIcon2, "rotation", 0f, 359f, 0f);
		rotateAnimConfig.setDuration(2000);
		rotateAnimConfig.setRepeatCount(ObjectAnimator.INFINITE);
		rotateAnimDns = ObjectAnimator.ofFloat(statusIcon3, "rotation", 0f, 359f, 0f);
		rotateAnimDns.setDuration(2000);
		rotateAnimDns.setRepeatCount(ObjectAnimator.INFINITE);
		rotateAnimNet = ObjectAnimator.ofFloat(statusIcon4, "rotation", 0f, 359f, 0f);
		rotateAnimNet.setDuration(2000);
		rotateAnimNet.setRepeatCount(ObjectAnimator.INFINITE);
	}

	/**
	 * Fades the start panel out over 1500 ms. Only when the fade ends is it replaced by the
	 * progress panel and the location request sent, which begins the chain of stages.
	 */
	private void fadeOutStartPanel() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(panelStart, "alpha", 1f, 0f);
		anim.setDuration(1500);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				panelStart.setVisibility(View.GONE);
				panelProgress.setVisibility(View.VISIBLE);
				/**
				 * 获取用户请求位置信息;
				 */
				SflyApi.getLocation(locationCallback);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		anim.start();
	}

	/**
	 * Fades the progress panel out over 1000 ms, then shows the result panel in its place.
	 */
	private void fadeOutProgressPanel() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(panelProgress, "alpha", 1f, 0f);
		anim.setDuration(1000);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				panelProgress.setVisibility(View.GONE);
				panelResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		anim.start();
	}


	/**
	 * No request in this class passes this activity as its callback, so these two methods are
	 * never the path results take here.
	 */
	@Override
	public void onSuccess(LoginBean retData, int tag) {

	}

	@Override
	public void onFail(VolleyError error, String message, int tag) {

	}
}
