/*
 * Lets the user request a password reset by email: a tap on the confirm button sends the typed
 * address through SflyApi.findPasswordByEmail with requestListener, which is built around this
 * activity. Replies arrive in onSuccess or onFail, and these only post a message to handler, so
 * every toast, dialog and finish happens inside handleMessage. The confirm button is disabled
 * while a request is pending and re-enabled by both handler branches. This keeps a second tap from
 * sending a duplicate request before a reply comes back.
 */
package com.talsafen.sfly.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

public class FindPasswdEmailActivity extends BaseActivity implements View.OnClickListener, ResultCallback<JSONObject> {

    private EditText emailEdit;
    private Button confirmButton;

    /**
     * Created as a field, so it is bound to the thread that constructs the activity. Message what
     * 0 means the reset mail was sent; what 1 means the request failed or returned no body.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Success branch: tells the user the mail was sent, then closes the screen.
                case 0:{
                    Toast.makeText(FindPasswdEmailActivity.this,getResources().getString(R.string.login_send_pwd_by_email),
                            Toast.LENGTH_LONG).show();
                    FindPasswdEmailActivity.this.finish();
                    confirmButton.setEnabled(true);
                    break;
                }
                // Failure branch: the button becomes usable again, and a dialog offers a choice.
                // Confirm opens AboutActivity and closes this screen; cancel stays here so the
                // user can try again.
                case 1:{
                    String errMsg = (String)msg.obj;
                    confirmButton.setEnabled(true);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FindPasswdEmailActivity.this);
                    final Dialog mDialog = builder.create();
                    builder.setTitle(getResources().getString(R.string.login_find_pwd_dialog_title));
                    builder.setMessage(FindPasswdEmailActivity.this.getResources().getString(R.string.login_find_pwd_faild));
                    builder.setPositiveButton(FindPasswdEmailActivity.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                            Intent i = new Intent(FindPasswdEmailActivity.this,AboutActivity.class);
                            startActivity(i);
                            FindPasswdEmailActivity.this.finish();
                        }
                    });
                    builder.setNegativeButton(FindPasswdEmailActivity.this.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                }
            }
        }
    };

    JsonResultListener requestListener = new JsonResultListener(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_passwd_email;
    }

    @Override
    protected void initViews() {
        emailEdit = findViewById(R.id.find_passwd_email);
        confirmButton = findViewById(R.id.find_passwd_confirm_btn);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void loadArguments(Bundle args) {

    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.find_password_by_mail);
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
        switch (v.getId()){
            case R.id.find_passwd_confirm_btn:{
                String email = emailEdit.getText().toString();
                // An empty field only shows a toast, so no request is sent and the button stays
                // enabled.
                if(TextUtils.isEmpty(email)){
                    Toast.makeText(FindPasswdEmailActivity.this,R.string.notEmptyEmail,Toast.LENGTH_SHORT).show();
                }else{
                    SflyApi.findPasswordByEmail(email,requestListener);
                    // Stays disabled until handler reports the outcome, so repeated taps don't
                    // start further requests.
                    confirmButton.setEnabled(false);
                }
                break;
            }
        }
    }

    @Override
    public void onSuccess(JSONObject result, int statusCode) {
        Log.d(activityName,"onSuccess , result = "+result+", code = "+statusCode);
        // A null body counts as a failure even though the request itself succeeded. In that case
        // msg.obj is left null.
        if(result == null){
            handler.sendEmptyMessage(1);
        }else{
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onFail(VolleyError error, String errMsg, int statusCode) {
        Log.d(activityName,"onSuccess , onFail = "+error+", code = "+statusCode+" , ret = "+errMsg);
        // obtainMessage takes a pooled Message, and the error text is carried in obj to the
        // failure branch.
        Message msg = handler.obtainMessage(1);
        msg.obj = errMsg;
        handler.sendMessage(msg);
    }
}
