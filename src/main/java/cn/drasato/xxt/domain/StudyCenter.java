/*
 * Describes one video with its teacher, counts and the viewer's flags, built from a JSON object or
 * from four values. Cover, video and avatar fields are stored without their prefix and joined on
 * read: getCoverMd5 and getVideoMd5 add http, getAvatar adds hd. entityToJSon writes a subset back
 * using the stored, unprefixed values plus http, so an object it builds can be read again by the
 * JSON constructor.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyCenter  implements Serializable{
	private static final long serialVersionUID = 1L;
	public StudyCenter() {
		
	}
	
	/**
	 * info is stored as intro and videoUrl as videoMd5; with http still empty, getVideoMd5 then
	 * returns videoUrl as given.
	 */
	public StudyCenter(int id,String videoName,String info,String videoUrl) {
		this.id = id;
		this.videoName = videoName;
		this.intro = info;
		this.videoMd5 = videoUrl;
	}
	
	public StudyCenter(JSONObject jsonstr) {
		// Missing keys fall back to empty strings, 0 or false.
		this.http = jsonstr.optString("http", "");
		this.hd = jsonstr.optString("hd", "");
		this.id = jsonstr.optInt("id", 0);
		this.videoName = jsonstr.optString("videoName", "");
		this.play = jsonstr.optInt("play", 0);
		this.intro = jsonstr.optString("intro", "");
		this.userName = jsonstr.optString("userName", "");
		this.coverMd5 = jsonstr.optString("coverMd5", "");
		this.videoMd5 = jsonstr.optString("videoMd5", "");
		this.dnd = jsonstr.optInt("dnd", 0);
		this.fav = jsonstr.optInt("fav", 0);
		this.like = jsonstr.optInt("like", 0);
		this.commentCount = jsonstr.optInt("commentCount", 0);
		this.teacherName = jsonstr.optString("teacherName", "");
		this.teacherSubject = jsonstr.optString("teacherSubject", "");
		this.teacherIntro = jsonstr.optString("teacherIntro", "");
		this.avatar = jsonstr.optString("avatar", "");
		// No default is given, so a missing cid becomes 0 through org.json's optInt.
		this.cid = jsonstr.optInt("cid");
		
		this.faved = jsonstr.optBoolean("faved", false);
		this.liked = jsonstr.optBoolean("liked", false);
		this.reported = jsonstr.optBoolean("reported", false);
	}
	
	/**
	 * Prefix joined to coverMd5 and videoMd5 on read; for example http "p/" with coverMd5 "c.jpg"
	 * makes getCoverMd5 return "p/c.jpg".
	 */
	public String http = "";//封面和视频地址前缀
	private String hd;
	public String videoLecturerSchool;
	public int like;
	public String userName;
	public int dnd;
	private String coverMd5;
	private String videoMd5;
	public String teacherIntro;
	public String teacherName;
	public String teacherSubject;
	private String loaclPath;
	public int id;
	private String videoName;
	private int cid;
	public Integer play;
	public String intro; 
	public int fav;
	private String avatar;
	public int commentCount;
	private boolean faved;
	
	private boolean liked;
	
	private boolean reported;
	
	
	public String getCoverMd5() {
		return http + coverMd5;
	}
	public void setCoverMd5(String coverMd5) {
		this.coverMd5 = coverMd5;
	}
	
	public boolean isFaved() {
		return faved;
	}
	public void setFaved(boolean faved) {
		this.faved = faved;
	}
	
	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	/**
	 * Builds the JSON with putOpt, which leaves out any null value such as an unset videoName or
	 * play; on a JSONException it prints the trace and returns null instead of a partial object.
	 */
	public JSONObject entityToJSon() {
		JSONObject param = new JSONObject();
		try {
			param.putOpt("id", id);
			param.putOpt("videoName", videoName);
			param.putOpt("play", play);
			param.putOpt("intro", intro);
			// The userName key receives teacherName, not the userName field.
			param.putOpt("userName", teacherName);
			param.putOpt("coverMd5", coverMd5);
			param.putOpt("videoMd5", videoMd5);
			param.putOpt("dnd", dnd);
			param.putOpt("fav", fav);
			param.putOpt("like", like);
			param.putOpt("http", http);
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}
	
	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	
	/**
	 * Stores the address without the prefix; getVideoMd5 adds http on read.
	 */
	public void setVideoMd5(String videoMd5) {
		this.videoMd5 = videoMd5;
	}

	public String getVideoMd5() {
		return http + videoMd5;
	}
	public String getAvatar() {
		return hd + avatar;
	}
	/**
	 * As with videoMd5, hd is added only on read.
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getLoaclPath() {
		return loaclPath;
	}
	public void setLoaclPath(String loaclPath) {
		this.loaclPath = loaclPath;
	}
	public String getHd() {
		return hd;
	}
	public void setHd(String hd) {
		this.hd = hd;
	}
}
