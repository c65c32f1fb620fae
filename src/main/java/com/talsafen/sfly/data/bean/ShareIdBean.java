/*
 * Serializable holder for a share code, two day counts, a count and an open flag.
 */
package com.talsafen.sfly.data.bean;

import java.io.Serializable;

public class ShareIdBean implements Serializable {

	public String code;
	public long days_src;
	public long days_des;
	public long count = 0L;
	public boolean is_open = false;
	
}
