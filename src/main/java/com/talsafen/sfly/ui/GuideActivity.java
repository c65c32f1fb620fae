/*
 * Shows a swipeable intro of six pages before the app's main screens. initPageViews inflates one
 * page per image into pageViews and adds one dot per page. The pager listener then keeps the dots,
 * captions, text size and background in step with the selected page. The start and login buttons
 * appear only on the last page: start opens MainActivity, login opens LoginActivity with a guide
 * flag, and both finish this activity so Back does not return to the intro. onResume and onPause
 * report to MobclickAgent.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

	private ViewPager viewPager;
	private LinearLayout dotsContainer;
	private Button startButton,loginButton;

	private List<View> pageViews;

	private TextView titleText,contentText;
	private ImageView guideImage;
	private ViewPager bgViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.activity_guide);
		viewPager = findViewById(R.id.guide_viewpager);
		dotsContainer = findViewById(R.id.guide_dots);
		startButton = findViewById(R.id.guide_btn);
		loginButton = findViewById(R.id.guide_btn_login);

		titleText = findViewById(R.id.tv_guide_1);
		contentText = findViewById(R.id.tv_guide_2);
		// This uses the same id as viewPager, so it is the same pager, and the backgrounds set in
		// the listener apply to the pager itself.
		bgViewPager = findViewById(R.id.guide_viewpager);
		guideImage = findViewById(R.id.iguide_img);

		// Pages and dots must exist before the adapter is set, because the listener indexes dots
		// by page position.
		initPageViews();
		viewPager.setAdapter(new GuidePagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Exactly one dot ends up selected: the one whose index equals the new position.
				for (int i = 0; i < dotsContainer.getChildCount(); i++) {
					if (i == position)
						dotsContainer.getChildAt(i).setSelected(true);
					else
						dotsContainer.getChildAt(i).setSelected(false);
				}
				// With six dots this is position 5, the logo page.
				if (position == dotsContainer.getChildCount() - 1) {
					startButton.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.VISIBLE);
				} else {
					startButton.setVisibility(View.GONE);
					loginButton.setVisibility(View.GONE);
				}

				// Positions 0 to 4 use 14dip text on white. Position 5 switches to 22dip text and
				// the bg drawable. Any other position leaves the texts unchanged.
				switch (position) {
				case 0:
					titleText.setText(R.string.guide_viewPager_1);
					contentText.setText(R.string.guide_viewPager_1_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0F);
					bgViewPager.setBackgroundResource(R.color.white);
					break;
				case 1:
					titleText.setText(R.string.guide_viewPager_2);
					contentText.setText(R.string.guide_viewPager_2_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0F);
					bgViewPager.setBackgroundResource(R.color.white);
					break;
				case 2:
					titleText.setText(R.string.guide_viewPager_3);
					contentText.setText(R.string.guide_viewPager_3_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0F);
					bgViewPager.setBackgroundResource(R.color.white);
					break;
				case 3:
					titleText.setText(R.string.guide_viewPager_4);
					contentText.setText(R.string.guide_viewPager_4_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0F);
					bgViewPager.setBackgroundResource(R.color.white);
					break;
				case 4:
					titleText.setText(R.string.guide_viewPager_5);
					contentText.setText(R.string.guide_viewPager_5_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0F);
					bgViewPager.setBackgroundResource(R.color.white);
					break;
				case 5:
					titleText.setText(R.string.guide_viewPager_6);
					contentText.setText(R.string.guide_viewPager_6_context);
					contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22.0F);
					bgViewPager.setBackgroundResource(R.drawable.bg);
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginButton.setTextColor(getResources().getColor(
						R.color.color_fba784));
				startLoginActivity();
			}
		});
	}

	/**
	 * The guide flag makes LoginActivity build its title bar and open MainActivity after a
	 * successful login, since this activity finishes here.
	 */
	private void startLoginActivity() {
		Intent i = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("guide", true);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_guide, menu);
		return true;
	}

	private void startMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	private void initPageViews() {

		// The order of this array sets the page order. Its length sets both the page count and the
		// dot count, and the caption switch above expects six entries.
		int[] resImgId = {R.drawable.guide_1game,
				R.drawable.guide_2pc,
				R.drawable.guide_3ad,
				R.drawable.guide_4link, R.drawable.guide_5controlweb,
				R.drawable.logo};

		pageViews = new ArrayList<View>();

		View guideView = null;
		for (int i = 0; i < resImgId.length; i++) {
			guideView = createGuidePage(resImgId[i]);
			pageViews.add(guideView);
		}
		// Dots are added after the pages, using the same length, so dot index i always belongs to
		// page i.
		addDots(resImgId.length);
	}

	private void addDots(int dotCount) {
		for (int i = 0; i < dotCount; i++) {
			View dotView = createDotView();
			dotsContainer.addView(dotView);
		}
		// Selects dot 0 to match the pager's starting page. This needs a dotCount of at least one,
		// or getChildAt returns null.
		dotsContainer.getChildAt(0).setSelected(true);
	}

	private View createDotView() {
		return LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_dot, null);
	}

	private View createGuidePage(int resId) {
		View pageView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.item_guide, null);
		ImageView pageImage = pageView
				.findViewById(R.id.iguide_img);
		pageImage.setImageResource(resId);
		return pageView;
	}

	/**
	 * Serves the prebuilt page views. instantiateItem adds the stored view and returns that same
	 * view as the page key, which is why isViewFromObject compares by identity. destroyItem only
	 * detaches the view: it stays in pages and is attached again when the pager returns to that
	 * position.
	 */
	class GuidePagerAdapter extends PagerAdapter {

		private List<View> pages;

		public GuidePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object o) {
			container.removeView(pages.get(position));
		}
	}
	
	/**
	 * Paired with the MobclickAgent.onPause call below, so the two calls bracket the time this
	 * screen is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
