/*
 * Serializable record of an item's id, name, amounts and currencies, payment channel number and
 * flags, all held in public fields.
 */
package com.talsafen.sfly.data.bean;

import java.io.Serializable;

public class GoodsBean implements Serializable {

	/**
	 * Kept at 1L so stored instances stay readable, since Java serialization rejects streams whose
	 * recorded version differs from this value.
	 */
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String amount;
	public String color;
	public String first_pay_gift;
	public String amount_rmb;
	public String amount_org;//原始价格
	public String currency_rmb;
	public String goods;
	public String currency_dollar;
	public String currency;
	public String amount_dollar;
	public String curAmount;
	public String curCurrency;
	public int alipay_channel;
	
	public boolean outlets;

	/**
	 * Prints id, name, amount, color, first_pay_gift and the rmb and dollar fields; amount_org,
	 * curAmount, curCurrency, alipay_channel and outlets are not printed.
	 */
	@Override
	public String toString() {
		return "GoodsBean [id=" + id + ", name=" + name + ", amount=" + amount + ", color=" + color + ", first_pay_gift=" + first_pay_gift
				+ ", amount_rmb=" + amount_rmb + ", currency_rmb=" + currency_rmb + ", goods=" + goods + ", currency_dollar=" + currency_dollar
				+ ", currency=" + currency + ", amount_dollar=" + amount_dollar + "]";
	}
	 
}
