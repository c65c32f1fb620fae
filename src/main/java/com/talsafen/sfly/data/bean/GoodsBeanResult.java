package com.talsafen.sfly.data.bean;

import java.util.List;

/**
 * The goods list reply, parsed by fastjson.
 */
public class GoodsBeanResult {
	public List<GoodsBean> goods;
	public int alipay_channel;
}
