/*
 * Turns a pushed notice in JSON into a stored Note and opens the notice list once it is saved.
 * parseJsonToNote copies the plain fields. setNoteName labels the note from its src code with the
 * stored user's school, area or class data. setNoteTime picks a timestamp by the first letter of
 * msgId. setHeadImg maps the same src codes to a header image, and a code outside 0 to 5 leaves
 * the name or image unset.
 */
package cn.drasato.xxt.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.drasato.xxt.ApplicationContext;
import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.db.NoteDao;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.fragment.HomeMessageFragment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteUtils {

    private final static String TAG = "NoteUtils";
    /**
     * Values of the notice's "src" field; the area, city and province levels share one header
     * image.
     */
    public static final int SCHOOL_ADMIN = 0;
    public static final int PLATFORM_ADMIN = 1;
    public static final int AREA_ADMIN = 2;
    public static final int CITY_ADMIN = 3;
    public static final int PROVINCE_ADMIN = 4;
    public static final int TEACHER = 5;


    /**
     * Note name follows src: school name, platform string, area keys "3"/"2"/"1" for area, city
     * and province, or grade plus class for a teacher. A missing area map leaves the name null.
     */
    public static void setNoteName(Note note, int src) {
        if (note != null) {
            // The stored user is read on every call, so the name follows whichever user is stored
            // when the note is parsed.
            XXTUser xxtUser = UserStoreUtil.getXXTUser(ApplicationContext.getInstance());
            switch (src) {
                case SCHOOL_ADMIN:
                    note.setNoteName(xxtUser.getSchoolName());
                    break;
                case PLATFORM_ADMIN:
                    String name = ApplicationContext.getInstance().getResources().getString(R.string.okay_platform);
                    note.setNoteName(name);
                    break;
                case AREA_ADMIN:
                    note.setNoteName(xxtUser.getDirectorsAreaName() == null ? null : xxtUser.getDirectorsAreaName().get("3"));
                    break;
                case CITY_ADMIN:
                    note.setNoteName(xxtUser.getDirectorsAreaName() == null ? null : xxtUser.getDirectorsAreaName().get("2"));
                    break;
                case PROVINCE_ADMIN:
                    note.setNoteName(xxtUser.getDirectorsAreaName() == null ? null : xxtUser.getDirectorsAreaName().get("1"));
                    break;
                case TEACHER:
                    String className = xxtUser.getClassName();
                    String classLetter = ApplicationContext.getInstance().getString(R.string.class_letter);
                    // 与通知频道（ContactNoticeActivity）的名称一致：没有“班”字时补上
                    if (className != null && !className.contains(classLetter)) {
                        // Grade name and class name are then joined with no separator between
                        // them.
                        className += classLetter;
                    }
                    note.setNoteName(xxtUser.getGradeName() + className);
                    break;
                default:
                    break;
            }
        }
    }

    public static void setNoteTime(Note note, JSONObject jsonObject, String msgId) {
        if (note != null && jsonObject != null) {
            if (TextUtils.isEmpty(msgId) || "null".equals(msgId)) {//msgId有时候为空串有时候为null
                note.setTime(String.valueOf(new Date().getTime()));//没有时间时设成当前时间
            } else {
                String miniNoteId = "M";
                JSONObject time = null;
                //msgId以M开头时取发布时间，否则取检查时间
                if (miniNoteId.equalsIgnoreCase(msgId.substring(0, 1))) {
                    // publishTime and checkTime hold a JSON object encoded as text. optString with
                    // a null fallback gives null when the key is absent, while a JSON null comes
                    // back as the text "null", so both are checked.
                    String timeString = jsonObject.optString("publishTime", null);
                    if (timeString != null && !"null".equals(timeString)) {
                        try {
                            // A parse failure is printed and leaves time null, which falls back to
                            // the current time below.
                            time = new JSONObject(timeString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    String timeString = jsonObject.optString("checkTime", null);
                    if (timeString != null && !"null".equals(timeString)) {
                        try {
                            time = new JSONObject(timeString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The stored time is a string: either the server's "time" value as given or the
                // current milliseconds since the epoch.
                if (time != null && !TextUtils.isEmpty(time.optString("time"))) {
                    note.setTime(time.optString("time"));
                } else {
                    note.setTime(String.valueOf(new Date().getTime()));//没有时间时设成当前时间
                }
            }
        }
    }

    /**
     * An unknown src leaves the ImageView showing what it already had.
     */
    public static void setHeadImg(ImageView iv, int src, Context context) {

        switch (src) {
            case SCHOOL_ADMIN:
                iv.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.school_head));
                break;

            case PLATFORM_ADMIN:
                iv.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.okay_head));
                break;
            case AREA_ADMIN:
            case CITY_ADMIN:
            case PROVINCE_ADMIN:
                iv.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.education_head));
                break;
            case TEACHER:
                iv.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.class_head));
                break;
            default:
                break;
        }
    }


    /**
     * 把通知的内容赋值给Note并存储到本地
     *
     * @param jsonObject
     * @param context
     * @param msgId
     */
    public static void parseJsonToNote(JSONObject jsonObject, Context context, String msgId) {
        if (jsonObject != null) {
            // The DAO uses the application context; the given context is used only to start the
            // activity.
            NoteDao noteDao = new NoteDao(ApplicationContext.getInstance());
            // Any exception while building or saving ends handling silently, with no count change
            // or navigation.
            try {
                Note entity = new Note();
                entity.setIssuer(jsonObject.optString("publisher"));
                entity.setContent(jsonObject.optString("content"));
                // optInt gives 0 when src is missing, which is SCHOOL_ADMIN, so such a note is
                // named after the school.
                entity.setSrc(jsonObject.optInt("src"));
                NoteUtils.setNoteName(entity, jsonObject.optInt("src"));//设置来源名称
                NoteUtils.setNoteTime(entity, jsonObject, msgId);//设置时间
                String imgUrl = StringUtils.getImgUrl(jsonObject.optString("content"));
                entity.setImageUrl(imgUrl);
                entity.setTitle(jsonObject.optString("title"));//设置标题
                boolean b = noteDao.saveNote(entity);
                if (b) {
                    // The unread counter rises only when the save succeeds.
                    HomeMessageFragment.unreadNoteCount += 1;
                    LogUtils.d(TAG, "note save success");
                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK lets the start work from a non-Activity context. CLEAR_TOP closes
                    // activities above an existing MainActivity in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("isShowNote", true);//首页据此显示通知列表
                    // Navigation happens only when MainActivity reports a login and the app is
                    // running; otherwise the note is just stored and counted.
                    if (MainActivity.isLogin && SystemUtil.isAppRunning(ApplicationContext.getInstance())) {
                        context.startActivity(intent);
                    }
                }
            } catch (Exception e) {//不要崩溃
            }
        }
    }
}
