/*
 * Lays out one or two VIP purchase cards, one on the left and one on the right, each inflated from
 * the same item layout and filled from a GoodsBean. Only the constructors that take beans build
 * cards; the XML constructors leave the view empty until init is called. A tap on a card passes
 * its bean to the listener set through setItemClickListenr. The listener is read at tap time, so
 * it can be set after init.
 */
package com.talsafen.sfly.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.utils.AppUtils;

public class VipGoodsView extends RelativeLayout {
	public static final String TAG = VipGoodsView.class.getSimpleName(); 

	private OnItemClickListener itemClickListener;
	
	private View firstItemView, secondItemView;

	public VipGoodsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VipGoodsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VipGoodsView(Context context, GoodsBean bean1) {
		super(context);
		init(bean1, null);
	}
	
	public VipGoodsView(Context context, GoodsBean bean1, GoodsBean bean2) {
		super(context);
		init(bean1, bean2);
	}
	
	public void init(final GoodsBean bean1, final GoodsBean bean2) {
		
		if(bean1 != null) {
			firstItemView = View.inflate(getContext(), R.layout.view_buy_vip_item_layout, null);
			// color must be a string that Color.parseColor accepts, such as #FF8800, or parsing
			// throws.
			firstItemView.findViewById(R.id.item_layout).setBackgroundColor(Color.parseColor(bean1.color));
			final TextView currency = firstItemView.findViewById(R.id.currency);
			final TextView price = firstItemView.findViewById(R.id.price);
			final TextView price_delete = firstItemView.findViewById(R.id.price_delete);
			// The original price is drawn struck through.
			price_delete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			final TextView currency_delete = firstItemView.findViewById(R.id.currency_delete);
			
			currency_delete.setText(bean1.curCurrency);
			// The struck-through original price and its currency show only for outlets items when
			// the saved user location is CN. INVISIBLE keeps their space so the price row does not
			// shift.
			if(bean1.outlets && "CN".equals(AppPreferences.getInstance().getUserLocation())) {
				price_delete.setVisibility(View.VISIBLE);
				price_delete.setText(bean1.amount_org);
				currency_delete.setVisibility(View.VISIBLE);
			} else {
				price_delete.setVisibility(View.INVISIBLE);
				currency_delete.setVisibility(View.INVISIBLE);
			}
			
			currency.setText(bean1.curCurrency);
			price.setText(bean1.curAmount);
			
			TextView textView = firstItemView.findViewById(R.id.dates);
			// goods is joined directly before the vip_buy_dates text with no separator.
			textView.setText(bean1.goods + getResources().getString(R.string.vip_buy_dates));

			TextView rewardDays = firstItemView.findViewById(R.id.rewardDays);
			// first_pay_gift must be a numeric string, and null or a non-number throws
			// NumberFormatException. When it is 0, the reward view keeps the text from its layout.
			if(Integer.parseInt(bean1.first_pay_gift) != 0 ) {
				rewardDays.setText(getResources().getString(R.string.vip_buy_reward_date, bean1.first_pay_gift));
			}
			
			// Each card is 155 by 140 dp converted to pixels by dip2px, while the 25 top margin is
			// in raw pixels.
			LayoutParams lp1 = new LayoutParams(AppUtils.dip2px(getContext(), 155), AppUtils.dip2px(getContext(), 140));
			lp1.addRule(ALIGN_PARENT_LEFT);
			lp1.addRule(CENTER_VERTICAL);
			lp1.setMargins(0, 25, 0, 0);
			firstItemView.setClickable(true);
			
			firstItemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener may be null, and taps are ignored until one is set.
					if(itemClickListener != null) {
						itemClickListener.onItemClick(bean1);
					}
				}
			});
			addView(firstItemView, lp1);
		}
		
		// Same steps as the first card, but anchored to the right edge so the two cards sit at
		// opposite sides.
		if(bean2 != null) {
			secondItemView = View.inflate(getContext(), R.layout.view_buy_vip_item_layout, null);
			secondItemView.findViewById(R.id.item_layout).setBackgroundColor(Color.parseColor(bean2.color));
			final TextView currency = secondItemView.findViewById(R.id.currency);
			final TextView price = secondItemView.findViewById(R.id.price);
			final TextView price_delete = secondItemView.findViewById(R.id.price_delete);
			price_delete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			final TextView currency_delete = secondItemView.findViewById(R.id.currency_delete);
			
			currency_delete.setText(bean2.curCurrency);
			if(bean2.outlets && "CN".equals(AppPreferences.getInstance().getUserLocation())) {
				price_delete.setVisibility(View.VISIBLE);
				price_delete.setText(bean2.amount_org);
				currency_delete.setVisibility(View.VISIBLE);
			} else {
				price_delete.setVisibility(View.INVISIBLE);
				currency_delete.setVisibility(View.INVISIBLE);
			}
			
			currency.setText(bean2.curCurrency);
			price.setText(bean2.curAmount);
			
			TextView textView = secondItemView.findViewById(R.id.dates);
			textView.setText(bean2.goods + getResources().getString(R.string.vip_buy_dates));

			TextView rewardDays = secondItemView.findViewById(R.id.rewardDays);
			if(Integer.parseInt(bean2.first_pay_gift) != 0 ) {
				rewardDays.setText(getResources().getString(R.string.vip_buy_reward_date, bean2.first_pay_gift));
			}
			
			LayoutParams lp2 = new LayoutParams(AppUtils.dip2px(getContext(), 155), AppUtils.dip2px(getContext(), 140));
			lp2.addRule(ALIGN_PARENT_RIGHT);
			lp2.addRule(CENTER_VERTICAL);
			lp2.setMargins(0, 25, 0, 0);
			
			secondItemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener != null) {
						itemClickListener.onItemClick(bean2);
					}
				}
			});
			
			addView(secondItemView, lp2);
		}
	}
	
	/**
	 * Replaces any earlier listener, and passing null stops taps from being delivered.
	 */
	public void setItemClickListenr(OnItemClickListener l) {
		itemClickListener = l;
	}
	
	/**
	 * Receives the GoodsBean of the card that was tapped.
	 */
	public interface OnItemClickListener {
		public void onItemClick(GoodsBean bean);
	}
}
