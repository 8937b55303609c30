/*
 * Serializable group record holding owner ids, a version and the list of member links. toJson
 * turns it into a JSON object with a fixed set of keys: valueOf maps null numbers to
 * JSONObject.NULL and textOf maps null strings to "". As a result, every key is present even when
 * fields are unset.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组（服务端保存的环信群组及其成员）
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String easemobGroupId;
	private long ownerOkayId;
	private String ownerEasemobId;
	private long version;
	/** 群成员 */
	private List<ContactGroupLink> links;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEasemobGroupId() {
		return easemobGroupId;
	}

	public void setEasemobGroupId(String easemobGroupId) {
		this.easemobGroupId = easemobGroupId;
	}

	public long getOwnerOkayId() {
		return ownerOkayId;
	}

	public void setOwnerOkayId(long ownerOkayId) {
		this.ownerOkayId = ownerOkayId;
	}

	public String getOwnerEasemobId() {
		return ownerEasemobId;
	}

	public void setOwnerEasemobId(String ownerEasemobId) {
		this.ownerEasemobId = ownerEasemobId;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public List<ContactGroupLink> getLinks() {
		return links;
	}

	public void setLinks(List<ContactGroupLink> links) {
		this.links = links;
	}

	/**
	 * 转为与服务端相同格式的 JSON（id, name, easemobGroupId, ownerOkayId, ownerEasemobId, version,
	 * links[{okayId, name, avatar}]），空值写为 "" 或 JSONObject.NULL，不丢键
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// id is a boxed Long; writing a null value with put would remove the key, so valueOf
		// substitutes JSONObject.NULL.
		obj.put("id", valueOf(id));
		obj.put("name", textOf(name));
		obj.put("easemobGroupId", textOf(easemobGroupId));
		// ownerOkayId and version are primitives, so they are always written as numbers, 0 when
		// unset.
		obj.put("ownerOkayId", ownerOkayId);
		obj.put("ownerEasemobId", textOf(ownerEasemobId));
		obj.put("version", version);
		JSONArray array = new JSONArray();
		// A null links list still produces "links": [].
		if (links != null) {
			for (ContactGroupLink link : links) {
				JSONObject item = new JSONObject();
				// For example, a link with okayId null, name "A" and avatar null becomes
				// {"okayId":null,"name":"A","avatar":""}.
				item.put("okayId", valueOf(link.getOkayId()));
				item.put("name", textOf(link.getName()));
				item.put("avatar", textOf(link.getAvatar()));
				array.put(item);
			}
		}
		obj.put("links", array);
		return obj;
	}

	private static Object valueOf(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static String textOf(String value) {
		return value == null ? "" : value;
	}
}
