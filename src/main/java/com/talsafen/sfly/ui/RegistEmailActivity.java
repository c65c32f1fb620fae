/*
 * Registers an account by email and password. onClick checks the inputs, shows the progress dialog
 * and calls SflyApi.registEmail with registerListener, which reports back through onSuccess and
 * onFail on this activity. Those two callbacks only post messages to resultHandler, which closes
 * the dialog and then either opens RegistSuccessActivity or shows the error. The email typed at
 * submit time is kept in emailAddress so the handler can pass it on to the success screen. A text
 * watcher shows the clear button only while the email field has text.
 */
package com.talsafen.sfly.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.ServerApi;
import com.talsafen.sfly.widget.MyImageButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱注册界面
 */
@SuppressLint("HandlerLeak")
public class RegistEmailActivity extends BaseActivity implements View.OnClickListener, ResultCallback<JSONObject> {
	private boolean passwordVisible = false; // 切换密码显示

    /**
     * Shown only while the email field has text; tapping it empties the field.
     */
    private ImageButton clearEmailButton;
	private MyImageButton passwordToggleButton;
	private Button registerButton;
	private TextView phoneLoginLink;
	private EditText emailInput;
	private EditText passwordInput;

	@Override
    protected int getLayoutId() {
        return R.layout.activity_regist_email;
    }
	
	@Override
	public String showTitleName() {
		return getResources().getString(R.string.register_email);
	}
	
	@Override
	protected void initViews() {
		clearEmailButton = findViewById(R.id.register_email_delete);
		clearEmailButton.setOnClickListener(this);
		
		passwordToggleButton = findViewById(R.id.user_register_email_pwd_show);
		passwordToggleButton.setOnClickListener(this);
		
		emailInput = findViewById(R.id.user_register_email);
		emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Reads the field itself instead of s, so null and empty text both hide the
                // button.
                if (emailInput.getText() == null || "".equals(emailInput.getText().toString())) {
                    clearEmailButton.setVisibility(View.GONE);
                } else {
                    // Checks visibility first so setVisibility is not called again while the
                    // button is already shown.
                    if (clearEmailButton.getVisibility() == View.GONE) {
                        clearEmailButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		passwordInput = findViewById(R.id.user_register_email_pwd);
		
		registerButton = findViewById(R.id.register_btn_email);
		registerButton.setOnClickListener(this);
		
		phoneLoginLink = findViewById(R.id.txt_register_by_phone);
		phoneLoginLink.setOnClickListener(this);
	}
	
	/**
     * 读取传入的邮箱，初始数据
     */
	@Override
	protected void loadArguments(Bundle args) {
		// An "email" extra, when present and non-empty, fills in the email field; otherwise the
		// field is left as the layout defines it.
		String userName = getIntent().getStringExtra("email"); 
		if(userName != null && !"".equals(userName)){
			emailInput.setText(userName);
		}
	}
	
	@Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }

	/**
	 * Created during activity construction, so it takes that thread's looper, and the UI work in
	 * handleMessage runs there. What 0 means: go to the success screen. What 1 means: show msg.obj
	 * as an error.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so every result closes the dialog that onClick opened.
			DialogManager.getInstance().dismissDialog();
			switch (msg.what) {
			case 0:
				Intent registSuccessIntent = new Intent(RegistEmailActivity.this, RegistSuccessActivity.class);
				// Passes the email under key_regist_email, the key RegistSuccessActivity reads to
				// build its message.
				registSuccessIntent.putExtra("key_regist_email", emailAddress);
				startActivity(registSuccessIntent);
				Toast.makeText(RegistEmailActivity.this, R.string.registerSuccess, Toast.LENGTH_LONG).show();
				// Finishing removes this form from the back stack, so Back from the success screen
				// does not return to it.
				finish();
				break;
			case 1:
				String errorMsg = (String)msg.obj;
				Toast.makeText(RegistEmailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				break;
			}
		}	
	};
	/**
	 * Set when register is tapped and read later by resultHandler, so the success screen gets the
	 * address as it was at submit time.
	 */
	private String emailAddress;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_email_delete:
			emailInput.setText("");
			clearEmailButton.setVisibility(View.GONE);
			break;
		case R.id.user_register_email_pwd_show:
			passwordVisible = !passwordVisible;
			passwordToggleButton.setState(passwordVisible, passwordInput);
			break;
		case R.id.register_btn_email:
		    // Checks run in order: email empty, then email format through AppUtils.checkEmail,
		    // then password empty. Only the first failure is shown, and no request is sent.
		    emailAddress = emailInput.getText().toString();
		    String password = passwordInput.getText().toString();
		    if(TextUtils.isEmpty(emailAddress)){
		        Toast.makeText(RegistEmailActivity.this, R.string.notEmptyEmail, Toast.LENGTH_LONG).show();
		    }else if(!AppUtils.checkEmail(emailAddress)){
		        Toast.makeText(RegistEmailActivity.this, R.string.notCorrectEmail, Toast.LENGTH_LONG).show();
		    }else if(TextUtils.isEmpty(password)){
		        Toast.makeText(RegistEmailActivity.this, R.string.notEmptyPassword, Toast.LENGTH_LONG).show();
		    }else{
		    	String uuid = UserSession.getInstance().getUUID();
		    	// The dialog stays up until resultHandler handles the response.
		    	DialogManager.getInstance().showDialog(this);
		        SflyApi.registEmail(emailAddress, password, uuid, registerListener);
		    }
			break;
		case R.id.txt_register_by_phone:
			// Closes this screen before opening the phone registration screen, so the two do not
			// pile up on the back stack.
			finish();
			Intent regPhoneIntent = new Intent(this, RegistActivity.class);
			startActivity(regPhoneIntent);
			break;
		}
	}

    /**
     * Wraps this activity, so server results arrive at onSuccess and onFail below.
     */
    JsonResultListener registerListener = new JsonResultListener(this);

	@Override
    public void onSuccess(JSONObject result, int position) {
        // A null result goes down the error path, as message 1 with no obj.
        if (result != null) {
            resultHandler.sendEmptyMessage(0);
        } else {
            resultHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onFail(VolleyError error, String message, int position) {
        // Sends the listener's message text in obj for the handler to show.
        Message msg = resultHandler.obtainMessage(1);
		msg.obj = message;
		resultHandler.sendMessage(msg);
		
    }

    /**
     * On status 200 it stores the "token" field in ServerApi.token and closes the screen. On any
     * other status it shows the text ServerApi gives for the "ret" code. If the body is not JSON,
     * it shows a format error instead.
     */
    private HttpRequestTask.HttpCallback registerCallback = new HttpRequestTask.HttpCallback() {
        @Override
        public void callBack(final int respdCode, final String respData) {
            try {
                JSONObject json = new JSONObject(respData);
                if (respdCode == 200) {
                    ServerApi.token = json.getString("token");
                    Toast.makeText(getApplicationContext(), "ok, login.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), ServerApi.getErrorMsg(json.getInt("ret")), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "data format error, is not json", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
