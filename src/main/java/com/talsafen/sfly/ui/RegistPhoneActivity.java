/*
 * A phone registration form that reads the username, password and SMS code fields on every click.
 * The register button sends them to ServerApi.registPhone along with the UUID from UserSession,
 * and the result goes to registerCallback. The code button asks ServerApi for an SMS code, and the
 * remaining button closes this screen and opens RegistActivity. registerCallback saves the
 * returned token in ServerApi.token and closes the screen, or shows an error toast.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 包含注册
 */
public class RegistPhoneActivity extends BaseActivity implements View.OnClickListener{
    private Button phoneRegisterButton; // 手机注册按钮
	private Button emailRegisterButton; // 邮箱注册按钮
	private Button getCodeButton; // 获取验证码

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regist_phone;
    }
    
    @Override
    protected void initViews() {
    	// The title lives in an included title layout, so it is looked up inside that view.
    	View titleLayout = findViewById(R.id.regist_title_layout);
    	TextView mainTitle = titleLayout.findViewById(R.id.activity_title_text);
    	mainTitle.setText(R.string.regist);
    	
    	phoneRegisterButton = findViewById(R.id.regist_btn_regist_phone_activity);
    	phoneRegisterButton.setOnClickListener(this);
    	
    	emailRegisterButton = findViewById(R.id.regist_email_btn_regist_phone_activity);
    	emailRegisterButton.setOnClickListener(this);
    	
    	getCodeButton = findViewById(R.id.getcode_btn_regist_phone_activity);
    	getCodeButton.setOnClickListener(this);
    }

    @Override
    protected void loadArguments(Bundle args) {
    }

	@Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }

    
	@Override
	public void onClick(View v) {

		// All three fields are read before the switch, even when the tap only changes screens.
		String username = ((EditText)findViewById(R.id.username_edit_regist_phone_activity)).getText().toString();
		String password = ((EditText)findViewById(R.id.password_edit_regist_phone_activity)).getText().toString();
		String smscode = ((EditText)findViewById(R.id.code_edit_regist_phone_activity)).getText().toString();

		switch (v.getId()) {
		case R.id.regist_btn_regist_phone_activity:
			ServerApi.registPhone(username,"",smscode, password, UserSession.getInstance().getUUID(), registerCallback);
			break;
		case R.id.regist_email_btn_regist_phone_activity:
			finish();
			// Finishes first, so this screen does not stay under RegistActivity.
			Intent regEmailIntent = new Intent(this, RegistActivity.class);
			RegistPhoneActivity.this.startActivity(regEmailIntent);
			break;
		case R.id.getcode_btn_regist_phone_activity:
			ServerApi.getSimCode(username,"",null);
			break;
		}
	}

	/**
	 * Status 200 stores "token" in ServerApi.token and closes the screen. Other statuses show the
	 * text mapped from "ret". A body that is not JSON, or has no "token" or "ret" field, throws
	 * JSONException and shows the format error toast.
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
