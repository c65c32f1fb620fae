package com.talsafen.sfly.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonDebugListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.callback.UserRegisterListener;
import com.talsafen.sfly.data.bean.UserRegisterToCBean;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.NetworkUtils;
import com.talsafen.sfly.widget.MyImageButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户注册页面
 */
@SuppressLint("HandlerLeak")
public class RegistActivity extends BaseActivity implements View.OnClickListener,ResultCallback<JSONObject>{
    /**
     * Flips on each tap of the eye button and is passed to MyImageButton.setState together with
     * the password field.
     */
    private boolean passwordVisible = false; // 切换密码显示
    private TextView emailLink;
    private Button phoneRegisterButton;
    private MyImageButton passwordToggleButton;
    private Button verifyCodeButton;
    /**
     * Only a true value lets a 10002 result start the countdown. This class never sets it to
     * false.
     */
    private boolean canResendCode = true;
    /**
     * Countdown value shown on the code button. Every new countdown resets it to 60.
     */
    private int countdownSeconds = 60;
    private TextView passwordInput;
    private Spinner regionSpinner;
    private EditText shareCodeInput;
    /**
     * Set on every click from the phone field. The success callbacks store it as the user name, so
     * it holds the number that was typed when the request was sent.
     */
    private String phoneNumber = null;
    /**
     * Comes from the "key_find_password_by_phone" extra. When true, the same screen resets the
     * password instead of registering.
     */
    private boolean findPasswordMode = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regist;
    }
    
    @Override
    public String showTitleName() {
    	return getResources().getString(R.string.regist);
    }

    @Override
    protected void initViews() {
    	passwordToggleButton = findViewById(R.id.register_input_pwd_show);
    	passwordToggleButton.setOnClickListener(this);
    	
    	phoneRegisterButton = findViewById(R.id.register_btn_phone);
    	phoneRegisterButton.setOnClickListener(this);
    	
    	emailLink = findViewById(R.id.txt_register_email);
    	emailLink.setOnClickListener(this);
    	
    	verifyCodeButton = findViewById(R.id.get_verify_num);
    	verifyCodeButton.setOnClickListener(this);
    	
    	passwordInput = findViewById(R.id.register_input_pwd);
    	regionSpinner = findViewById(R.id.user_region_spiner);
    	shareCodeInput = findViewById(R.id.share_code);
    }

    /**
     * In find-password mode the title, button text and password hint change, and the email link
     * and share-code field are hidden. The region list is filled in both modes.
     */
    @Override
    protected void loadArguments(Bundle args) {
        findPasswordMode = getIntent().getBooleanExtra("key_find_password_by_phone", false);
        if (findPasswordMode) {
            setTitleName(R.string.find_password_by_phone);
            phoneRegisterButton.setText(R.string.confirm);
            passwordInput.setHint(R.string.password_new_hint);
            emailLink.setVisibility(View.GONE);
            shareCodeInput.setVisibility(View.GONE);
        }
        getBroadcastManager();
    }
    
    /**
     * Fills the region spinner. Entry 0 is the China string, and the list is built from this one
     * entry plus AppUtils.addRegion. onClick maps the selected position to countryCodes by index,
     * so both lists must stay in the same order. For example, position 0 sends "+86".
     */
    private void getBroadcastManager(){
        Resources res = getResources();
	    ArrayList<String> allRegion = new ArrayList<String>();
	    allRegion.add(res.getString(R.string.country_code_china));
	    AppUtils.addRegion(allRegion, res);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	            RegistActivity.this, android.R.layout.simple_spinner_item, allRegion);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    regionSpinner.setAdapter(adapter);
	    regionSpinner.setSelection(0);
    }

	@Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }

    // 验证码倒计时及注册结果handler
    private Handler timerHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // The code was sent. The button is locked, and two unlock paths are scheduled:
                // message 1 fires after 60000 ms, and the tick chain of message 5 ends after the
                // same 60 seconds.
                case 0:
                    verifyCodeButton.setEnabled(false);
                    verifyCodeButton
                            .setBackgroundResource(R.drawable.logout_btn_timer);
                    sendEmptyMessageDelayed(1, 60000);

                    // Resets to 60 before the first tick. A countdown left over from an earlier
                    // send would otherwise continue from its old value.
                    countdownSeconds = 60;
                    sendEmptyMessage(5);
                    Toast.makeText(RegistActivity.this, R.string.VerificationCodeSentToPhone, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 1:
                    verifyCodeButton.setText(getString(R.string.GetVerificationCode));
                    verifyCodeButton
                            .setBackgroundResource(R.drawable.logout_btn_selector);
                    verifyCodeButton.setEnabled(true);
                    break;
                case 2:
                    if (findPasswordMode) {
                        Toast.makeText(RegistActivity.this, R.string.callBackPasswordSuccess, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(RegistActivity.this, R.string.registerSuccess, Toast.LENGTH_LONG).show();
                    }
                    finish();
                    break;
				// The share-code field is cleared on every failure. obj is the failure message
				// text passed by onFail.
				case 3:
					shareCodeInput.setText("");
					String errorMsg = (String)msg.obj;
					Toast.makeText(RegistActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					break;
                case 5:
                    // Counts 60 down to 0 one second at a time. The first tick shows 59 right
                    // away, and at 0 the button is unlocked and the counter is reset to 60 for the
                    // next send.
                    countdownSeconds--;
                    if (countdownSeconds > 0) {
                        sendEmptyMessageDelayed(5, 1000);
                        verifyCodeButton.setText("(" + countdownSeconds + ")" + getString(R.string.time_seconds));
                        verifyCodeButton.setBackgroundResource(R.drawable.logout_btn_timer);
                        verifyCodeButton.setEnabled(false);
                    } else {
                        countdownSeconds = 60;
                        verifyCodeButton.setText(getString(R.string.GetVerificationCode));
                        verifyCodeButton.setBackgroundResource(R.drawable.logout_btn_selector);
                        verifyCodeButton.setEnabled(true);
                    }
                    break;
            }

        }
    };

    JsonDebugListener verifyCodeListener = new JsonDebugListener(this);

    /**
     * Listener for the phone register and the find-password requests. On success it queues the
     * finish message first, then stores the returned token and the number in UserSession. The
     * message is handled after this callback returns, so both values are saved before the screen
     * closes.
     */
    UserRegisterListener registerListener = new UserRegisterListener(new ResultCallback<UserRegisterToCBean>() {
        @Override
        public void onSuccess(UserRegisterToCBean bean, int position) {
            timerHandler.sendEmptyMessage(2);
            String token = bean.token;
            UserSession.getInstance().setToken(token);
            UserSession.getInstance().setUserName(phoneNumber);
        }

        @Override
        public void onFail(VolleyError error, String message, int position) {
            // The progress dialog is closed here. The success path closes the screen instead, so
            // that path does not close the dialog.
            DialogManager.getInstance().dismissDialog();
            Message msg = timerHandler.obtainMessage(3);
            msg.obj = message;
            timerHandler.sendMessage(msg);
        }
    });
    
	/**
	 * All inputs are read on every click, whatever button was pressed. If the selected spinner
	 * position is outside countryCodes, the country code stays empty.
	 */
	@Override
	public void onClick(View v) {
        EditText phoneEdit = findViewById(R.id.user_register_phone);
		if(phoneEdit != null){
			phoneNumber = phoneEdit.getText().toString();
		}
		String code = ((EditText)findViewById(R.id.register_verify_code)).getText().toString();
		EditText passWordEdit = findViewById(R.id.register_input_pwd);
		String password = passWordEdit.getText().toString(); // 密码
		String uuid = UserSession.getInstance().getUUID();
		String shareCode = shareCodeInput.getText().toString();
		String countryCode = "";
		int selectedPosition = regionSpinner.getSelectedItemPosition();
		if(selectedPosition >= 0 && selectedPosition < countryCodes.length){
			countryCode = countryCodes[selectedPosition];
		}
		
		switch (v.getId()) {
		case R.id.register_input_pwd_show:
			passwordVisible = !passwordVisible;
			// Passes the current field so the button can switch how the password is shown.
			passwordToggleButton.setState(passwordVisible, passWordEdit);
			break;
		case R.id.get_verify_num:
			// Only an empty phone number is rejected here. The format is left to the server.
			if(TextUtils.isEmpty(phoneNumber)){
				Toast.makeText(this, R.string.notNullPhoneNumber, Toast.LENGTH_SHORT).show();
			}else{
			    if (!NetworkUtils.isNetworkConnected()) {
	                Toast.makeText(RegistActivity.this, R.string.notNetwork, Toast.LENGTH_SHORT).show();
	                // Returns before the dialog is shown, so no progress dialog is left open when
	                // offline.
	                return;
	            }
				DialogManager.getInstance().showDialog(this);
				SflyApi.getVerifyCode(phoneNumber, countryCode, verifyCodeListener);
			}
			break;
		case R.id.register_btn_phone:
		    if (!NetworkUtils.isNetworkConnected()) {
		        Toast.makeText(RegistActivity.this, R.string.notNetwork, Toast.LENGTH_SHORT).show();
		        return;
		    }
            DialogManager.getInstance().showDialog(this);
		    // Both branches report to registerListener. Only the registration call sends the share
		    // code, and that field is hidden in find-password mode.
		    if (findPasswordMode) {
		        UserHandler userHandler = new UserHandler();
	            userHandler.registPasswordByPhone(phoneNumber, countryCode, code, password, uuid, registerListener);
            } else {
                UserHandler userHandler = new UserHandler();
                userHandler.registPhone(phoneNumber, countryCode, code, password, uuid, shareCode, registerListener);
            }
			break;
		case R.id.txt_register_email:
			// This screen is finished before the email screen starts, so Back does not return
			// here.
			finish();
			Intent intent = new Intent(this, RegistEmailActivity.class);
			startActivity(intent);
			break;
		}
	}

    /**
     * Result of the verification-code request through verifyCodeListener. position tells which
     * request answered: only 10002 starts the countdown, and 10007 is treated as a success that
     * carries a token. A null result only closes the dialog.
     */
    @Override
    public void onSuccess(JSONObject result, int position) {
        DialogManager.getInstance().dismissDialog();
        if (result != null) {
            if (position == 10002 && canResendCode) {
                timerHandler.sendEmptyMessage(0);
            }
            if (position == 10007) {
                timerHandler.sendEmptyMessage(2);
                String token = result.optString("token");
                UserSession.getInstance().setToken(token);
                UserSession.getInstance().setUserName(phoneNumber);
            }
        }
    }

    /**
     * Errors from the code request go through the same what=3 path as registration errors.
     */
    @Override
    public void onFail(VolleyError error, String message, int position) {
        DialogManager.getInstance().dismissDialog();
        Message msg = timerHandler.obtainMessage(3);
        msg.obj = message;
        timerHandler.sendMessage(msg);
    }
	
	/**
	 * Country calling codes in spinner order. The index must match the region list built in
	 * getBroadcastManager. Several regions share a code, such as "+1" and "+7".
	 */
	private static final String[] countryCodes = new String[] {
		"+86",//china
		"+1", //Canada
		"+1", //USA
		"+81", //Japan
		"+82",  // Korea
		"+852", //Hong Kong Zone
		"+853", //Macau Zone
		"+886", //Taiwan Zone
		"+216", //Tunisia
		"+998", //Uzbekistan
		"+269", //Comoros
		"+351", //Portugal
		"+227", //Niger
		"+375", //Belarus
		"+1809", //Dominican Republic
		"+56", //Chile
		"+1264", //Anguilla
		"+1345", //Cayman Islands
		"+502", //Guatemala
		"+55", //Brazil
		"+258", //Mozambique
		"+597", //Suriname
		"+223", //Mali
		"+967", //Yemen
		"+27", //South Africa
		"+62", //Indonesia
		"+63", //Philippines
		"+973", //Bahrain
		"+1784", //St.Vincent
		"+592", //Guyana
		"+996", //Kyrgyzstan
		"+253", //Djibouti
		"+48", //Poland
		"+7", //Kazakhstan
		"+1649", //Turks and Caicos Islands
		"+1268", //Antigua and Barbuda
		"+691", //Federated States of Micronesia
		"+680", //Palau
		"+57", //Colombia
		"+243", //Democratic Republic of the Congo
		"+850", //North Korea
		"+966", //Saudi Arabia
		"+40", //Romania
		"+387", //Bosnia And Herzegovina
		"+242", //Congo
		"+389", //Macedonia
		"+670", //East Timor
		"+54", //Argentina
		"+228", //Togo
		"+974", //Qatar
		"+595", //Paraguay
		"+1671", //Guam
		"+244", //Angola
		"+599", //Netherlands Antilles
		"+84", //Vietnam
		"+98", //Iran
		"+374", //Armenia
		"+590", //Guadeloupe
		"+965", //Kuwait
		"+506", //Costa Rica
		"+676", //Tonga
		"+94", //Sri Lanka
		"+963", //Syria
		"+376", //Andorra
		"+41", //Switzerland
		"+1664", //Montserrat
		"+254", //Kenya
		"+268", //Swaziland
		"+975", //Bhutan
		"+372", //Estonia
		"+238", //Cape Verde
		"+47", //Norway
		"+224", //Guinea
		"+261", //Madagascar
		"+218", //Libya
		"+298", //Faroe Islands
		"+234", //Nigeria
		"+90", //Turkey
		"+977", //Nepal
		"+53", //Cuba
		"+92", //Pakistan
		"+250", //Rwanda
		"+995", //Georgia
		"+226", //Burkina Faso
		"+353", //Ireland
		"+91", //India
		"+856", //Laos
		"+58", //Venezuela
		"+377", //Monaco
		"+352", //Luxembourg
		"+1876", //Jamaica
		"+357", //Cyprus
		"+213", //Algeria
		"+93", //Afghanistan
		"+964", //Iraq
		"+992", //Tajikistan
		"+1758", //Saint Lucia
		"+507", //Panama
		"+1284", //British Virgin Islands
		"+423", //Liechtenstein
		"+232", //Sierra Leone
		"+32", //Belgium
		"+970", //Palestine
		"+44", //United Kingdom
		"+504", //Honduras
		"+266", //Lesotho
		"+221", //Senegal
		"+687", //New Caledonia
		"+222", //Mauritania
		"+251", //Ethiopia
		"+855", //Cambodia
		"+971", //United Arab Emirates
		"+245", //Guinea-Bissau
		"+382", //Montenegro
		"+960", //Maldives
		"+231", //Liberia
		"+220", //Gambia
		"+34", //Spain
		"+508", //St Pierre and Miquelon
		"+60", //Malaysia
		"+66", //Thailand
		"+240", //Equatorial Guinea
		"+689", //French Polynesia
		"+1242", //Bahamas
		"+686", //Kiribati
		"+65", //Singapore
		"+61", //Australia
		"+230", //Mauritius
		"+46", //Sweden
		"+49", //Germany
		"+594", //French Guiana
		"+256", //Uganda
		"+257", //Burundi
		"+233", //Ghana
		"+267", //Botswana
		"+421", //Slovakia
		"+1340", //United States Virgin Islands
		"+30", //Greece
		"+679", //Fiji
		"+972", //Israel
		"+596", //Martinique
		"+598", //Uruguay
		"+373", //Moldova
		"+236", //Central African Republic
		"+229", //Benin
		"+359", //Bulgaria
		"+20", //Egypt
		"+994", //Azerbaijan
		"+1869", //St. Kitts And Nevis
		"+95", //Myanmar
		"+685", //Samoa
		"+252", //Somalia
		"+350", //Gibraltar
		"+52", //Mexico
		"+503", //El Salvador
		"+263", //Zimbabwe
		"+265", //Malawi
		"+420", //Czech
		"+591", //Bolivia
		"+386", //Slovenia
		"+64", //New Zealand
		"+248", //Seychelles
		"+43", //Austria
		"+976", //Mongolia
		"+370", //Lithuania
		"+682", //Cook Islands
		"+299", //Greenland
		"+211", //South Sudan
		"+675", //Papua New Guinea
		"+45", //Denmark
		"+593", //Ecuador
		"+212", //Morocco
		"+678", //Vanuatu
		"+677", //Solomon Islands
		"+673", //Brunei
		"+249", //Sudan
		"+355", //Albania
		"+1246", //Barbados
		"+239", //Sao Tome and Principe
		"+358", //Finland
		"+1473", //Grenada
		"+962", //Jordan
		"+356", //Malta
		"+33", //France
		"+264", //Namibia
		"+381", //Serbia
		"+235", //Chad
		"+225", //Côte d'Ivoire
		"+262", "+241", //Gabon
		"+1767", //Dominica
		"+1868", //Trinidad and Tobago
		"+380", //Ukraine
		"+255", //Tanzania
		"+993", //Turkmenistan
		"+961", //Lebanon
		"+968", //Oman
		"+39", //Italy
		"+385", //Croatia
		"+1787", //Puerto Rico
		"+509", //Haiti
		"+260", //Zambia
		"+51", //Peru
		"+36", //Hungary
		"+354", //Iceland
		"+237", //Cameroon
		"+7", //Russia
		"+505", //Nicaragua
		"+31", //Netherlands
		"+880", //Bangladesh
		"+501", //Belize
		"+1441", //Bermuda Is.
		"+297", //Aruba
		"+371", //Latvia
		"+378"}; //San Marino
}
