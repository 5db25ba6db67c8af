/*
 * Mutable record of one order row: ordersId, mendianName, phone, productIcon, productName,
 * totalPrice, quantity, ordersState, ordersTime and peisongPrice, all set by the constructor.
 * fkfs, xjqCount, qrsh and xjqje are filled only through setters. It holds data only, with no
 * validation or derived values.
 */
package com.brivevel.dyd.shz.model;

public class OrdersListModel {
	private String productName;
	private String productIcon;
	private String mendianName;
	private double totalPrice;
	private String ordersState;
	private String phone;
	/**
	 * Held as double, so fractional quantities such as 1.5 are kept.
	 */
	private double quantity;
	private String ordersTime;
	private String ordersId;
	/**
	 * float, while totalPrice is double, so arithmetic mixing them is done in double.
	 */
	private float peisongPrice;
	/**
	 * This field and the three after it are not constructor arguments, so they read 0 or 0.0 until
	 * their setters run.
	 */
	private int fkfs;
	private int xjqCount;
	private int qrsh;
	private double xjqje;
	public int getXjqCount() {
		return xjqCount;
	}
	public void setXjqCount(int xjqCount) {
		this.xjqCount = xjqCount;
	}
	/**
	 * The parameter order differs from the field declaration order. Because seven parameters are
	 * Strings, swapping two of them still compiles and silently stores values in the wrong fields.
	 */
	public OrdersListModel(String ordersId,String mendianName, String phone, String productIcon, String productName,
			double totalPrice,double quantity, String ordersState, String ordersTime,float peisongPrice) {
		super();
		this.ordersId = ordersId;
		this.mendianName = mendianName;
		this.phone = phone;
		this.productIcon = productIcon;
		this.productName = productName;
		this.totalPrice = totalPrice;
		this.quantity = quantity;
		this.ordersState = ordersState;
		this.ordersTime = ordersTime;
		this.peisongPrice = peisongPrice;
	}
	
	public String getOrdersId() {
		return ordersId;
	}

	public void setOrdersId(String ordersId) {
		this.ordersId = ordersId;
	}

	public String getMendianName() {
		return mendianName;
	}
	public void setMendianName(String mendianName) {
		this.mendianName = mendianName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getProductIcon() {
		return productIcon;
	}
	public void setProductIcon(String productIcon) {
		this.productIcon = productIcon;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public double getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	/**
	 * Kept as a raw string, and no set of allowed values is enforced here.
	 */
	public String getOrdersState() {
		return ordersState;
	}
	public void setOrdersState(String ordersState) {
		this.ordersState = ordersState;
	}
	public String getOrdersTime() {
		return ordersTime;
	}
	public void setOrdersTime(String ordersTime) {
		this.ordersTime = ordersTime;
	}
	public float getPeisongPrice() {
		return peisongPrice;
	}
	public void setPeisongPrice(float peisongPrice) {
		this.peisongPrice = peisongPrice;
	}
	public int getFkfs() {
		return fkfs;
	}
	public void setFkfs(int fkfs) {
		this.fkfs = fkfs;
	}
	public int getQrsh() {
		return qrsh;
	}
	public void setQrsh(int qrsh) {
		this.qrsh = qrsh;
	}
	public double getXjqje() {
		return xjqje;
	}
	public void setXjqje(double xjqje) {
		this.xjqje = xjqje;
	}
}
