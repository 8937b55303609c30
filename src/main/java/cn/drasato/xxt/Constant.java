/*
 * Collects shared key strings, server response codes and request/intent codes, and computes the
 * cache directories used for per-user media. init must run before any path is read: until then
 * SD_ROOT, VIDEO_PATH and IMG_PATH are null, and getUserPath would build a string such as
 * "null/42". The path helpers all derive from SD_ROOT, so every user's voice and image folders sit
 * under the same root.
 */
package cn.drasato.xxt;

import android.content.Context;
import android.os.Environment;

public class Constant {
    /** 群组相关的常量 */
    public static final String  OKAY_GROUP_CHANGE_MSG         = "OKAY_GROUP_CHANGE_MSG";
    /** 私聊相关的常量 */
    public static final String  OKAY_PRIVATE_CHAT_CHANGE_MSG  = "OKAY_PRIVATE_CHAT_CHANGE_MSG";
    
    public static final String ADDFRIEND_TYPE_FOR_SEARCH = "add_friend_type_for_search";
    public static final String ADDFRIEND_TYPE_FOR_REUQEST = "add_friend_type_for_request";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    
    public static final String TYPE_USERINFO_FROM_CHAT ="type_userinfo_from_chat";
    
    public static final String CUSTOM_MSG_TYPE = "CustomMsgType";
    public static final String SHARE_VIDEO_MESSAGE ="SHARE_VIDEO_MESSAGE";
    
    
    
    // 设备类型
    public static final String device = "";
    
    // 判断当前是否是语音呼叫
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    
    private final static String      U_VOICE_PATH     = "/voice";
    private final static String      U_IMG_PATH       = "/img";
    /**
     * Root cache directory chosen by init; each path field and helper is built from it.
     */
    private static String            SD_ROOT          = null;
    /**
     * Set by init from the storage root; null until then.
     */
    public static String             VIDEO_PATH;
    public static String             IMG_PATH;
  
    /**
     * Contact request and response keys. CODE_* are the integer result codes, while HTTP_SUCCESS
     * is the string form of the success code; TYPE_FREND through TYPE_REQUEST are distinct values
     * from 1 to 5.
     */
    public static final class Contact {

        // 服务器返回数据基础KEY
        public static final int    CODE_SUCCESS           = 0;
        public static final int    CODE_ERROR             = 1;
        public static final int    CODE_WARN              = 2;
        public static final String EM_REQUEST             = "cmd";
        public static final String CMD_ACTION_ADD         = "add";
        public static final String CMD_ACTION_DELETE      = "delete";
        public static final String CMD_ACTION_ACCEPT      = "accept";
        public static final String CONTACT_BUNDLE_CODE    = "code";
        public static final String CONTACT_BUNDLE_DATA    = "data";
        public static final String CONTACT_BUNDLE_LOCAL   = "local";
        public static final String CONTACT_BUNDLE_MSG     = "message";
        public static final String CONTACT_INTENT_KEY     = "contact";
        public static final int    ISFRIEND_YES           = 1;
        public static final int    ISFRIEND_NO            = 0;
        public static final String REQUEST_MSG            = "request_msg";
        public static final String DB_SRC_SCHOOL          = "school";
        public static final String DB_SRC_SELF            = "self";
        public static final String HTTP_SUCCESS  = "0";
        public static final int    TYPE_FREND             = 1;
        public static final int    TYPE_GROUP             = 2;
        public static final int    TYPE_SCHOOL            = 3;
        public static final int    TYPE_SEARCH            = 4;
        public static final int    TYPE_REQUEST           = 5;

        public static final String INFO_TYPE              = "type";
        public static final String INFO_DATA_CONTACT      = "contact";
        public static final String INFO_DATA_REQUEST      = "request";
    }
    /** 请求状态 */
    public static final class Request {
        /**
         * The values 0 to 2 are distinct, so a stored state maps to exactly one of the three.
         */
        public static final int    STATE_DEFAULT          = 0;
        public static final int    STATE_ACCEPT           = 1;
        public static final int    STATE_REJECT           = 2;
    }

    /**
     * START_* request codes and RESULT_* result codes share the values 1 and 2, so a request code
     * and its matching result code compare equal.
     */
    public static final class IntentCode {
        /** 呼叫 requst */
        public static final int    START_REQUEST          = 1;
        /** 呼叫 个人资料 */
        public static final int    START_USERINFO         = 2;

        public static final int    RESULT_REQUEST         = 1;
        public static final int    RESULT_USERINFO        = 2;
    }

    public static void init(Context context) {
        // Uses the external cache directory when external storage is mounted or is not removable,
        // and the internal cache directory otherwise; calling init again recomputes all three
        // fields.
        SD_ROOT = ("mounted".equals(Environment.getExternalStorageState()) || !Environment
                .isExternalStorageRemovable()) ? context.getExternalCacheDir().getPath() : context
                .getCacheDir().getPath();
        // VIDEO_PATH is the root plus "/video" and IMG_PATH the root plus "/img"; a root of /cache
        // gives /cache/video and /cache/img.
        VIDEO_PATH = SD_ROOT + "/video";
        IMG_PATH = SD_ROOT + U_IMG_PATH;

    }

    /**
     * The uid is appended as given with no validation: uid 42 under root /cache gives /cache/42,
     * and getUserVoicePath then gives /cache/42/voice.
     */
    public static String getUserPath(String uid) {
        return SD_ROOT + "/" + uid;
    }

    public static String getUserVoicePath(String uid) {
        return getUserPath(uid) + U_VOICE_PATH;
    }

    public static String getUserImgPath(String uid) {
        return getUserPath(uid) + U_IMG_PATH;
    }


}
