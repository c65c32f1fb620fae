/*
 * Shows and edits the user's profile: avatar, nickname, gender, VIP or trial time left, user ID
 * and user name, with entries to buy VIP, change the password and log out. loadArguments first
 * fills the views from the UserSession singleton. SflyApi.getPersonalInfo then fetches fresh data,
 * and its onSuccess or onFail callback writes UserSession and posts a message to the handler,
 * which redraws the views. Nickname and gender edits go to the server through SflyApi from small
 * dialogs, and the screen updates when the matching broadcast action reaches onReceive. Avatar
 * changes ask for storage permission and run a camera or gallery pick through CropIntentHelper via
 * onActivityResult and cropCallback. The cropped file is then uploaded with OkHttp before the
 * session is updated and the new bitmap is broadcast.
 */
package com.talsafen.sfly.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.net.RequestManager;
import com.talsafen.sfly.ui2.UpdateManager;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.viewsupport.CustomNetworkImageView;
import com.talsafen.sfly.ui.viewsupport.crop.CropCallback;
import com.talsafen.sfly.ui.viewsupport.crop.CropIntentHelper;
import com.talsafen.sfly.ui.viewsupport.crop.CropParams;
import com.talsafen.sfly.ui.viewsupport.crop.ImageUtils;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;
import com.hisign.http.okhttp.OkHttpUtils;
import com.hisign.http.okhttp.callback.StringCallback;
import com.squareup.okhttp.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener, ResultCallback<JSONObject> {
	

	private static final String TAG = PersonInfoActivity.class.getSimpleName();
	private View logoutButton;
	private CustomNetworkImageView userIconView;
	private TextView vipLifeText;
	private TextView nickNameText;
	private TextView sexText;
	
	
	private TextView userNameText;
	
	private TextView phoneText;
	private TextView emailText;
	private TextView pwdText;
	
	
	private TextView weixinText;
	private TextView weiboText;
	private TextView qqText;
	private TextView userIdText;
	
	private RelativeLayout userIconLayout;
	private RelativeLayout nickNameLayout;
	private RelativeLayout sexLayout;
	private RelativeLayout vipLayout;
	private View modifyPwdLayout;
	private View userIdLayout;
	
	/**
	 * Holds two labels, local picture and camera, filled in loadArguments once resources can be
	 * read.
	 */
	private String[] pickOptions = null;
	/**
	 * Nickname last sent by the confirm button; it is kept until ACTION_USER_NIKENAME_CHANGED
	 * arrives, when onReceive copies it to the view and the session.
	 */
	private String pendingNickName;
	
	
	/**
	 * Created in initViews and shared by the crop dialog, cropCallback and CropIntentHelper;
	 * enable and compress are set on it right before each camera or gallery intent is built.
	 */
	private CropParams cropParams;
	/**
	 * Bound to the thread that builds the activity, the main thread, so messages from the network
	 * callbacks update views there. what 0 redraws every profile field from UserSession after a
	 * successful fetch; what 1, sent on a null response or a failure, puts the user name in the
	 * nickname view.
	 */
	private Handler handler = new Handler() {

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				// Loads only when a URL is stored; an empty URL keeps the placeholder chosen in
				// loadArguments.
				if (!TextUtils.isEmpty(UserSession.getInstance().getUserIcon())) {
					loadUserIcon();
				}
				if (UserSession.getInstance().isLoginStatus()) {
					vipLifeText.setText(AppUtils.getDayMountByMills(UserSession.getInstance().getVipLife(), PersonInfoActivity.this));
				}else {
					vipLifeText.setText(AppUtils.getDayMountByMills(UserSession.getInstance().getUUIDLife(), PersonInfoActivity.this));
				}
				nickNameText.setText(UserSession.getInstance().getNickName());
				sexText.setText(UserSession.getInstance().getUserGender());
				pwdText.setText(R.string.person_info_modify_pwd);
				userIdText.setText(UserSession.getInstance().getUserID());
				userNameText.setText(UserSession.getInstance().getUserName());
				break;
			case 1:
				nickNameText.setText(UserSession.getInstance().getUserName());
			}
		}
		
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personinfo;
	}
	UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {
		
		@Override
		public void downloadProgressChanged(int progress) {
		}
		
		@Override
		public void downloadCompleted(Boolean sucess, CharSequence hint) {
		}
		
		@Override
		public void downloadCanceled() {
		}
		
		@Override
		public void checkUpdateCompleted(Boolean check, CharSequence hint) {
			
		}

	};
	/**
	 * Built with this activity, which implements ResultCallback<JSONObject> through onSuccess and
	 * onFail; it is passed to SflyApi.getPersonalInfo in loadArguments.
	 */
	JsonResultListener personalInfoRequest = new JsonResultListener(this);

	@Override
	protected void initViews() {
		
		logoutButton = findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(this);
		userIconView = findViewById(R.id.img_user_icon);
		vipLifeText = findViewById(R.id.txt_user_vip);
		sexText = findViewById(R.id.txt_user_sex);
		nickNameText = findViewById(R.id.txt_nick_name);
		userNameText = findViewById(R.id.txt_user_name);
		
	
		phoneText = findViewById(R.id.txt_user_phone);
		emailText = findViewById(R.id.txt_user_email);
		pwdText = findViewById(R.id.txt_user_pwd);
		phoneText.setOnClickListener(this);
		emailText.setOnClickListener(this);
		
		weixinText = findViewById(R.id.txt_login_weixin);
		weiboText = findViewById(R.id.txt_login_weibo);
		qqText = findViewById(R.id.txt_login_qq);
		weixinText.setOnClickListener(this);
		weiboText.setOnClickListener(this);
		qqText.setOnClickListener(this);
		userIdText =  findViewById(R.id.txt_user_id);
		
		modifyPwdLayout = findViewById(R.id.modify_passwd_layout);
		modifyPwdLayout.setOnClickListener(this);
		// Accounts signed in through a third party hide the change-password row; INVISIBLE keeps
		// its space in the layout.
		if (UserSession.getInstance().isLoginThird()) {
			modifyPwdLayout.setVisibility(View.INVISIBLE);
		}
		userIdLayout = findViewById(R.id.user_info_id_layout);
		userIdLayout.setOnClickListener(this);
		
		userIconLayout = findViewById(R.id.layout_user_icon);
		userIconLayout.setOnClickListener(this);
		
		nickNameLayout = findViewById(R.id.layout_nick_name);
	    nickNameLayout.setOnClickListener(this);
	    
	    sexLayout = findViewById(R.id.layout_user_sex);
	    sexLayout.setOnClickListener(this);
	    
	    vipLayout = findViewById(R.id.layout_vip);
	    vipLayout.setOnClickListener(this);
	    cropParams = new CropParams(this);
	}
	
	@Override
	public String showTitleName() {
		return getResources().getString(R.string.person_info);
	}
	
	
	@Override
	protected void loadArguments(Bundle arguments) {
		pickOptions = new String[]{
				getResources().getString(R.string.person_info_local_pic),
				getResources().getString(R.string.person_info_camera),
		};
		// Reads userIconView and the text views, so initViews must already have assigned them.
		userIconView.setDefaultImageResId(R.drawable.navi_ic_head_normal);
		// With no icon URL the placeholder depends on state: VIP users get the VIP head, other
		// logged-in users the logged-in head, and guests keep the normal head set just above.
		if (!TextUtils.isEmpty(UserSession.getInstance().getUserIcon())) {
			loadUserIcon();
		}else if (UserSession.getInstance().isLoginStatus()) {
			if (UserSession.getInstance().isVip()) {
				userIconView.setDefaultImageResId(R.drawable.navi_ic_head_vip);
			}else {
				userIconView.setDefaultImageResId(R.drawable.navi_ic_head_loggedin);
			}
		}
		// Logged-in users see remaining VIP time and guests the time left on the device UUID, both
		// converted for display by AppUtils.getDayMountByMills.
		if (UserSession.getInstance().isLoginStatus()) {
			vipLifeText.setText(AppUtils.getDayMountByMills(UserSession.getInstance().getVipLife(), this));
		}else {
			vipLifeText.setText(AppUtils.getDayMountByMills(UserSession.getInstance().getUUIDLife(), this));
		}
		nickNameText.setText(UserSession.getInstance().getNickName());
		userNameText.setText(UserSession.getInstance().getUserName());
		sexText.setText(UserSession.getInstance().getUserGender());
		pwdText.setText(R.string.person_info_modify_pwd);
		userIdText.setText(UserSession.getInstance().getUserID());
		// Values shown so far come from the cached session; this request refreshes them, and the
		// handler redraws once it answers.
		SflyApi.getPersonalInfo(personalInfoRequest);
	}

	/**
	 * Volley's ImageLoader can call onResponse first with isImmediate true and a null bitmap when
	 * the image is not cached, then again with the loaded bitmap. An error only resets the
	 * placeholder.
	 */
	private void loadUserIcon() {
		ImageLoader imageLoader = RequestManager.getInstance().getImageLoader();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				userIconView.setDefaultImageResId(R.drawable.navi_ic_head_normal);
			}
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				userIconView.setLocalImageBitmap(response.getBitmap(), true);
			}
		};
		imageLoader.get(UserSession.getInstance().getUserIcon(), listener);
	}
	
	@Override
	protected boolean needsReceiver() {
		return true;
	}
	
	@Override
	protected void configureReceiverFilter(IntentFilter intentFilter) {
		// These strings must match those tested in onReceive exactly, including the spelling
		// NIKENAME.
		intentFilter.addAction("ACTION_USER_NIKENAME_CHANGED");
		intentFilter.addAction("ACTION_USER_SEX_CHANGED");
	}

	@Override
	public void onReceive(String action, int result, Bundle data) {
		Log.d(TAG, "action = "+action+", type = "+result);
		// The name shown comes from pendingNickName, not from data; a null or empty pending value
		// leaves both the view and the session unchanged.
		if ("ACTION_USER_NIKENAME_CHANGED".equals(action)) {
			if (pendingNickName!=null && !"".equals(pendingNickName)) {
				nickNameText.setText(pendingNickName);
				UserSession.getInstance().setNickName(pendingNickName);
			}
		}else if ("ACTION_USER_SEX_CHANGED".equals(action)) {
			// Shows whatever gender UserSession holds when the broadcast arrives.
			sexText.setText(UserSession.getInstance().getUserGender());
		}else if ("ACTION_USER_HEAD_CHANGED".equals(action)) {

		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_user_icon:
			// Request code 10001 is matched again in onRequestPermissionsResult, which opens the
			// same dialog once access is granted; without the grant no dialog appears.
			if (ContextCompat.checkSelfPermission(PersonInfoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(PersonInfoActivity.this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						10001);
			} else {
				cropUserHeadDialog().show();
			}
			break;
		case R.id.user_info_id_layout:
			ClipboardManager cpb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cpb.setText(UserSession.getInstance().getUserID());
			Toast.makeText(this, R.string.IDCopyed,Toast.LENGTH_SHORT).show();
			break;
		case R.id.layout_vip:
			startActivity(new Intent(PersonInfoActivity.this, BuyVipActivity.class));
			break;
		case R.id.layout_nick_name:
			updateNikeNameDialog().show();
			break;
		case R.id.layout_user_sex:
			updateSexDialog().show();
			break;
		case R.id.modify_passwd_layout:
			startActivity(new Intent(PersonInfoActivity.this, ModifyPwdActivity.class));
			break;
		case R.id.btn_logout:
			// The session is cleared before finishing, and RESULT_OK tells the starting activity
			// that the user logged out.
			UserSession.getInstance().clearLoginStatus();
			FileLogger.logV( "user click, clear login status");
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// an interrupted permission request delivers empty arrays
		if (requestCode == 10001 && permissions.length > 0
				&& permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			cropUserHeadDialog().show();
		}
		FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults);
	}
	
	@Override
	public void onSuccess(JSONObject response, int requestType) {
		if (response != null) {
			// optString returns "" for a missing key, so an absent field overwrites the session
			// value with an empty string; for a missing headimgurl, message 0 then skips the icon
			// load.
			String id = response.optString("id");
			UserSession.getInstance().setUserID(id);
			String headUrl = response.optString("headimgurl");
			UserSession.getInstance().setUserIcon(headUrl);
			String nickname = response.optString("nickname");
			UserSession.getInstance().setNickName(nickname);
			String sex = response.optString("sex");
			UserSession.getInstance().setUserGender(sex);
			// Both branches post to the handler instead of touching the views here.
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(1);
		}
			
	}
	@Override
	public void onFail(VolleyError error, String url, int requestType) {
		// A network failure gets the same fallback redraw as a null response.
		handler.sendEmptyMessage(1);
	}





	/**
	 * Builds a new dialog on each call. Both options set enable true and compress false, and
	 * compress false is what makes onPhotoCropped upload the result. refreshUri runs first, before
	 * either intent reads cropParams.
	 */
	public Dialog cropUserHeadDialog() {
		cropParams.refreshUri();
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		// A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible.
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());

		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_crop_user_head, null);
		dialog.setContentView(dialogView);
		TextView cameraText = dialogView.findViewById(R.id.crop_form_camera);
		cameraText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropParams.enable = true;
				cropParams.compress = false;
				Intent intent = CropIntentHelper.buildCameraIntent(cropParams);
				// The camera and gallery request codes come back through onActivityResult into
				// CropIntentHelper.handleResult.
				PersonInfoActivity.this.startActivityForResult(intent, CropIntentHelper.REQUEST_CAMERA);
				dialog.dismiss();
			}
		});

		TextView photoText = dialogView.findViewById(R.id.crop_form_photo);
		photoText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropParams.enable = true;
				cropParams.compress = false;
				Intent intent = CropIntentHelper.buildGalleryIntent(cropParams);
				PersonInfoActivity.this.startActivityForResult(intent, CropIntentHelper.REQUEST_GALLERY);
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * Confirm runs three checks in order: emoji rejection, empty after trimming, then equality
	 * with the current nickname. Only a value passing all three is sent with
	 * SflyApi.setUserNickName and closes the dialog. For input "  ", trim gives "", so the
	 * not-empty hint shows and the dialog stays open.
	 */
	public Dialog updateNikeNameDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_updae_nikename, null);
		dialog.setContentView(dialogView);
		
		final EditText nickNameInput = dialogView.findViewById(R.id.nike_name);
		ImageButton deleteButton = dialogView.findViewById(R.id.input_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nickNameInput.setText("");
			}
		});
		
		TextView cancelView = dialogView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		TextView confirmView = dialogView.findViewById(R.id.confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (containsEmoji(nickNameInput.getText().toString())) {
					Toast.makeText(PersonInfoActivity.this, "不支持输入表情符号", Toast.LENGTH_SHORT).show();
					return;
				}else {
					// pendingNickName is set before the empty and unchanged checks, and spaces
					// around the name are kept in the value sent.
					pendingNickName = nickNameInput.getText().toString();
				}
				if (pendingNickName == null || "".equals(pendingNickName.trim())){
					Toast.makeText(PersonInfoActivity.this, getResources().getString(R.string.change_username_hint_not_empty), Toast.LENGTH_SHORT).show();
				}else if (pendingNickName.equals(UserSession.getInstance().getNickName())) {
					Toast.makeText(PersonInfoActivity.this, getResources().getString(R.string.person_info_change_username_hint), Toast.LENGTH_SHORT).show();
				}else 
				{
					SflyApi.setUserNickName(pendingNickName);
					dialog.cancel();
				}
			}
		});
		return dialog;
	}
	/**
	 * Scans UTF-16 chars one at a time and returns true at the first one isValidChar rejects, so
	 * it flags any rejected char, not only emoji. An empty string returns false, and null throws
	 * on length().
	 */
	public static boolean containsEmoji(String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isValidChar(codePoint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts 0, tab, line feed, carriage return, 0x20 to 0xD7FF except 0x263A, and 0xE000 to
	 * 0xFFFD. Surrogates 0xD800 to 0xDFFF match no range, so each character above U+FFFF,
	 * including most emoji, is rejected. Example: in "ab" followed by such a character, index 2
	 * holds a high surrogate, so containsEmoji returns true there.
	 */
	private static boolean isValidChar(char codePoint) {
		return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA ||
				codePoint == 0xD || codePoint >= 0x20 && codePoint  <= 0xD7FF && codePoint != 0x263A ||
				codePoint >= 0xE000 && codePoint <= 0xFFFD || codePoint >= 0x10000 && codePoint <= 0x10FFFF;
	}
	
	
	/**
	 * Preselects the radio matching the stored gender text by comparing it with the sex_man and
	 * sex_woman strings; anything else, including "", selects unknown. getUserGender() must be
	 * non-null here.
	 */
	public Dialog updateSexDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update_user_sex, null);
		dialog.setContentView(dialogView);
		RadioGroup radioGroup = dialogView.findViewById(R.id.sex_radio_group);
		String sex = UserSession.getInstance().getUserGender();
		if (sex.equals(getResources().getString(R.string.sex_man))) {
			RadioButton radioNan = dialogView.findViewById(R.id.radio_nan);
			radioNan.setChecked(true);
		}else if (sex.equals(getResources().getString(R.string.sex_woman))) {
			RadioButton radioNv = dialogView.findViewById(R.id.radio_nv);
			radioNv.setChecked(true);
		}else {
			RadioButton radioUnknow = dialogView.findViewById(R.id.radio_unknow);
			radioUnknow.setChecked(true);
		}
		// Attached after the preselection, so setting the initial check sends no request. It fires
		// only when the selection changes, maps radio_nan to 1, radio_nv to 2, radio_unknow to 0
		// and any other id to -1, then closes the dialog. Tapping the already-checked option does
		// nothing.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                int sex = -1;
                switch(checkedId)
                {
                    case R.id.radio_nan:
                    	sex = 1;
                        break;  
                    case R.id.radio_nv:
                    	sex = 2;
                        break;  
                    case R.id.radio_unknow:
                    	sex = 0;
                        break;  
                } 
                SflyApi.setUserSex(sex);
                dialog.dismiss();
            }  
            
        });  
		return dialog;
	}
	
	/**
	 * Receives the results that CropIntentHelper.handleResult routes from onActivityResult, and
	 * supplies cropParams to the helper.
	 */
	private CropCallback cropCallback = new CropCallback(){

		@Override
		public CropParams getCropParams() {
			return cropParams;
		}

		@Override
		public void onPhotoCropped(Uri uri) {
			Log.d(TAG, "Crop Uri in path: " + uri.getPath() + " , mCropParams.compress = " + cropParams.compress);
			// Uploads only when compress is false, as both dialog options set it. The bitmap is
			// decoded from the cropped URI before the upload and reused after success. The upload
			// URL is built from setHeadUrl and the session token.
			if (!cropParams.compress) {
				Bitmap bitmap = ImageUtils.decodeUriAsBitmap(PersonInfoActivity.this, uri);
				String path = uri.getPath();
				String token = UserSession.getInstance().getToken();
				PersonInfoActivity.fileUpload(ServerApi.makeUrlGet(ServerApi.setHeadUrl, token), path,
						new StringCallback() {
							@Override
							public void onResponse(String response) {
								Log.d(TAG, "fileUpload(),result = " + response);
								JSONObject json = null;
								try {
									json = new JSONObject(response);
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(PersonInfoActivity.this,
											getResources().getString(R.string.person_info_upload_faild),
											Toast.LENGTH_LONG).show();
								}
								// If the response is not JSON, parsing leaves json null, the failure
								// toast is shown, and the icon, session and broadcast all stay unchanged.
								if (json != null) {
									String headUrl = json.optString("headimgurl");
									UserSession.getInstance().setUserIcon(headUrl);
									// The broadcast carries the decoded bitmap under "data".
									// ACTION_USER_HEAD_CHANGED is not added in
									// configureReceiverFilter, so this activity sets its own view
									// directly below.
									Intent data = new Intent("ACTION_USER_HEAD_CHANGED");
									Bundle bundle = new Bundle();
									bundle.putParcelable("data", bitmap);
									data.putExtras(bundle);
									sendBroadcast(data);
									userIconView.setLocalImageBitmap(bitmap, true);
								}
							}

							@Override
							public void onError(Request request, Exception e) {
								Log.d(TAG, "fileUpload(),onError,request = " + request
										+ ", error = " + e.getMessage());
								Toast.makeText(PersonInfoActivity.this,
										getResources().getString(R.string.person_info_upload_faild),
										Toast.LENGTH_LONG).show();
							}
						});
			}
		}

		@Override
		public void onCompressed(Uri uri) {
		}

		@Override
		public void onFailed(String message) {
			// Shows the helper's message in a long toast; onCompressed and onCancel take no
			// action.
			Toast.makeText(PersonInfoActivity.this, "Crop failed: " + message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}

		// Lets the helper start activities from this activity, so their results come back to
		// onActivityResult.
		@Override
		public void handleIntent(Intent intent, int requestCode) {
			startActivityForResult(intent, requestCode);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "mCropHandler  Uri in path: " + requestCode + " , mCropParams.compress = " + resultCode);
		// Every activity result, whatever its request code, is handed to the helper together with
		// cropCallback.
		CropIntentHelper.handleResult(cropCallback, requestCode, resultCode, data);
	}

	/**
	 * Sends the file as a multipart POST under form field "photo", keeping its file name;
	 * OkHttpUtils runs the request and reports to callback. Being static, it holds no activity
	 * reference.
	 */
	public static void fileUpload(String url, String filePath, StringCallback callback) {
		Log.d(TAG,"fileUpload(),filePath = "+url+"|"+filePath);
		File file = new File(filePath);
		OkHttpUtils.post()
			.addFile("photo", file.getName(), file)
			.url(url)
			.build()
			.execute(callback);
	}

	public static void logFileUpload(String url, String filePath, StringCallback callback) {
		// Same upload under form field "log". The UUID and the current time in milliseconds are
		// appended directly: url "u?a=1", UUID "abc" and time 1700 give "u?a=1&id= abc1700", so
		// each call carries a different id.
		String urlPlus = url + "&id= " + UserSession.getInstance().getUUID() + System.currentTimeMillis();
		Log.d(TAG,"fileUpload(),filePath = "+urlPlus+"|"+filePath);
		File file = new File(filePath);
		OkHttpUtils.post()
				.addFile("log", file.getName(), file)
				.url(urlPlus)
				.build()
				.execute(callback);
	}
}
