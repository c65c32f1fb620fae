package com.talsafen.sfly.data.bean;

/**
 * Speed figures: the totals and the figures per region. Every nested object is made here, so a
 * reply can be copied in without null checks.
 */
public class NetSpeedBean {
	public Total total = new Total();
	public Detail detail = new Detail();

	public static class Total {
		public String ratio_novip;
		public String ratio_vip;
		public String speed_novip;
		public String speed_org;
		public String speed_vip;
	}

	public static class Detail {
		public Speed us = new Speed();
		public Speed eu = new Speed();
		public Speed jp = new Speed();
		public Speed br = new Speed();
		public Speed au = new Speed();
	}

	public static class Speed {
		public String speed_novip;
		public String speed_vip;
		public String speed_org;
	}
}
