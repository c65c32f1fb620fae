/*
 * Shows the user's VIP status (avatar, nickname, VIP text and an international-unlock entry), read
 * from the shared UserSession when the views are built. Clicks open the detail, unlock, login,
 * profile and purchase screens, and the unlock entry is gated on login, VIP and unlocked state.
 * After a successful login, onActivityResult asks SflyApi for the personal info; onSuccess copies
 * it into UserSession and posts message 0 to handler, which reloads the avatar. When the profile
 * screen returns OK, the header is reset to its logged-out look.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.UserInfo;
import com.talsafen.sfly.net.RequestManager;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.viewsupport.CustomNetworkImageView;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.vpn.LocalVpnService;

import org.json.JSONObject;

/**
 * 
 * 会员地位页面
 * 
 */
public class VipPriorityActivity extends BaseActivity implements View.OnClickListener, ResultCallback<JSONObject> {

	private Activity activity;
	private RelativeLayout userLayout;
	private Button buyVipButton;
	private CustomNetworkImageView avatarView;
	private TextView nameText, descText, unlockText,detailText;
	private View unlockLayout;
	/**
	 * Only message 0x00 is handled, posted by onSuccess once the profile fields are in
	 * UserSession. An empty icon URL leaves the avatar as it is.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0x00:
				if (!TextUtils.isEmpty(UserSession.getInstance().getUserIcon())) {
					avatarView.setImageUrl(UserSession.getInstance().getUserIcon(),
							RequestManager.getInstance().getImageLoader());
				}
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected int getLayoutId() {
		return R.layout.activity_vip_priority;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.vip_priority);
	}

	@Override
	protected void initViews() {
		// Kept so the click handlers and onActivityResult can pass this activity to toasts,
		// dialogs and LocalVpnService.
		activity = this;
		unlockLayout = findViewById(R.id.vip_layout_05);
		// The unlock row is shown only when AppUtils.isNeedUnlock() returns true.
		if (!AppUtils.isNeedUnlock()) {
			unlockLayout.setVisibility(View.GONE);
		}
		userLayout = findViewById(R.id.vip_priority_user_layout);
		userLayout.setOnClickListener(this);
		avatarView = findViewById(R.id.vip_priority_user_head);
		avatarView.setDefaultImageResId(R.drawable.navi_ic_head_normal);
		if (!TextUtils.isEmpty(UserSession.getInstance().getUserIcon())) {
			// With an icon URL, the avatar load waits 2000 ms. It both binds the URL to the view
			// and requests the same image directly, so the view may be set twice.
			avatarView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ImageLoader imageLoader = RequestManager.getInstance()
							.getImageLoader();
					Log.d(activityName, "imageloader = " + imageLoader);
					Log.d(activityName,
							"UserInfo.icon_url = " + UserInfo.icon_url);
					avatarView.setImageUrl(UserSession.getInstance()
							.getUserIcon(), imageLoader);
					imageLoader.get(UserSession.getInstance().getUserIcon(),
							new ImageLoader.ImageListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									// A failed fetch restores the default head image.
									avatarView.setDefaultImageResId(R.drawable.navi_ic_head_normal);

								}

								@Override
								public void onResponse(ImageLoader.ImageContainer response,
										boolean isImmediate) {
									avatarView.setLocalImageBitmap(response
											.getBitmap(), true);
								}
							});
				}
			}, 2000);
		} else {
			// Without an icon, the default image depends on state: the VIP head, the logged-in
			// head, or the normal head set above when logged out.
			if (UserSession.getInstance().isLoginStatus()) {
				if (UserSession.getInstance().isVip()) {
					avatarView.setDefaultImageResId(R.drawable.navi_ic_head_vip);
				} else {
					avatarView.setDefaultImageResId(R.drawable.navi_ic_head_loggedin);
				}
			}
		}
		buyVipButton = findViewById(R.id.vip_priority_buyvip_btn);
		buyVipButton.setOnClickListener(this);
		nameText = findViewById(R.id.vip_priority_user_name);
		descText = findViewById(R.id.vip_priority_user_desc);
		// When logged out, the name and description keep their layout text; the button changes to
		// the renew text only for a VIP.
		if (UserSession.getInstance().isLoginStatus()) {
			nameText.setText(UserSession.getInstance().getNickName());
			if (UserSession.getInstance().isVip()) {
				descText.setText(R.string.VIPOpened);
				buyVipButton.setText(R.string.vip_priority_buy_continue);

			}
		}
		unlockText = findViewById(R.id.vip_priority_fun_05_unlock);
		unlockText.setOnClickListener(this);
		// Only the label changes here; the click handler repeats the isUnlocked check.
		if(UserSession.getInstance().isUnlocked()){
			unlockText.setText(R.string.unlock_already);
		}
		detailText = findViewById(R.id.vip_priority_fun_03_detail);
		detailText.setOnClickListener(this);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {

	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.vip_priority_fun_03_detail:
			startActivity(new Intent(this,BarActivity.class));
			break;
		case R.id.vip_priority_fun_05_unlock:
			// Checks run in the order login, VIP, already unlocked. Each failure shows a toast or
			// the buy dialog and returns before the unlock screen opens.
			if (!UserSession.getInstance().isLoginStatus()) {
				Toast.makeText(activity, R.string.LoginFirst, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!UserSession.getInstance().isVip()) {
				DialogManager.showBuyVipDialog(activity, R.string.diy_road_desc_5);
				return;
			}
			if(UserSession.getInstance().isUnlocked()){
				Toast.makeText(activity, R.string.you_are_unlocked, Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(new Intent(this,UnlockInternationlActivity.class));
			break;
		case R.id.vip_priority_user_layout:
			if (UserSession.getInstance().isLoginStatus()) {
				// Request codes 104 (profile) and 105 (login) are matched in onActivityResult.
				startActivityForResult(new Intent(this,PersonInfoActivity.class), 104);
			}else{
				startActivityForResult(new Intent(this, LoginActivity.class), 105);
			}
			break;
		case R.id.vip_priority_buyvip_btn:
			startActivity(new Intent(this,BuyVipActivity.class));
			// This screen closes, so leaving the purchase screen does not come back here.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (105 == requestCode) {
			// Only a RESULT_OK login refreshes the header. For a non-VIP the name is updated, but
			// the description and button stay unchanged.
			if (Activity.RESULT_OK == resultCode) {
				nameText.setText(UserSession.getInstance().getNickName());
				if (UserSession.getInstance().isVip()) {
					descText.setText(R.string.VIPmOpened);
					buyVipButton.setText(R.string.vip_priority_buy_continue);
					// The profile reply arrives in onSuccess through userInfoCallback.
					SflyApi.getPersonalInfo(userInfoCallback);
					if (UserSession.getInstance().isUnlocked()) {
						LocalVpnService.restartVpn(activity);
					}
				}
			}
		}else if(104 == requestCode){
			// A RESULT_OK from the profile screen resets the header to the logged-out look,
			// clearing the avatar URL before the default image is set.
			if (Activity.RESULT_OK == resultCode) {
				nameText.setText(R.string.login_title);
				descText.setText(R.string.VIPmNotOpened);
				avatarView.setImageUrl(null, null);
				avatarView.setDefaultImageResId(R.drawable.navi_ic_head_normal);
				buyVipButton.setText(R.string.vip_priority_buy_vip);
			}
		}
	}

	/**
	 * Passes this activity as the callback, so the personal-info reply reaches onSuccess and
	 * onFail below.
	 */
	JsonResultListener userInfoCallback = new JsonResultListener(this);
	@Override
	public void onSuccess(JSONObject json, int responseCode) {
		// A null body changes nothing. optString returns "" for a missing key, so absent fields
		// overwrite the session values with empty strings, and an empty headimgurl makes message
		// 0x00 leave the avatar alone.
		if (json != null) {
			String temp = json.optString("id");
			UserSession.getInstance().setUserID(temp);

			temp = json.optString("headimgurl");
			UserSession.getInstance().setUserIcon(temp);

			temp = json.optString("nickname");
			UserSession.getInstance().setNickName(temp);

			temp = json.optString("sex");
			UserSession.getInstance().setUserGender(temp);

			handler.sendEmptyMessage(0x00);
		}
	}
	/**
	 * Failures are ignored; the session and the header keep their current values.
	 */
	@Override
	public void onFail(VolleyError error, String errorMessage, int responseCode) {
	}
}
