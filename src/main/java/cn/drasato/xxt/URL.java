/*
 * Defines server endpoints as string constants fixed when the class is first loaded, and four
 * helpers that insert a user id into /profile/{uid}/... paths. Constants that take an id, such as
 * the video statistics and school contacts paths, end with a slash so callers append the id
 * directly.
 */
package cn.drasato.xxt;

/**
 * Server endpoints. Every path except ViDEO_COMMENT is built on SERVER_BASE, which the system
 * property xxt.server overrides.
 */
public class URL {

    /**
     * Read once during class initialization, so setting the property after any URL field is first
     * used has no effect on the constants.
     */
    private static final String SERVER_BASE = System.getProperty("xxt.server", "https://app.school-portal.example");

    /** 登录接口 */
    public static final String  LOGIN       = SERVER_BASE + "/login/";

    /** 自动登录接口 */
    public static final String  AUTO_LOGIN  = SERVER_BASE + "/login/token";

    /** 视频 */
    public static final String  ViDEO_LIST  = SERVER_BASE + "/video";
    public static final String  ViDEO_LIST_DETAILS  = SERVER_BASE + "/video/getInfo";
    public static final String  REPY_GET_URL  = SERVER_BASE + "/comment/replies";
    public static final String  MINE_GET_URL  = SERVER_BASE + "/comment/mine";
    public static final String  FAV_GET_URL  = SERVER_BASE + "/video/fav";
    /** 视频统计（点赞、播放、举报、下载），后接视频id */
    public static final String  ViDEO_STATISTICS  = SERVER_BASE + "/video/";
    public static final String  COMMENT_DELETE_URL  = SERVER_BASE + "/comment/delete";
    public static final String  ViDEO_COMMENT  = "http://media-cdn.example/";
    public static final String  ViDEO_LIST_SERACH  = SERVER_BASE + "/comment/search";
    public static final String  ViDEO_REPLY  = SERVER_BASE + "/comment/create";
    /** 公告 */
    public static final String  ANNOUNCEMENT  = SERVER_BASE + "/announcement";
    public static final String  ANNOUNCEMENT_PUSH  = SERVER_BASE + "/announcement/getInfo";
    public static final String  ANNOUNCEMENT_PARENTS  = SERVER_BASE + "/announcement/parents";

    /** 通讯录基类 */
    public static final String  CONTACT_BASE_URL = SERVER_BASE + "/contacts/";
    /** 学校通讯录，后接学校id */
    public static final String  SCHOOL_CONTACTS = CONTACT_BASE_URL + "school/";
    /** 版本更新信息 */
    public static final String  UPDATE_INFO = SERVER_BASE + "/notes/update_info";
    /** 举报用户 */
    public static final String  COMPLAINT = SERVER_BASE + "/complaint";
    /** Me功能个人信息的基类 */
    public static final String  PROFILE = SERVER_BASE + "/profile";

    /** 性别接口 */
    public static String getGenderURL(String uid){
        // The uid is inserted unencoded: uid 42 gives SERVER_BASE + "/profile/42/gender", and a
        // null uid yields "/profile/null/gender"; the other helpers follow the same pattern.
        return SERVER_BASE+"/profile/"+uid+"/gender";
    }
    /** 密码接口 */
    public static String getPWDURL(String uid){
        return SERVER_BASE+"/profile/"+uid+"/passwd";
    }
    
    /** 收藏接口 */
    public static String getFavURL(String uid){
        return SERVER_BASE+"/profile/"+uid+"/fav";
    }
    /** 头像接口 */
    public static String getAvatarURL(String uid){
        // Shares the /profile/{uid} prefix with the gender, password and favourites helpers,
        // whereas FAV_GET_URL is a separate /video/fav endpoint.
        return SERVER_BASE+"/profile/"+uid+"/avatar";
    }
}
