/*
 * Signs a user in by email or phone number and leads to password recovery. The login button
 * validates the fields, checks the network, stores the user name in AppPreferences, and starts
 * UserHandler.loginEmail or loginPhone with loginCallback, which is built around this activity.
 * onSuccess and onFail only post messages to handler, which dismisses the progress dialog,
 * re-enables the button and shows the result. When GuideActivity opens this screen with the guide
 * extra, it also sets up its own title bar and opens MainActivity after a successful login. The
 * find-password link opens a bottom dialog that offers phone or email recovery.
 */
package com.talsafen.sfly.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.LoginListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.callback.UserLoginListener;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.NetworkUtils;
import com.talsafen.sfly.widget.MyImageButton;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ResultCallback<LoginBean> {

    private ImageButton clearButton;
    private MyImageButton showPwdButton;

    private EditText userNameEdit, pwdEdit;
    private Button loginButton;
    private ImageButton qqButton, wxButton;
    private TextView findPwdText;

    private View titleLayout;
    private TextView titleText, rightTitleText;
    /**
     * True only when GuideActivity started this screen. It is read in onCreate and used by
     * setupTitleBar and by the success branch of handler.
     */
    private boolean fromGuide;

    LoginListener legacyCallback = new LoginListener(this);
    /**
     * Passed to UserHandler for both the email and the phone login, and built with this activity.
     */
    UserLoginListener loginCallback = new UserLoginListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate. Because setupTitleBar looks up views, the layout must already
        // be in place when super.onCreate returns.
        fromGuide = getIntent().getBooleanExtra("guide", false);
        if (fromGuide) {
            setupTitleBar();
        }
    }

    /**
     * When the title bar is shown, tapping the title opens MainActivity and closes login, while
     * the right text opens RegistActivity and keeps login on the stack. Otherwise the whole title
     * layout is hidden.
     */
    private void setupTitleBar() {
        titleLayout = findViewById(R.id.title_layout);
        if (isShowTitleView()) {
            titleText = findViewById(R.id.activity_title_text);
            rightTitleText = findViewById(R.id.title_right_text);
            if (showTitleName() != null) {
                titleText.setText(showTitleName());
                titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(LoginActivity.this,
                                MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            }

            if (showRightTitleName() != null) {
                rightTitleText.setText(showRightTitleName());
                rightTitleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getApplicationContext(),RegistActivity.class);
                        startActivity(i);
                    }
                });
            }
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.login_title);
    }

    @Override
    public String showRightTitleName() {
        return getResources().getString(R.string.regist);
    }

    @Override
    public void OnRightTitleClick() {
        Intent intent = new Intent(this, RegistActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initViews() {
        userNameEdit = this.findViewById(R.id.login_user_name);
        pwdEdit = this.findViewById(R.id.login_user_pwd);
        clearButton = findViewById(R.id.login_delete);
        clearButton.setOnClickListener(this);
        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Keeps the clear button visible only while the user name field has text.
                if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    if (clearButton.getVisibility() == View.GONE)
                        clearButton.setVisibility(View.VISIBLE);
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
        showPwdButton = findViewById(R.id.login_pwd_show);
        showPwdButton.setOnClickListener(this);

        findPwdText = findViewById(R.id.txt_find_pwd);
        findPwdText.setOnClickListener(this);

        loginButton = findViewById(R.id.login_btn_login_activity);
        loginButton.setOnClickListener(this);

        qqButton = findViewById(R.id.qq_btn_login_activity);
        qqButton.setOnClickListener(this);
        wxButton = findViewById(R.id.wx_btn_login_activity);
        wxButton.setOnClickListener(this);
    }

    @Override
    protected void loadArguments(Bundle args) {
    }

    /**
     * Flipped on every tap of the show-password button; it starts as false.
     */
    private boolean pwdVisible = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_delete: {
                userNameEdit.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            }
            case R.id.login_pwd_show: {
                pwdVisible = !pwdVisible;
                // Hands the new flag to the button together with the password field it acts on.
                showPwdButton.setState(pwdVisible, pwdEdit);
                break;
            }
            case R.id.login_btn_login_activity: {
                String userName = userNameEdit.getText().toString();
                String pwd = pwdEdit.getText().toString();
                String uuid = UserSession.getInstance().getUUID();
                if (validateInput(userName, pwd)) {
                    // With no network the attempt stops here with a toast. The button is not
                    // disabled, so the user can retry at once.
                    if (!NetworkUtils.isNetworkConnected()) {
                        Toast.makeText(this, R.string.notAvailableNetwork,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Saved before the request is sent, so the name is stored whether the login
                    // succeeds or fails.
                    AppPreferences.getInstance().setUserName(userName);
                    if (userName.contains("@")) {
                        DialogManager.getInstance().showDialog(this);
                        new UserHandler().loginEmail(userName, pwd, uuid, loginCallback);
                    } else {
                        // A '+' means a country code was typed. The attempt ends with a toast
                        // before any progress dialog or request starts.
                        if (userName.contains("+")) {
                            Toast.makeText(this, R.string.should_not_input_country_code, Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            DialogManager.getInstance().showDialog(this);
                            new UserHandler().loginPhone(userName, pwd, uuid, loginCallback);
                        }
                    }
                    // Reached only after a request has started, and handler turns the button back
                    // on for both outcomes.
                    loginButton.setEnabled(false);
                }
                break;
            }
            case R.id.txt_find_pwd: {
                // A new dialog is built on every tap of the link.
                final Dialog dialog = createDialog();
                dialog.show();
                break;
            }
        }
    }

    /**
     * Builds the recovery choice dialog. It is pinned to the bottom and as wide as the display.
     * Its phone, email and cancel options each dismiss it.
     */
    public Dialog createDialog() {
        final Dialog dialog = new Dialog(this,
                R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_find_pwd, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        // 设置window属性
        window.setGravity(Gravity.BOTTOM);
        // 获取屏幕尺寸,以便设置视图的宽度
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        params.width = display.getWidth(); // 宽度与屏幕同宽
        dialog.getWindow().setAttributes(params);

        // 对组件设置监听
        TextView byPhone_tv = view.findViewById(R.id.find_pwd_phone);
        byPhone_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this,RegistActivity.class);
                // Flags the registration screen for phone recovery. This path also finishes login,
                // while the email path below leaves login on the stack so Back returns to it.
                i.putExtra("key_find_password_by_phone", true);
                startActivity(i);
                finish();
                dialog.dismiss();
            }
        });

        TextView byEmail_tv = view.findViewById(R.id.find_pwd_email);
        byEmail_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this,FindPasswdEmailActivity.class);
                startActivity(i);
                dialog.dismiss();
            }
        });

        TextView cancel_tv = view.findViewById(R.id.find_cancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Checks the user name first, so at most one toast appears. It returns true only when both
     * fields are non-empty.
     */
    private boolean validateInput(String userName, String pwd) {
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.EnterUsername, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, R.string.EnterPassword, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }

    /**
     * Message what 0 is a successful login; what 1 is a failure that carries the error text in
     * obj. Both branches close the progress dialog shown before the request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    loginButton.setEnabled(true);
                    // RESULT_OK tells a caller that started this screen for a result that the
                    // login went through.
                    setResult(RESULT_OK);
                    DialogManager.getInstance().dismissDialog();
                    // GuideActivity has already finished itself on this path, so MainActivity is
                    // opened explicitly before login closes.
                    if (fromGuide) {
                        Intent i = new Intent(LoginActivity.this,
                                MainActivity.class);
                        startActivity(i);
                    }
                    LoginActivity.this.finish();
                    Toast.makeText(LoginActivity.this,
                            getResources().getString(R.string.login_ok),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1: {
                    String msgContent = (String) msg.obj;
                    DialogManager.getInstance().dismissDialog();
                    // The text from onFail is appended to the generic failure string.
                    Toast.makeText(LoginActivity.this,
                            getResources().getString(R.string.login_fail)
                                    + msgContent, Toast.LENGTH_SHORT).show();
                    loginButton.setEnabled(true);
                    break;
                }
            }
        }
    };

    @Override
    public void onSuccess(LoginBean response, int code) {
        // The LoginBean and status code are not used here; every success callback takes the
        // success branch.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onFail(VolleyError error, String errMsg, int statusCode) {
        // Carries errMsg in obj to the failure branch of handler.
        Message msg = handler.obtainMessage(1);
        msg.obj = errMsg;
        handler.sendMessage(msg);
    }
}
