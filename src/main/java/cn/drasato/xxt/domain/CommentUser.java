/*
 * Holds one comment, filled either from separate values or from a JSON comment item whose missing
 * keys fall back to empty strings or 0. Two times are kept: createTime as given, and time with its
 * display string timeStr, which setTime sets together through DateUtil.showTime. The JSON
 * constructor fills both from the nested createTime object's time field, while the value
 * constructor fills only createTime.
 */
package cn.drasato.xxt.domain;

import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.SystemUtil;

import org.json.JSONObject;

/**评论
 * 
 */
public class CommentUser {

	private String avatar, userName, content, referContent, title, timeStr;
	private Long userId, id, createTime, referId;
	private String replyTo;
	private long time;
	private int objectId;
	/**
	 * time and timeStr stay at 0 and null here until setTime is called; only createTime receives
	 * the time argument.
	 */
	public CommentUser(Long userId, String avatar, String userName,
			String comment, Long time, Long referId, String replyTo) {
		this.avatar = avatar;
		this.userName = userName;
		this.userId = userId;
		this.createTime = time;
		this.content = comment;
		this.referId = referId;
		this.replyTo = replyTo;
	}

	public CommentUser() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public CommentUser(JSONObject commentItem) {
		// The createTime key holds an object, not a number; its time field feeds both createTime
		// and, through setTime, time and timeStr.
		JSONObject createTime = commentItem.optJSONObject("createTime");
		this.createTime = createTime.optLong("time", 0);
		this.content = commentItem.optString("content", "");
		this.userId = commentItem.optLong("userId", 0);
		this.referId = commentItem.optLong("referId", 0);
		this.replyTo = commentItem.optString("replyTo", "");
		this.referContent = commentItem.optString("referContent", "");
		this.userName = commentItem.optString("userName", "");
		this.title = SystemUtil.optString(commentItem, "title", "");
		this.avatar = SystemUtil.optString(commentItem, "avatar", "");
		// With no default given, a missing id becomes 0 through org.json's optLong.
		this.id = commentItem.optLong("id");
		this.objectId = commentItem.optInt("objectId", 0);
		this.setTime(createTime.optLong("time"));
	}
	
	public String getTitle() {
		return title;
	}

	public String getUserName(){
		return this.userName;
	}
	
    public void setUserName(String userName) {
		this.userName = userName;
	}
    
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Changing time through this setter keeps timeStr matched to it; setTimeStr writes the string
	 * alone and can make the two differ.
	 */
	public void setTime(long time) {
		this.time = time;
		timeStr = DateUtil.showTime(time);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getReferId() {
		return referId;
	}

	public void setReferId(Long referId) {
		this.referId = referId;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getReferContent() {
		return referContent;
	}

	public void setReferContent(String referContent) {
		this.referContent = referContent;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}
}
