/*
 * Serializable holder for one list entry: mid, name, startTime and endTime, juli, peisongPrice,
 * youhuiPrice, iconUrl, gonggao, lastupdate and several scoring and status fields. Each of the
 * three constructors fills a different subset, and every other field keeps its Java default until
 * a setter runs. Being Serializable lets it travel as an Intent extra, as the push receiver sends
 * it.
 */
package com.brivevel.dyd.shz.model;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so the serialization identity is derived from the class
 * structure, and adding or removing fields changes it.
 */
public class IndexListViewModel implements Serializable{
	private String mid;
	private String name;
	private String startTime;
	private String endTime;
	private String juli;
	private double peisongPrice;
	private double youhuiPrice;
	private String iconUrl;
	private String gonggao;
	/**
	 * Set only by the second constructor or setLastupdate, so it is otherwise null.
	 */
	private Date lastupdate;
	private double qsje;
	private String hpl;
	private String ddzs;
	/**
	 * outRange, isHui and isJuan are boxed, so they start null, and unboxing a getter result into
	 * an int throws until a setter has run.
	 */
	private Integer outRange;
	private double star;
	private Integer isHui;
	private Integer isJuan;
	/**
	 * Primitive int, so getYyzt returns 0 when it was never set.
	 */
	private int yyzt;
	
	/**
	 * The float arguments widen to double exactly, so 0.1f is stored as 0.10000000149011612, not
	 * 0.1.
	 */
	public IndexListViewModel(String mid,String name,float peisongPrice,float youhuiPrice){
		this.mid=mid;
		this.name=name;
		this.peisongPrice=peisongPrice;
		this.youhuiPrice=youhuiPrice;
	}
	
	/**
	 * Same as the float constructor, but it also records lastupdate.
	 */
	public IndexListViewModel(String mid,String name,Date lastupdate,float peisongPrice,float youhuiPrice){
		this.mid=mid;
		this.name=name;
		this.lastupdate=lastupdate;
		this.peisongPrice=peisongPrice;
		this.youhuiPrice=youhuiPrice;
		
	}
	
	/**
	 * The only constructor that sets startTime, endTime, juli and iconUrl. The push receiver calls
	 * it with juli and iconUrl null.
	 */
	public IndexListViewModel(String mid, String name, String startTime, String endTime, String juli,
			double peisongPrice, double youhuiPrice,String iconUrl) {
		super();
		this.mid = mid;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.juli = juli;
		this.peisongPrice = peisongPrice;
		this.youhuiPrice = youhuiPrice;
		this.iconUrl = iconUrl;
	}


	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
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

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getJuli() {
		return juli;
	}

	public void setJuli(String juli) {
		this.juli = juli;
	}

	

	public double getPeisongPrice() {
		return peisongPrice;
	}

	public void setPeisongPrice(double peisongPrice) {
		this.peisongPrice = peisongPrice;
	}

	public double getYouhuiPrice() {
		return youhuiPrice;
	}

	public void setYouhuiPrice(double youhuiPrice) {
		this.youhuiPrice = youhuiPrice;
	}

	public String getGonggao() {
		return gonggao;
	}

	public void setGonggao(String gonggao) {
		this.gonggao = gonggao;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public double getQsje() {
		return qsje;
	}

	public void setQsje(double qsje) {
		this.qsje = qsje;
	}

	public String getDdzs() {
		return ddzs;
	}

	public void setDdzs(String ddzs) {
		this.ddzs = ddzs;
	}

	/**
	 * May return null, see the field note.
	 */
	public Integer getOutRange() {
		return outRange;
	}

	public void setOutRange(Integer outRange) {
		this.outRange = outRange;
	}

	public String getHpl() {
		return hpl;
	}

	public void setHpl(String hpl) {
		this.hpl = hpl;
	}

	public double getStar() {
		return star;
	}

	public void setStar(double star) {
		this.star = star;
	}

	public Integer getIsHui() {
		return isHui;
	}

	public void setIsHui(Integer isHui) {
		this.isHui = isHui;
	}

	public Integer getIsJuan() {
		return isJuan;
	}

	public void setIsJuan(Integer isJuan) {
		this.isJuan = isJuan;
	}

	/**
	 * Returns 0 when never set.
	 */
	public int getYyzt() {
		return yyzt;
	}

	public void setYyzt(int yyzt) {
		this.yyzt = yyzt;
	}
}
