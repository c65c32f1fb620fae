/*
 * Lets a VIP user unlock the international service by phone: the user picks a region in a spinner,
 * enters a phone number, requests a verification code, then submits the number and code. onClick
 * maps the spinner position to a dialling prefix from countryCodes and sends one of two SflyApi
 * requests while a loading dialog is shown. The code request reports back to this activity's
 * onSuccess/onFail, which only close the dialog. The unlock request reports through unlockListener
 * to verifyListener, which stores the result in UserSession and posts a message to handler, and
 * handler shows a toast and finishes the activity.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonDebugListener;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 国际版VIP解锁
 */
public class UnlockInternationlActivity extends BaseActivity
		implements View.OnClickListener, ResultCallback<JSONObject> {

	private Spinner regionSpinner;
	/**
	 * Prefixes looked up by spinner position in onClick. Values repeat ("+1" at 0 and 1, "+7"
	 * twice), so only the position tells entries apart, and a position outside the array falls
	 * back to index 0.
	 */
	private final static String countryCodes[] = { "+1", "+1",
			"+81", "+82", "+852", "+853", "+886", "+216", "+998", "+269", "+351",
			"+227", "+375", "+1809", "+56", "+1264", "+1345", "+502", "+55",
			"+258", "+597", "+223", "+967", "+27", "+62", "+63", "+973",
			"+1784", "+592", "+996", "+253", "+48", "+7", "+1649", "+1268",
			"+691", "+680", "+57", "+243", "+850", "+966", "+40", "+387",
			"+242", "+389", "+670", "+54", "+228", "+974", "+595", "+1671",
			"+244", "+599", "+84", "+98", "+374", "+590", "+965", "+506",
			"+676", "+94", "+963", "+376", "+41", "+1664", "+254", "+268",
			"+975", "+372", "+238", "+47", "+224", "+261", "+218", "+298",
			"+234", "+90", "+977", "+53", "+92", "+250", "+995", "+226",
			"+353", "+91", "+856", "+58", "+377", "+352", "+1876", "+357",
			"+213", "+93", "+964", "+992", "+1758", "+507", "+1284", "+423",
			"+232", "+32", "+970", "+44", "+504", "+266", "+221", "+687",
			"+222", "+251", "+855", "+971", "+245", "+382", "+960", "+231",
			"+220", "+34", "+508", "+60", "+66", "+240", "+689", "+1242",
			"+686", "+65", "+61", "+230", "+46", "+49", "+594", "+256",
			"+257", "+233", "+267", "+421", "+1340", "+30", "+679", "+972",
			"+596", "+598", "+373", "+236", "+229", "+359", "+20", "+994",
			"+1869", "+95", "+685", "+252", "+350", "+52", "+503", "+263",
			"+265", "+420", "+591", "+386", "+64", "+248", "+43", "+976",
			"+370", "+682", "+299", "+211", "+675", "+45", "+593", "+212",
			"+678", "+677", "+673", "+249", "+355", "+1246", "+239", "+358",
			"+1473", "+962", "+356", "+33", "+264", "+381", "+235", "+225",
			"+262", "+241", "+1767", "+1868", "+380", "+255", "+993", "+961",
			"+968", "+39", "+385", "+1787", "+509", "+260", "+51", "+36",
			"+354", "+237", "+7", "+505", "+31", "+880", "+501", "+1441",
			"+297", "+371", "+378" };
	
	/**
	 * Handler() with no Looper binds to the thread that constructs the activity, so the toast and
	 * finish run there. Messages 0 to 3 each show a toast and close the screen; other values are
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// 成功解锁
				Toast.makeText(UnlockInternationlActivity.this, R.string.your_unlocked, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				// 已经解锁
				Toast.makeText(UnlockInternationlActivity.this, R.string.you_are_unlocked, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Posted by verifyListener when the reply's "unlocked" is true.
			case 2:
				// 已经解锁
				Toast.makeText(UnlockInternationlActivity.this, R.string.your_unlocked, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Posted by verifyListener when "unlocked" is false, the body is null or the request
			// fails.
			case 3:
				// 未解锁
				Toast.makeText(UnlockInternationlActivity.this, R.string.you_are_unlocked_not, Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_unlock_international;
	}

	@Override
	protected void initViews() {
		regionSpinner = findViewById(R.id.unlock_user_region_spiner);
		confirmButton = findViewById(R.id.unlock_confirm_btn);
		confirmButton.setOnClickListener(this);
		verifyCodeButton = findViewById(R.id.unlock_get_verify_num);
		verifyCodeButton.setOnClickListener(this);
		phoneNumberInput = findViewById(R.id.unlock_input_phone_num);
		verifyCodeInput = findViewById(R.id.unlock_verify_code);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
		initRegionSpinner();
	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.unlock_international_title);
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	/**
	 * Fills the spinner with the region names AppUtils.addRegion adds and selects the first, so a
	 * fresh screen sends countryCodes[0] unless the user changes it.
	 */
	private void initRegionSpinner() {
		Resources res = getResources();
		ArrayList<String> countries = new ArrayList<String>();
		AppUtils.addRegion(countries, res);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.setAdapter(adapter);
		regionSpinner.setSelection(0);
	}

	@Override
	public void onClick(View view) {
		// Both inputs are read and trimmed before the switch, so a field holding only spaces
		// counts as empty in the checks below.
		String phoneNum = phoneNumberInput.getText().toString().trim();
		String verifyCode = verifyCodeInput.getText().toString().trim();
		int regionIndex = 0;
		String countryCode;
		switch (view.getId()) {
		case R.id.unlock_get_verify_num:
			// A non-VIP user gets the buy dialog, and the break leaves the switch, so no request
			// is sent.
			if (!UserSession.getInstance().isVip()) {
				DialogManager.showBuyVipDialog(this, R.string.buy);
				break;
			}
			// For example, position 2 gives "+81"; INVALID_POSITION (-1), when nothing is
			// selected, keeps countryCodes[0].
			regionIndex = regionSpinner.getSelectedItemPosition();
			countryCode = countryCodes[0];
			if (regionIndex >= 0 && regionIndex < countryCodes.length) {
				countryCode = countryCodes[regionIndex];
			}
			if (TextUtils.isEmpty(phoneNum)) {
				Toast.makeText(UnlockInternationlActivity.this,
						R.string.notNullPhoneNumber, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetworkUtils.isNetworkConnected()) {
				Toast.makeText(UnlockInternationlActivity.this,
						R.string.notNetwork, Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is shown only after every check passes, since the early returns above
			// have nothing to close it. This activity's onSuccess or onFail dismisses it when the
			// code request ends.
			DialogManager.getInstance().showDialog(UnlockInternationlActivity.this);
			SflyApi.getVerifyCode(phoneNum,countryCode,verifyRequester);
			break;
		// Same checks as the code request plus a non-empty verification code, run in the order
		// VIP, phone, code, network; the first that fails shows its message and stops.
		case R.id.unlock_confirm_btn:
			if (!UserSession.getInstance().isVip()) {
				DialogManager.showBuyVipDialog(this, R.string.buy);
				break;
			}
			regionIndex = regionSpinner.getSelectedItemPosition();
			countryCode = countryCodes[0];
			if (regionIndex >= 0 && regionIndex < countryCodes.length) {
				countryCode = countryCodes[regionIndex];
			}
			if (TextUtils.isEmpty(phoneNum)) {
				Toast.makeText(UnlockInternationlActivity.this,
						R.string.notNullPhoneNumber, Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(verifyCode)) {
				Toast.makeText(UnlockInternationlActivity.this,
						R.string.verify_code_null_tips, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetworkUtils.isNetworkConnected()) {
				Toast.makeText(UnlockInternationlActivity.this,
						R.string.notNetwork, Toast.LENGTH_SHORT).show();
				return;
			}
			DialogManager.getInstance().showDialog(UnlockInternationlActivity.this);
			// The reply goes through unlockListener to verifyListener, which closes the dialog and
			// decides the toast.
			SflyApi.vipUserUnlock(phoneNum,countryCode,verifyCode,unlockListener);
			break;
		}
	}

	Button verifyCodeButton;
	private EditText phoneNumberInput, verifyCodeInput;
	private Button confirmButton;

	@Override
	public void onSuccess(JSONObject json,int tag) {
		// The verify-code reply only closes the dialog; the unlock result comes to verifyListener.
		DialogManager.getInstance().dismissDialog();
	}

	/**
	 * A failed code request only closes the dialog; no message is shown to the user.
	 */
	@Override
	public void onFail(VolleyError error, String errorMessage, int tag) {
		DialogManager.getInstance().dismissDialog();
	}

	/**
	 * Callback whose methods do nothing, so verifyListener below overrides just what it needs and
	 * its super calls have no effect.
	 */
	class EmptyResponseListener implements ResultCallback<JSONObject> {

		@Override
		public void onSuccess(JSONObject json,int tag) {
		}

		@Override
		public void onFail(VolleyError error, String errorMessage, int tag) {
		}

	}

	/**
	 * Takes this activity as its callback for the verification-code request.
	 */
	JsonDebugListener verifyRequester = new JsonDebugListener(this);
	EmptyResponseListener verifyListener = new EmptyResponseListener(){
		@Override
		public void onSuccess(JSONObject json, int tag) {
			super.onSuccess(json, tag);
			DialogManager.getInstance().dismissDialog();
			// A null body, or a body whose "unlocked" is false, counts as not unlocked (message 3);
			// a null body leaves the session flag unchanged.
			if (json != null) {
				// The flag is stored before the message is posted, so later reads of
				// UserSession.isUnlocked see the new value.
				UserSession.getInstance().setUnlocked(json.optBoolean("unlocked"));
				handler.sendEmptyMessage(json.optBoolean("unlocked") ? 2 : 3);
			}else{
				handler.sendEmptyMessage(3);
			}
		}
		@Override
		public void onFail(VolleyError error, String errorMessage, int tag) {
			super.onFail(error, errorMessage, tag);
			DialogManager.getInstance().dismissDialog();
			// Any failure counts as not unlocked, and the session flag is left as it was.
			handler.sendEmptyMessage(3);
		}
	};
	/**
	 * Wraps verifyListener for the unlock request sent in onClick.
	 */
	JsonResultListener unlockListener =new JsonResultListener(verifyListener);
}
