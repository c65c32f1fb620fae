/*
 * Shows a full-width popup at the bottom of the host activity with a dismiss strip and an unlock
 * entry, and dims the activity while it is open. The content is inflated once in the constructor
 * and both entries route to onClick. showDialog refreshes the unlock badge from the user session
 * and sets the window alpha to 0.5. Both dismiss paths, dismissDialog and the dismiss listener,
 * set the alpha back to 1.
 */
package com.talsafen.sfly.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.UnlockInternationlActivity;
import com.talsafen.sfly.utils.DialogManager;

public class MoreFuncPopup implements View.OnClickListener {
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
    private Activity activity;
	private View contentView;
	private View anchorView;
	private View unlockStatusView;

	public MoreFuncPopup(Activity activity, View parentView) {
		this.activity = activity;
		this.anchorView = parentView;
		
		inflater = LayoutInflater.from(this.activity);

		initContent();

		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus a non-null background lets outside taps and the back key close the popup,
        // and the dismiss listener then restores the dimming.
        popupWindow.setFocusable(true); 
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setOnDismissListener(new PopupDismissListener());
        popupWindow.setAnimationStyle(R.style.PopupAnimation); 
	}

	private void initContent() {
		contentView = inflater.inflate(R.layout.more_func_dialog, null);

		View pullDownLayout = contentView.findViewById(R.id.pull_down_layout);
		pullDownLayout.setOnClickListener(this);

		View unlockLayout = contentView.findViewById(R.id.more_func_dialog_unlock_layout);
		unlockLayout.setOnClickListener(this);
		
		// The badge is visible only while the session reports unlocked, and INVISIBLE keeps its
		// space in the layout.
		unlockStatusView = contentView.findViewById(R.id.more_func_unlock_status);
		if(UserSession.getInstance().isUnlocked()) {
			unlockStatusView.setVisibility(View.VISIBLE);
		} else {
			unlockStatusView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void refreshUnlockStatus() {
		if(UserSession.getInstance().isUnlocked()) {
			unlockStatusView.setVisibility(View.VISIBLE);
		} else {
			unlockStatusView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showDialog() {
		// The badge is refreshed on each show because the content view is built only once and the
		// unlock state can change between shows.
		if (popupWindow != null && !popupWindow.isShowing()) {
			refreshUnlockStatus();
			
        	popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        	backgroundAlpha(0.5f);
		}
	}

	public void dismissDialog() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			backgroundAlpha(1f);
		}
	}
	
	/**
	 * Sets the alpha of the whole host activity window: 0.5 dims it behind the popup and 1
	 * restores it.
	 */
	public void backgroundAlpha(float bgAlpha){
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bgAlpha; 
		activity.getWindow().setAttributes(lp);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pull_down_layout:
			dismissDialog();
			break;
		// The checks run in order: not logged in shows a toast, no VIP opens the buy dialog, and
		// already unlocked shows a toast. Each of these returns with the popup still open, and
		// only the path that opens the unlock screen dismisses it.
		case R.id.more_func_dialog_unlock_layout:
			if(!UserSession.getInstance().isLoginStatus()) {//登陆判断
				Toast.makeText(activity, R.string.LoginFirst, Toast.LENGTH_SHORT).show();
				return;
			} else if(!UserSession.getInstance().isVip()) {
				// 购买
				DialogManager.showBuyVipDialog(activity, R.string.diy_road_desc_5);
				return;
			}
			
			if(UserSession.getInstance().isUnlocked()) {
				Toast.makeText(activity, R.string.you_are_unlocked, Toast.LENGTH_SHORT).show();	
				return;
			} else {
				Intent intent = new Intent(activity, UnlockInternationlActivity.class);
				activity.startActivity(intent);
			}
			dismissDialog();
			break;
		default:
			break;
		}
	}
	
	class PopupDismissListener implements PopupWindow.OnDismissListener{  
		  
        @Override  
        public void onDismiss() {  
            backgroundAlpha(1f);  
        }  
          
    }
}
