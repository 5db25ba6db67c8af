/*
 * Serializable holder for one delivery address: an id (aid), the recipient's name and phone, the
 * detail address, and the province, city and region parts. The four-argument constructor fills
 * only the first four fields and leaves province, city and region null until their setters run,
 * while the no-argument constructor leaves every field null. Being Serializable, an instance can
 * be put into an Intent or Bundle as a Serializable extra, as long as every field stays
 * serializable.
 */
package com.brivevel.dyd.shz.model;

import java.io.Serializable;

public class AddressModel implements Serializable {
	private String aid;
	private String name;
	private String phone;
	private String detailAddress;
	private String province;
	private String city;
	private String region;

	public AddressModel() {
	}

	public AddressModel(String aid, String name, String phone, String detailAddress) {
		this.aid = aid;
		this.name = name;
		this.phone = phone;
		this.detailAddress = detailAddress;
	}

	public String getAid() {
		return aid;
	}
	public void setAid(String aid) {
		this.aid = aid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getDetailAddress() {
		return detailAddress;
	}
	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
}
