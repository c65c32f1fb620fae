/*
 * Shows the about screen with three tappable rows: one checks for an update, one opens the product
 * introduction in a web page, and one sends the user to the store listing to rate the app. It
 * overrides BaseActivity hooks for the layout, the views and the arguments. onCreate builds an
 * UpdateManager whose listener sends check results, download progress and completion back to this
 * screen. The updater, the progress dialog and the checking flag are static, so they outlive a
 * single instance and are replaced by the next onCreate.
 */
package com.talsafen.sfly.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.ui2.DialogUtils;
import com.talsafen.sfly.ui2.UpdateManager;
import com.talsafen.sfly.utils.AppUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These are static; each new instance makes its own updater, whose listener is bound to it.
	 */
	private static UpdateManager updater = null;
	private static ProgressDialog progressDialog = null;
	/**
	 * Guards checkUpdateCompleted against re-entry; it is set before the dialog or toast is shown
	 * and cleared again at the end of that same call.
	 */
	private static boolean checkingUpdate = false;

	private LinearLayout updateCheckLayout = null;
	private LinearLayout introLayout = null;
	private LinearLayout praiseLayout = null;
	
	private TextView descView;

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Assigning the static field here drops any older instance's updater, so later callbacks
		// reach the listener of this newest instance.
		updater = new UpdateManager(this, updateListener);
	}

	@Override
	public String showTitleName()
	{
		return getResources().getString(R.string.about_us);
	}
	
	@Override
	protected void initViews()
	{
		updateCheckLayout = findViewById(R.id.about_update_check_layout);
		updateCheckLayout.setOnClickListener(this);
		
		introLayout = findViewById(R.id.about_product_indroduce_layout);
		introLayout.setOnClickListener(this);
		
		praiseLayout = findViewById(R.id.about_product_praise_layout);
		praiseLayout.setOnClickListener(this);
		
		descView = findViewById(R.id.sfly_desc);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState)
	{
		String appVersion = SFlyApplication.getInstance().getAppVersion();
		if(!TextUtils.isEmpty(appVersion)){
			// The version is put into the description only when the application reports a
			// non-empty one; otherwise the layout's default text stays.
			descView.setText(getResources().getString(R.string.sfly_desc, appVersion));
		}
	}

	@Override
	protected boolean needsReceiver()
	{
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter)
	{
		
	}

	UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {
		@Override
		public void downloadProgressChanged(int progress) {
			// Progress reaches the dialog only after the user accepted the update and while the
			// dialog is still showing; its max is 100, so progress is read as a percentage.
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setProgress(progress);
			}
		}

		@Override
		public void downloadCompleted(final Boolean succeed, CharSequence error) {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On success the updater installs the package; on failure a confirm dialog lets the
			// user start the download again.
			if(succeed) {
				updater.update();
			} else {
				DialogUtils.Confirm(AboutActivity.this, R.string.dialog_error_title, R.string.dialog_downfailed_msg, 
						R.string.dialog_downfailed_btnnext, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								updater.downloadPackage();
							}
						}, R.string.dialog_downfailed_btnnext, null);  
			} 
		}

		@Override
		public void downloadCanceled() {
		
		}

		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
			if(!checkingUpdate){
				checkingUpdate = true;
				
				if(hasUpdate) {
					DialogUtils.Confirm(AboutActivity.this,
							getText(R.string.dialog_update_title), getText(R.string.dialog_update_msg).toString() + updateInfo,
							getText(R.string.dialog_update_btnupdate), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The dialog is built only once the user agrees, can't be
									// dismissed by touching outside, and runs from 0 to 100 so
									// downloadProgressChanged can feed it directly.
									progressDialog = new ProgressDialog(AboutActivity.this);
									progressDialog.setCanceledOnTouchOutside(false);
									progressDialog.setMessage(getText(R.string.dialog_downloading_msg));
									progressDialog.setIndeterminate(false);
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setMax(100);
									progressDialog.setProgress(0);
									progressDialog.show();
									
									updater.downloadPackage();
								}
							},
							getText(R.string.dialog_update_btnnext), null);
				} else {
					Toast.makeText(AboutActivity.this, R.string.newVersion, Toast.LENGTH_SHORT).show();
				}
				checkingUpdate = false;
			}
		}
	};

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.about_update_check_layout:
			// The result arrives later through updateListener.checkUpdateCompleted, not as a
			// return value.
			updater.checkUpdate(true);
			break;
		case R.id.about_product_indroduce_layout:
		{
			Intent intent = new Intent(this, WebLoadActivity.class);
			intent.putExtra("key_web_load_title", this.getResources().getString(R.string.product_indroduce));
			intent.putExtra("key_web_load_url", "http://www.app.example/static/about.html");
			startActivity(intent);
		}
			break;
		case R.id.about_product_praise_layout:
		{
			// The market scheme opens the store page for this app's own package, and
			// FLAG_ACTIVITY_NEW_TASK starts the store in its own task.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Checks that some activity can handle the intent before starting it, since
			// startActivity would throw ActivityNotFoundException otherwise; a toast is shown
			// instead.
			if(AppUtils.isIntentAvailable(this, goToMarket)){
				startActivity(goToMarket);
			} else {
				Toast.makeText(this, R.string.gradetomarket, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		}
	}
}
