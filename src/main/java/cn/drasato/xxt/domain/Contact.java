/*
 * Serializable contact record holding server ids (okayId, easemobId), display data, small int
 * codes for role, gender, friendship and type, and a version number; it has only getters and
 * setters.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 联系人（好友、陌生人或请求者）
 */
public class Contact implements Serializable {
	/**
	 * A fixed serialVersionUID keeps already serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * okayId is a boxed Long and can be null, while the primitive int and long fields default to 0
	 * when never set.
	 */
	private Long okayId;
	private String avatar;
	/** 角色 */
	private int role;
	/** 环信id（不带 okay 前缀） */
	private String easemobId;
	/** 0 女, 1 男 */
	private int gender;
	/** 索引字母 */
	private String header;
	/** 0 非好友, 1 好友 */
	private int isFriend;
	private String mobile;
	private String name;
	/** 联系人类型（Constant.Contact.TYPE_*） */
	private int type;
	private String remark;
	private String src;
	/**
	 * version is primitive, so an unset contact reads as version 0.
	 */
	private long version;

	public Contact() {
	}

	public Long getOkayId() {
		return okayId;
	}

	public void setOkayId(Long okayId) {
		this.okayId = okayId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getEasemobId() {
		return easemobId;
	}

	public void setEasemobId(String easemobId) {
		this.easemobId = easemobId;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
