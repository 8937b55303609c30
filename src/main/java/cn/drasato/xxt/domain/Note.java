/*
 * Serializable notification record with source portrait and name, issuer, title, HTML content,
 * time, detail, image URL and a source code; it has only getters and setters.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 通知（推送来的一条信件）
 */
public class Note implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized notes readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/** 来源头像 */
	private String portrait;
	/** 来源名称 */
	private String noteName;
	/** 发布人 */
	private String issuer;
	private String title;
	/** 正文（HTML） */
	private String content;
	/** 时间（毫秒字符串） */
	private String time;
	/**
	 * detail and imageUrl have no other handling here; they are plain nullable strings.
	 */
	private String detail;
	private String imageUrl;
	/** 来源 0-5 */
	private int src;

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getNoteName() {
		return noteName;
	}

	public void setNoteName(String noteName) {
		this.noteName = noteName;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getSrc() {
		return src;
	}

	/**
	 * The setter accepts any int; 0 is the default for an unset note and also a value inside the
	 * documented 0-5 range, so the two cannot be told apart.
	 */
	public void setSrc(int src) {
		this.src = src;
	}
}
