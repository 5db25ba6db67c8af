/*
 * Mutable record of mid, name, lastupdate, two float prices, gonggao and juli, with no behaviour
 * beyond its constructors and accessors. Unlike IndexListViewModel it is not Serializable and
 * keeps its prices as float.
 */
package com.brivevel.dyd.shz.model;

import java.util.Date;

public class MendianHistoryModel {
	
	private String mid;
	private String name;
	private Date lastupdate;
	/**
	 * float here, whereas IndexListViewModel uses double, so copying a price from that class needs
	 * a narrowing cast that can lose precision.
	 */
	private float peisongPrice;
	private float youhuiPrice;
	private String gonggao;
	private String juli;
	
	/**
	 * Leaves every field null or 0 for filling through setters.
	 */
	public MendianHistoryModel(){
		
	}

	/**
	 * gonggao, juli and lastupdate stay null.
	 */
	public MendianHistoryModel(String mid,String name,float peisongPrice,float youhuiPrice){
		this.mid=mid;
		this.name=name;
		this.peisongPrice=peisongPrice;
		this.youhuiPrice=youhuiPrice;
	}
	
	/**
	 * gonggao and juli stay null.
	 */
	public MendianHistoryModel(String mid,String name,Date lastupdate,float peisongPrice,float youhuiPrice){
		this.mid=mid;
		this.name=name;
		this.lastupdate=lastupdate;
		this.peisongPrice=peisongPrice;
		this.youhuiPrice=youhuiPrice;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public float getPeisongPrice() {
		return peisongPrice;
	}

	public void setPeisongPrice(float peisongPrice) {
		this.peisongPrice = peisongPrice;
	}

	public float getYouhuiPrice() {
		return youhuiPrice;
	}

	public void setYouhuiPrice(float youhuiPrice) {
		this.youhuiPrice = youhuiPrice;
	}

	public String getGonggao() {
		return gonggao;
	}

	public void setGonggao(String gonggao) {
		this.gonggao = gonggao;
	}

	public String getJuli() {
		return juli;
	}

	public void setJuli(String juli) {
		this.juli = juli;
	}

}
