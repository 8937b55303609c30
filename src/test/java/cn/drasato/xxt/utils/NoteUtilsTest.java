/*
 * Tests NoteUtils.parseJsonToNote together with NoteDao. The parse helper stores one note from a
 * JSON notice and reads back the newest stored note of the same src, which is then checked for its
 * name and time. The notice JSON uses unquoted keys and single-quoted strings, which org.json
 * accepts. One test also saves notes directly to check the order and the page size of 15.
 */
package cn.drasato.xxt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.db.NoteDao;
import cn.drasato.xxt.domain.Note;

/** 推送通知的解析：来源名称、时间 */
@RunWith(RobolectricTestRunner.class)
public class NoteUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private XXTUser user;

    @Before
    public void setUp() {
        TestApp.reset();
        user = TestApp.login("10001", "123456");
    }

    /** 存下一条通知，返回该来源最新的一条 */
    private Note parse(String json, String msgId) throws Exception {
        JSONObject o = new JSONObject(json);
        NoteUtils.parseJsonToNote(o, app, msgId);
        // Index 0 is the newest note for this src.
        return new NoteDao(app).getNoteListBySrc(o.optInt("src")).get(0);
    }

    @Test
    public void noteNameFollowsTheSource() throws Exception {
        String[] names = { "海淀区实验小学", "优课平台", "海淀区", "北京市市辖区", "北京市", "三年级一班" };
        // Sources 0 to 5 each give a different name taken from the user's profile.
        for (int src = 0; src < 6; src++) {
            assertEquals(names[src], parse("{src:" + src + "}", "M" + src).getNoteName());
        }
        // 班级名没有“班”字时补上，与通知频道的名称一致
        JSONObject profile = new JSONObject(user.toJson());
        profile.getJSONArray("klasses").getJSONObject(0).put("className", "二");
        UserStoreUtil.saveXXTUser(app, new XXTUser(profile.toString()));
        // A class name of "二" becomes "三年级二班": the grade and "班" are added around it.
        assertEquals("三年级二班", parse("{src:5}", "M6").getNoteName());
        // 没有教务（directors）数据的用户：区里的通知照样存下，名称为空
        profile.remove("directors");
        UserStoreUtil.saveXXTUser(app, new XXTUser(profile.toString()));
        assertNull(parse("{src:2,title:'区通知'}", "M7").getNoteName());
        // 6 notes from the loop, plus M6 and M7, make 8. So the note with no name was still saved.
        assertEquals(8, new NoteDao(app).getNoteListByPage(0).size());
    }

    @Test
    public void storedNotesComeBackWithTheirTimeAndFifteenToAPage() {
        NoteDao dao = new NoteDao(app);
        // Sixteen notes with times 1428408000000 through 1428408000015.
        for (int i = 0; i < 16; i++) {
            Note note = new Note();
            note.setTime(String.valueOf(1428408000000L + i));
            dao.saveNote(note);
        }
        // The first note listed is the first one saved.
        assertEquals("1428408000000", dao.getNoteList().get(0).getTime());
        Cursor first = dao.getCursorByPage(0);
        Cursor second = dao.getCursorByPage(1);
        // Page 0 holds 15 notes and page 1 the one remaining. Both cursors are closed after
        // counting.
        assertEquals(15, first.getCount());
        assertEquals(1, second.getCount());
        first.close();
        second.close();
    }

    @Test
    public void timeIsThePublishTimeForMIdsElseTheCheckTimeElseNow() throws Exception {
        // publishTime and checkTime are strings that hold JSON objects with a time field.
        String times = "publishTime:'{\"time\":1428408000000}',checkTime:'{\"time\":1428494400000}'";
        // Id "m100" takes the publish time.
        assertEquals("1428408000000", parse("{src:0," + times + "}", "m100").getTime());
        // Id "200" takes the check time instead.
        assertEquals("1428494400000", parse("{src:1," + times + "}", "200").getTime());
        long before = System.currentTimeMillis();
        // A publishTime with no time field, and an empty message id, both fall back to the current
        // time. The before and after bounds check this without a fixed value.
        String noTime = parse("{src:2,publishTime:'{}'}", "M300").getTime();
        String noId = parse("{src:3," + times + "}", "").getTime();
        long after = System.currentTimeMillis();
        for (String t : new String[] { noTime, noId }) {
            assertTrue(t, Long.parseLong(t) >= before && Long.parseLong(t) <= after);
        }
    }
}
