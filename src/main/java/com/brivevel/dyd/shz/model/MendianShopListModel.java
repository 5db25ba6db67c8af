/*
 * Describes one product row. id, image, name, spec, price and unit are fixed at construction,
 * while quantity, the activity flag, the daily limit, the old price and the activity number are
 * set later. equals and hashCode use only pid, so two instances with the same pid count as one
 * item in a HashSet or in List.contains and indexOf, even when their quantity or price differ.
 */
package com.brivevel.dyd.shz.model;

public class MendianShopListModel {
	private String pid;
	private String iconUrl;
	private String name;
	private String guige;
	private float price;
	private String jldw;
	private int quantity = 1;//加入购物车时为1件
	private int isActivity;
	private int mrxgsl;//每日限购数量
	private double oldPrice;
	private int hdxh;//活动序号

	public MendianShopListModel(String pid, String iconUrl, String name, String guige, float price, String jldw) {
		this.pid = pid;
		this.iconUrl = iconUrl;
		this.name = name;
		this.guige = guige;
		this.price = price;
		this.jldw = jldw;
	}

	//同一商品条码视为同一商品
	@Override
	public boolean equals(Object o) {
		// The receiver's pid must be non-null, or this throws NullPointerException; a null or
		// foreign argument fails the instanceof test and yields false.
		return o instanceof MendianShopListModel && pid.equals(((MendianShopListModel) o).pid);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals, so hashed collections file equal products under the same
		// bucket.
		return pid.hashCode();
	}

	public String getPid() {
		return pid;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getName() {
		return name;
	}
	public String getGuige() {
		return guige;
	}
	public float getPrice() {
		return price;
	}
	public String getJldw() {
		return jldw;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public int getIsActivity() {
		return isActivity;
	}
	public void setIsActivity(int isActivity) {
		this.isActivity = isActivity;
	}
	public int getMrxgsl() {
		return mrxgsl;
	}
	public void setMrxgsl(int mrxgsl) {
		this.mrxgsl = mrxgsl;
	}
	public double getOldPrice() {
		return oldPrice;
	}
	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}
	public int getHdxh() {
		return hdxh;
	}
	public void setHdxh(int hdxh) {
		this.hdxh = hdxh;
	}
}
