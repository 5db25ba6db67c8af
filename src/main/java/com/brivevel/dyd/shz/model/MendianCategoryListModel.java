/*
 * One entry of a two-level category list. name and cid are fixed at construction; the flags, icon
 * name and parentCid are set afterwards through setters. The booleans start false and the strings
 * start null. As a result, a new entry counts as not top-level, not selected and not expanded
 * until a caller says otherwise.
 */
package com.brivevel.dyd.shz.model;

public class MendianCategoryListModel {
	private String name;
	private String cid;
	private boolean categoryTree;//是否顶级分类
	private String lmtpmc;//分类图标名称
	private String parentCid;
	private boolean selected;
	private boolean secondeTreeShow;//是否展开了二级分类

	public MendianCategoryListModel(String name, String cid) {
		this.name = name;
		this.cid = cid;
	}

	public String getName() {
		return name;
	}
	public String getCid() {
		return cid;
	}
	public boolean isCategoryTree() {
		return categoryTree;
	}
	public void setCategoryTree(boolean categoryTree) {
		this.categoryTree = categoryTree;
	}
	public String getLmtpmc() {
		return lmtpmc;
	}
	public void setLmtpmc(String lmtpmc) {
		this.lmtpmc = lmtpmc;
	}
	public String getParentCid() {
		return parentCid;
	}
	public void setParentCid(String parentCid) {
		this.parentCid = parentCid;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isSecondeTreeShow() {
		return secondeTreeShow;
	}
	public void setSecondeTreeShow(boolean secondeTreeShow) {
		this.secondeTreeShow = secondeTreeShow;
	}
}
