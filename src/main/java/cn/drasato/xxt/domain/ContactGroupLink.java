/*
 * Serializable member entry linking a group id to a contact okayId, along with that member's
 * avatar and name. Group.toJson writes the okayId, name and avatar of each link.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 群组成员（群组与联系人的关联）
 */
public class ContactGroupLink implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long groupId;
	private Long okayId;
	private String avatar;
	private String name;

	public ContactGroupLink() {
	}

	/**
	 * No argument is checked. Group.toJson writes a null okayId as JSON null and a null name or
	 * avatar as an empty string.
	 */
	public ContactGroupLink(Long groupId, Long okayId, String avatar, String name) {
		this.groupId = groupId;
		this.okayId = okayId;
		this.avatar = avatar;
		this.name = name;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
