/*
 * Serializable friend request carrying the request id, the requester's okyId and easemobId,
 * display fields, a remark and a state code.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 好友请求
 */
public class Request implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is the request's own key, separate from the requester's okyId.
	 */
	private Long id;
	/** 请求者的 okayId */
	private Long okyId;
	private String easemobId;
	private String avatar;
	private String name;
	private String remark;
	/** 0 待处理, 1 已接受, 2 已拒绝 */
	private int state;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOkyId() {
		return okyId;
	}

	public void setOkyId(Long okyId) {
		this.okyId = okyId;
	}

	public String getEasemobId() {
		return easemobId;
	}

	public void setEasemobId(String easemobId) {
		this.easemobId = easemobId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any int is stored as given; only 0, 1 and 2 carry the documented meanings, and an unset
	 * request reads as 0.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
