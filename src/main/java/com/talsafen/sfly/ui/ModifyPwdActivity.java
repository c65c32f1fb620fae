/*
 * Lets the user change the account password. A tap on the save button checks the three inputs and
 * calls SflyApi.updatePassword with the trimmed old and new passwords, then disables the button.
 * The JsonResultListener built in the constructor reports back through onSuccess or onFail. These
 * post message 0 or 1 to the handler, which shows the toast, re-enables the button and, on
 * success, closes the screen.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.manager.SflyApi;

import org.json.JSONObject;

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener, ResultCallback<JSONObject> {

    private EditText oldPwdInput;

    private EditText newPwdInput;

    private EditText confirmPwdInput;

    private Button saveButton;

    /**
     * Message 0 means the change succeeded: it shows a toast, re-enables save and closes the
     * screen. Message 1 means failure: it shows a toast and re-enables save so the user can retry.
     * The reason that onFail puts in obj is not read here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(ModifyPwdActivity.this, R.string.successModify, Toast.LENGTH_SHORT).show();
                    saveButton.setEnabled(true);
                    finish();
                    break;
                case 1:
                    Toast.makeText(ModifyPwdActivity.this, R.string.failModify, Toast.LENGTH_SHORT).show();
                    saveButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    JsonResultListener requestHelper;

    /**
     * The listener is built with this activity as its callback, so it exists before any click can
     * start a request.
     */
    public ModifyPwdActivity() {
        super();
        this.requestHelper = new JsonResultListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_pwd;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.person_info_modify_pwd);
    }

    @Override
    protected void initViews() {
        oldPwdInput = findViewById(R.id.user_cur_pwd);
        newPwdInput = findViewById(R.id.user_new_pwd);
        confirmPwdInput = findViewById(R.id.user_comfirm_pwd);
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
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
        switch (v.getId()) {
            case R.id.btn_save:
                String oldPwd = oldPwdInput.getText().toString();
                String newPwd = newPwdInput.getText().toString();
                String confirmPwd = confirmPwdInput.getText().toString();
                // Emptiness is checked on the trimmed input, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(oldPwd.trim())) {
                    Toast.makeText(ModifyPwdActivity.this, R.string.notNullPassword, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both new fields are required, and a single toast covers either one being blank.
                if (TextUtils.isEmpty(newPwd.trim()) || TextUtils.isEmpty(confirmPwd.trim())) {
                    Toast.makeText(ModifyPwdActivity.this, R.string.notNullNewPassword, Toast.LENGTH_SHORT).show();
                    return;
                }

                // From here on all three values are trimmed, so the comparisons and the request
                // use the same text. For example, " abc" as new and "abc " as confirm both become
                // "abc" and match.
                oldPwd = oldPwd.trim();
                newPwd = newPwd.trim();
                confirmPwd = confirmPwd.trim();
                if (!newPwd.trim().equals(confirmPwd.trim())) {
                    Toast.makeText(ModifyPwdActivity.this, R.string.TwoPasswordInput, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A new password equal to the old one is refused locally, so no request is sent.
                if (newPwd.equals(oldPwd)) {
                    Toast.makeText(ModifyPwdActivity.this, R.string.newPasswordIsTheOld, Toast.LENGTH_SHORT).show();
                    return;
                }

                SflyApi.updatePassword(oldPwd, newPwd, requestHelper);
                // Save stays disabled until the handler handles message 0 or 1, so a second tap
                // cannot start another request while one is pending.
                saveButton.setEnabled(false);

            default:
                break;
        }
    }

    /**
     * A null response counts as failure (message 1). Any non-null response counts as success, with
     * no check of its content.
     */
    @Override
    public void onSuccess(JSONObject response, int requestId) {
        if (response != null) {
            handler.sendEmptyMessage(0);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onFail(VolleyError error, String reason, int requestId) {
        // The reason rides in msg.obj, but message 1 shows only the fixed failure string.
        Message msg = handler.obtainMessage(1);
        msg.obj = reason;
        handler.sendMessage(msg);
    }
}
