/*
 * Holds the logged-in member: user name, password, token and login flag are set in the
 * constructor, and a display name is set afterwards. userName and password have no setters, so
 * changing them needs a new instance, while token, login state and name can change in place.
 */
package com.brivevel.dyd.shz.model;

public class MemberModel {
	private String userName;
	private String password;
	private String token;
	private boolean isLogin;
	private String name;

	public MemberModel(String userName, String password, String token, boolean isLogin) {
		this.userName = userName;
		this.password = password;
		this.token = token;
		this.isLogin = isLogin;
	}

	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public boolean isLogin() {
		return isLogin;
	}
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
