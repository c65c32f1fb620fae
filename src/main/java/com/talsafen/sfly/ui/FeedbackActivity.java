/*
 * Collects a feedback text and a contact, then sends both with the app version through SflyApi
 * when the title bar's right action is tapped, choosing the endpoint by login state. Results reach
 * this activity's onSuccess and onFail through CodeJsonListener. Each of them dismisses the
 * progress dialog, and a non-null success posts message 0 so the handler shows a toast and closes
 * the screen.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.callback.CodeJsonListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.ServerApi;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈建议
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener,ResultCallback<JSONObject> {

	private EditText feedbackInput;
	private EditText contactInput;

	/**
	 * Message 0 is the only code handled; any other value is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),R.string.FeedbackSuccess, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	private HttpRequestTask.HttpCallback feedbackCallback = new HttpRequestTask.HttpCallback() {
		@Override
		public void callBack(int statusCode, String resultjson) {
			try {
				JSONObject obj = new JSONObject(resultjson);
				if (statusCode == HttpURLConnection.HTTP_OK) {
					Toast.makeText(getApplicationContext(), R.string.FeedbackSuccess, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), ServerApi.getErrorMsg(obj.getInt("ret")), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), "data format error, is not json", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public String showTitleName() {

		return getResources().getString(R.string.user_feedback);
	}

	@Override
	public String showRightTitleName() {
		return getResources().getString(R.string.user_feedback_send);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected boolean needsReceiver() { return false; }

	@Override
	protected void configureReceiverFilter(IntentFilter filter) { }

	@Override
	protected void initViews() {
		feedbackInput = findViewById(R.id.user_feedback_info);
		contactInput = findViewById(R.id.user_feedback_contact);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
	}

	@Override
	public void OnRightTitleClick() {
		// Checks in order: empty feedback warns first, then an empty contact; only when both are
		// filled is the dialog shown and a request sent.
		String contact = contactInput.getText().toString();

		if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
			Toast.makeText(this, R.string.InputAdvice, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(contact)) {
			Toast.makeText(this, R.string.inputContact, Toast.LENGTH_SHORT).show();
		} else {
			// The feedback text is wrapped in square brackets after a version label and the app
			// version.
			String info = "版本号：" + SFlyApplication.getInstance().getAppVersion() + "[" + feedbackInput.getText().toString() + "]";
			DialogManager.getInstance().showDialog(this);

			// Both endpoints receive the session UUID; the login status only decides which
			// endpoint is called.
			if(UserSession.getInstance().isLoginStatus()){
				SflyApi.feedBackUser(contact,info, UserSession.getInstance().getUUID(), feedbackApi);
			}else{
				SflyApi.feedBackUUID(contact,info, UserSession.getInstance().getUUID(), feedbackApi);
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Routes the request results to this activity's onSuccess and onFail below.
	 */
	CodeJsonListener feedbackApi = new CodeJsonListener(this);
	@Override
	public void onSuccess(JSONObject retData, int tag) {
		// The progress dialog is dismissed here on a non-null success and in onFail on a failure.
		if(retData!= null){
			DialogManager.getInstance().dismissDialog();
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onFail(VolleyError error, String message, int tag) {
		DialogManager.getInstance().dismissDialog();
		Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.api_err_network) : message, Toast.LENGTH_SHORT).show();
	}
}
