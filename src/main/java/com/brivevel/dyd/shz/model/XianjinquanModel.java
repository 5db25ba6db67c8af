/*
 * Mutable record of xjqbh, xjqje, xjqrq and xjqyxq, plus an isChecked flag that the constructor
 * leaves false. The flag changes only through setChecked.
 */
package com.brivevel.dyd.shz.model;

public class XianjinquanModel {
	private String xjqbh;
	private String xjqrq;
	private double xjqje;
	private int xjqyxq;
	private boolean isChecked;
	
	/**
	 * Argument order puts the double amount before the date string, which differs from the field
	 * declaration order.
	 */
	public XianjinquanModel(String xjqbh, double xjqje,String xjqrq, int xjqyxq){
		this.xjqbh = xjqbh;
		this.xjqje = xjqje;
		this.xjqrq = xjqrq;
		this.xjqyxq = xjqyxq;
	}
	
	public String getXjqbh() {
		return xjqbh;
	}
	public void setXjqbh(String xjqbh) {
		this.xjqbh = xjqbh;
	}
	public double getXjqje() {
		return xjqje;
	}
	public void setXjqje(double xjqje) {
		this.xjqje = xjqje;
	}
	public String getXjqrq() {
		return xjqrq;
	}
	public void setXjqrq(String xjqrq) {
		this.xjqrq = xjqrq;
	}
	public int getXjqyxq() {
		return xjqyxq;
	}
	public void setXjqyxq(int xjqyxq) {
		this.xjqyxq = xjqyxq;
	}

	/**
	 * Together with setChecked this follows the bean boolean pattern, so the property name is
	 * "checked".
	 */
	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	
}
