/*
 * Shows the user's daily sign-in streak on a month calendar and lets them exchange a completed
 * streak for a reward. Opening the screen shows a progress dialog and requests the sign-in log;
 * loadCallback then fills the red-highlighted count text, sets up and attaches the calendar, marks
 * the signed days and enables the exchange button when the task is done. Pressing the button sends
 * the exchange request, and transCallback redraws the same signedDates with a white circle
 * decoration and disables the button. Every callback path dismisses the shared dialog, and a
 * network-change broadcast dismisses it too when the connection is lost.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.viewsupport.datepicker.view.CalendarView;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.calendar.DecorManager;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.decor.DecorDrawer;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.theme.CalendarColorConfig;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.theme.CalendarManager;
import com.talsafen.sfly.ui.viewsupport.datepicker.cons.DPMode;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.NetworkUtils2;
import com.talsafen.sfly.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRewardActivity extends BaseActivity {

    private TextView signDateText;
    private LinearLayout calendarContainer;
    private CalendarView calendarView;
    private Button transButton;
    /**
     * Filled by loadCallback and handed to DecorManager by both callbacks, so the exchange redraw
     * reuses the dates from the last load.
     */
    private List<String> signedDates = new ArrayList<String>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_in_reward;
    }

    @Override
    protected void initViews() {
        CalendarManager.getInstance().initCalendar(new CalendarColorStyle());
        signDateText = findViewById(R.id.txt_sign_date);
        calendarContainer = findViewById(R.id.pikerLayout);
        // The view is only created here; it is configured and added to the layout once the sign-in
        // log arrives in loadCallback.
        calendarView = new CalendarView(this);
        transButton = findViewById(R.id.btn_sign_trans);

        transButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.umeng.analytics.MobclickAgent.onEvent(SignInRewardActivity.this, "tranSign", "tranSign");
                DialogManager.getInstance().showDialog(SignInRewardActivity.this);
                ServerApi.transDailyTask(UserSession.getInstance().getToken(), transCallback);
            }
        });
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.user_profile_task_reward_text);
    }

    @Override
    protected void loadArguments(Bundle savedInstanceState) {
        // The dialog stays up until loadCallback dismisses it on success, on a non-200 status or
        // on unparseable JSON.
        DialogManager.getInstance().showDialog(this);
        ServerApi.getLogsDailyTask(UserSession.getInstance().getToken(), loadCallback);
    }

    /**
     * Overrides only the title and week-header colours; every other calendar colour comes from
     * CalendarColorConfig.
     */
    class CalendarColorStyle extends CalendarColorConfig {
        @Override
        public int colorTitleBG() {
            return Color.WHITE;
        }

        @Override
        public int colorTitle() {
            return Color.BLACK;
        }

        @Override
        public int colorWeekTxt() {
            return Color.WHITE;
        }

        @Override
        public int colorWeekBG() {
            return SFlyApplication.getInstance().getAppContext().getResources().getColor(R.color.color_bebebe);
        }
    }

    private HttpRequestTask.HttpCallback transCallback = new HttpRequestTask.HttpCallback() {
        @Override
        public void callBack(int statusCode, String response) {
            try {
                // Only status 200 counts as success; any other code dismisses the dialog and shows
                // the exchange-failed toast.
                if (statusCode == 200) {
                    // Parsing the body means a 200 reply that is not JSON goes to the catch block,
                    // which dismisses the dialog without the success toast or the redraw.
                    JSONObject dataObject = new JSONObject(response);
                    Toast toast = Toast.makeText(SignInRewardActivity.this, getResources().getString(R.string.sign_trans_success), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Replaces the bitmap decoration set by loadCallback, so the already signed
                    // days are drawn as white circles once the reward is exchanged.
                    calendarView.setDPDecor(new DecorDrawer() {
                        @Override
                        public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
                            paint.setColor(Color.WHITE);
                            // The circle is centred in the day cell with a radius of half its
                            // width, e.g. a 100 px wide cell gets a 50 px radius.
                            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, paint);
                        }
                    });
                    DecorManager.getInstance().setDecorBG(signedDates);
                    calendarView.invalidate();
                    // Disabled after a successful exchange so the same streak cannot be sent again
                    // from this screen.
                    transButton.setEnabled(false);
                    DialogManager.getInstance().dismissDialog();
                } else {
                    DialogManager.getInstance().dismissDialog();
                    Toast.makeText(getApplicationContext(), R.string.failExchange, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                DialogManager.getInstance().dismissDialog();
                Log.v("notJson", "data format error, is not json");
            }
        }

    };

    private HttpRequestTask.HttpCallback loadCallback = new HttpRequestTask.HttpCallback() {
        @Override
        public void callBack(int statusCode, String response) {
            try {
                if (statusCode == 200) {
                    JSONObject dataObject = new JSONObject(response);
                    // optInt yields 0 when the key is missing, which shows "0" in the text and
                    // marks no days in the loop below.
                    int doneDays = dataObject.optInt("done_days");
                    String doneDaysStr = String.valueOf(doneDays);
                    String signDateTextStr = String.format(SFlyApplication.getInstance().getAppContext().getResources().getString(R.string.sign_date_num), doneDaysStr);
                    // indexOf returns the first place the digits occur in the formatted text, and
                    // the red span covers exactly that many characters, e.g. "12" starting at
                    // index 5 colours indices 5 to 6.
                    int colorIndex = signDateTextStr.indexOf(doneDaysStr);
                    SpannableStringBuilder spannable = new SpannableStringBuilder(signDateTextStr);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
                    spannable.setSpan(span, colorIndex, colorIndex + doneDaysStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    signDateText.setText(spannable);
                    // Decoded once here and captured by the drawer below, so it is not decoded
                    // again on every cell draw.
                    final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sign_ic_redsign_normal);
                    calendarView.setDate(AppUtils.getCurYear(), AppUtils.getCurMonth());
                    calendarView.setFestivalDisplay(false);
                    calendarView.setTodayDisplay(false);
                    calendarView.setHolidayDisplay(false);
                    calendarView.setDeferredDisplay(false);
                    calendarView.setMode(DPMode.NONE);
                    calendarView.setDPDecor(new DecorDrawer() {
                        @Override
                        public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
                            paint.setColor(Color.BLUE);
                            // Centres the icon in the cell, e.g. a 100 px cell and a 60 px icon
                            // give a 20 px offset on each side.
                            int paddingLeft = (rect.width() - bitmap.getWidth()) / 2;
                            int paddingTop = (rect.height() - bitmap.getHeight()) / 2;
                            canvas.drawBitmap(bitmap, rect.left + paddingLeft, rect.top + paddingTop, paint);
                        }
                    });

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    // setMargins takes pixels, so this is a 32 px margin on all sides at every
                    // screen density.
                    layoutParams.setMargins(32, 32, 32, 32);
                    calendarContainer.addView(calendarView, layoutParams);
                    // mark the last doneDays days, ending today, as signed
                    for (int i = doneDays; i > 0; i--) {
                        // With doneDays 3 the loop adds today minus two days, then minus one, then
                        // today, oldest first.
                        long millis = System.currentTimeMillis() - (i - 1) * DateUtils.DAY_IN_MILLIS;
                        String date = AppUtils.getDate(millis);
                        signedDates.add(date);
                    }
                    DecorManager.getInstance().setDecorBG(signedDates);
                    // optBoolean yields false when the key is missing, so the button is only
                    // enabled when the server reports the task as done.
                    boolean taskDone = dataObject.optBoolean("task_done");
                    if (taskDone) {
                        transButton.setEnabled(true);
                    }
                    DialogManager.getInstance().dismissDialog();
                } else {
                    DialogManager.getInstance().dismissDialog();
                    Toast.makeText(getApplicationContext(), R.string.failContainSign, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                DialogManager.getInstance().dismissDialog();
                Log.v("notJson", "data format error, is not json");
            }
        }
    };

    @Override
    public void onReceive(String action, int resultCode, Bundle result) {
        super.onReceive(action, resultCode, result);
        NetworkUtils2 networkUtils2 = new NetworkUtils2(this);
        // Any received broadcast triggers this check; only a lost connection dismisses the dialog
        // and shows the network warning.
        if (!networkUtils2.isConnected()) {
            DialogManager.getInstance().dismissDialog();
            Toast.makeText(this, R.string.NetworkAnomalies, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean needsReceiver() {
        return true;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
        // The custom action string that onReceive reacts to; needsReceiver returning true is what
        // turns the receiver on.
        filter.addAction("ACTION_NETWORK_CHANGED");
    }
}
