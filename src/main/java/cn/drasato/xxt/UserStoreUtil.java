/*
 * Saves and loads the current user as one JSON string in Config's users entry: saveXXTUser stores
 * XXTUser.toJson, and getXXTUser parses it back into a new XXTUser.
 */
package cn.drasato.xxt;

import android.content.Context;

import cn.drasato.xxt.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStoreUtil {

    public static final String KEY_DATA = "DATA";
    public static final String KEY_UID  = "UID";

    /**
     * Returns null when nothing is stored, the text is blank, or parsing throws; exceptions are
     * printed, not rethrown.
     */
    public static XXTUser getXXTUser(Context mContext) {
        XXTUser xxtUser = null;
        try {
            JSONObject object = getUser(mContext);
            xxtUser = object == null ? null : new XXTUser(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xxtUser;
    }

    public static void saveXXTUser(Context mContext, XXTUser xxtUser) {
        // A null user throws NullPointerException here.
        saveUser(mContext, xxtUser.toJson());
    }

    /**
     * putOpt skips null values, so a null uid or data leaves that key out.
     */
    private static JSONObject getUserJson(String uid, JSONObject userjson) throws JSONException {
        JSONObject object = new JSONObject();
        object.putOpt(KEY_UID, uid);
        object.putOpt(KEY_DATA, userjson);
        return object;
    }

    private static JSONObject getUser(Context mContext) throws JSONException {
        String userstr = Config.getInstance(mContext).getUsers();
        return !StringUtils.isBlank(userstr) ? new JSONObject(userstr) : null;
    }

    public static void removeUser(Context mContext) {
        // Stores "" rather than removing the key; getUser reads that as no user.
        Config.getInstance(mContext).setUsers("");
    }

    private static void saveUser(Context mContext, String obj) {
        // A null string is ignored, leaving the previous user stored.
        if (obj != null) {
            Config.getInstance(mContext).setUsers(obj);
        }
    }
}
