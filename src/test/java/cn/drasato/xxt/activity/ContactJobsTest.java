/*
 * Tests the contacts screens under Robolectric with a screen height of 800dp. setUp only resets
 * the app; most tests then log in and open the contacts tab, and drive profiles, search, friend
 * requests and the school directory from there. Text helpers find views by their visible text and
 * click the nearest clickable view at or above it, so buttons are pressed by the label a user
 * sees. Server state is set up and checked through TestApp.call on REST paths, and a helper
 * creates friend requests on the server and then waits until the contact is known locally. Intents
 * the app starts are taken from TestApp.nextIntent and either started with TestApp.start or
 * delivered to the home controller.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.service.impl.ContactServiceImpl;

/** K2 联系人资料，K3 查找并加好友，K5 新的朋友，K6 学校通讯录 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactJobsTest {

    /**
     * Kept as a controller, not just the activity, so tests can deliver new intents and results to
     * home; set by contactsTab and left unset in tests that skip it.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        // Only resets; each test chooses its own account and whether to log in.
        TestApp.reset();
    }

    /** 登录后打开首页的通讯录标签，等好友列表加载完 */
    private ListView contactsTab(String account) {
        home = TestApp.loginToHome(account, "123456");
        home.get().findViewById(R.id.main_tab_contacts).performClick();
        final ListView list = (ListView) home.get().findViewById(R.id.con_contacts_list);
        // The list turning visible is what the tests take as the friend list having loaded.
        TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** 点一下显示这段文字的地方（点到的是文字所在的、能点的那一层视图） */
    private static void click(Activity screen, String text) {
        // Searches the whole window for visible TextViews whose text equals the string; the
        // assertion, with the text as its message, requires exactly one match so the click is
        // unambiguous.
        List<View> found = new ArrayList<View>();
        find(screen.getWindow().getDecorView(), text, found);
        assertEquals(text, 1, found.size());
        View v = found.get(0);
        // The label may not be clickable itself, so the click goes to the first clickable view at
        // or above it, such as the row or button around it.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static void find(View v, String text, List<View> found) {
        // Hidden views and everything under them are skipped, so text inside GONE or INVISIBLE
        // containers never matches.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                found.add(v);
            }
            // The ViewGroup check sits in the loop condition, so leaf views have no children
            // visited.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    private static List<String> texts(Activity screen, int id) {
        return TestApp.texts(screen.findViewById(id));
    }

    /** 赵静（10006）发来好友请求，像聊天服务那样送到首页；返回请求的 id */
    private static long requestFromZhaoJing() throws Exception {
        // Creates the request on the server from 10006 to 10001, with a message, and reads the new
        // request's id from data.id.
        long id = TestApp.call("POST", "/contacts/add", new JSONObject().put("from", 10006).put("to", 10001)
                .put("msg", "我是赵小红的妈妈")).getJSONObject("data").getLong("id");
        // Waits until the local contact store knows user 10006, which the tests take as the
        // request having reached home; callers must already be logged in as 10001.
        final ContactServiceImpl contacts = new ContactServiceImpl(RuntimeEnvironment.getApplication());
        TestApp.waitFor(() -> contacts.findById(10006L) != null);
        return id;
    }

    @Test
    public void friendProfileReportsAndDeletesTheFriend() {
        final ListView list = contactsTab("10001");
        // Child 0 is the letter heading, so child 1 is the first friend, whose profile opens.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = TestApp.nextIntent();
        ContactUserInfoActivity profile = (ContactUserInfoActivity) TestApp.start(opened);
        assertEquals(Arrays.asList("李强"), texts(profile, R.id.tv_name));
        assertEquals(Arrays.asList("10002"), texts(profile, R.id.tv_contactId));
        assertEquals(Arrays.asList("发消息", "私聊"), texts(profile, R.id.ll_bottom_container1));
        // The private-chat button must open chat with the prefixed id okay10002, while the
        // add-friend bar stays hidden for an existing friend.
        click(profile, "私聊");
        assertEquals("okay10002", TestApp.nextIntent().getStringExtra("userId"));
        assertEquals(View.GONE, profile.findViewById(R.id.ll_bottom_container3).getVisibility());

        // The delete icon opens a popup menu; its report item leads to the complaint screen with
        // the bare id 10002 as a long extra.
        profile.findViewById(R.id.iv_del_contact).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contact_userinfo_report).performClick();
        Intent complaint = TestApp.nextIntent();
        assertEquals(MsgComplaintActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals(10002L, complaint.getLongExtra(MsgComplaintActivity.EXTRA_OKAY_ID, 0));

        // The same menu's delete item asks for confirmation; after ok the profile finishes and its
        // result code is handed to home by hand, since Robolectric does not deliver results by
        // itself.
        profile.findViewById(R.id.iv_del_contact).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contact_userinfo_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        TestApp.waitFor(profile::isFinishing);
        shadowOf(home.get()).receiveResult(opened, shadowOf(profile).getResultCode(), null);

        // Home reloads: the footer drops to one contact, only one heading and name remain, and the
        // server list no longer contains the deleted friend.
        TestApp.waitFor(() -> TestApp.texts(list).contains("1位联系人"));
        assertEquals(Arrays.asList("Z", "张敏", "1位联系人"), TestApp.texts(list));
        assertFalse(TestApp.call("GET", "/contacts/self/10001", null).toString().contains("李强"));
    }

    @Test
    public void findAUserByIdAndSendAFriendRequest() {
        contactsTab("10001");
        home.get().findViewById(R.id.con_add_friend).performClick();
        ContactSearchActivity search = (ContactSearchActivity) TestApp.next();
        ((TextView) search.findViewById(R.id.con_contacts_search)).setText("10007");
        // Lets the text-change handling run before the search button is pressed.
        idle();
        search.findViewById(R.id.con_find_friend).performClick();
        // nextScreen polls for the intent because the search result arrives asynchronously.
        ContactSearchResultActivity results = (ContactSearchResultActivity) nextScreen();
        ListView found = (ListView) results.findViewById(R.id.con_reuslt_list);
        idle();
        // A result row shows the name, then the phone number.
        assertEquals(Arrays.asList("孙磊", "13800000007"), TestApp.texts(found));

        found.performItemClick(found.getChildAt(0), 0, 0);
        ContactUserInfoActivity profile = (ContactUserInfoActivity) TestApp.next();
        assertEquals(Arrays.asList("孙磊"), texts(profile, R.id.tv_name));
        // For a user who is not a friend the friend action bar is hidden and the add-friend button
        // is offered instead.
        assertEquals(View.GONE, profile.findViewById(R.id.ll_bottom_container1).getVisibility());
        click(profile, "添加朋友");
        ContactSendRequestActivity send = (ContactSendRequestActivity) TestApp.next();
        ((TextView) send.findViewById(R.id.con_request_content)).setText("我是王小明的妈妈");
        click(send, "发送");

        // The one-element array lets the lambda keep the intent it polls; that intent is then
        // given to home as a new intent, and the toast confirms the request.
        final Intent[] next = new Intent[1];
        TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null);
        home.newIntent(next[0]);
        assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());

        // 孙磊（10007）不在线；退出后他登录，请求送到他的首页
        TestApp.launch(SettingActivity.class, new Intent()).findViewById(R.id.bt_logout).performClick();
        TestApp.nextIntent(); // 退出后回到的登录页
        TestApp.loginToHome("10007", "123456");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("王丽,请求添加您为好友", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("我是王小明的妈妈", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void searchSuggestsCachedIdsAndRefusesOwnIdEmptyInputAndUnknownIds() {
        contactsTab("10001");
        home.get().findViewById(R.id.con_add_friend).performClick();
        final ContactSearchActivity search = (ContactSearchActivity) TestApp.next();
        TextView box = (TextView) search.findViewById(R.id.con_contacts_search);
        // A typed prefix shows cached suggestions as name and phone pairs, here two users.
        box.setText("1000");
        idle();
        assertEquals(Arrays.asList("李强", "13800000002", "张敏", "13800000003"), texts(search, R.id.con_search_list));

        // Empty input, the own id and an unknown id are each refused: the first two with a toast,
        // the last with the hint view, and no screen is requested by the end.
        box.setText("");
        search.findViewById(R.id.con_find_friend).performClick();
        assertEquals("请输入要查找的账号", ShadowToast.getTextOfLatestToast());
        box.setText("10001");
        idle();
        search.findViewById(R.id.con_find_friend).performClick();
        assertEquals("不能添加自己为好友", ShadowToast.getTextOfLatestToast());
        box.setText("99999");
        idle();
        search.findViewById(R.id.con_find_friend).performClick();
        TestApp.waitFor(() -> search.findViewById(R.id.con_search_hint).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("没有找到该用户"), texts(search, R.id.con_search_hint));
        assertEquals(null, TestApp.nextIntent());
    }

    @Test
    public void aSearchPressedBeforeTheLastSuggestionsArriveAndATapOnASuggestionFindTheirOwnUser() {
        contactsTab("10001");
        home.get().findViewById(R.id.con_add_friend).performClick();
        final ContactSearchActivity search = (ContactSearchActivity) TestApp.next();
        TextView box = (TextView) search.findViewById(R.id.con_contacts_search);
        box.setText("100");
        idle();
        // The search is pressed right after the text becomes 1000, with no idle, so it overlaps
        // the suggestions for 1000; the test still expects the hint and no screen.
        box.setText("1000");
        search.findViewById(R.id.con_find_friend).performClick();
        TestApp.waitFor(() -> search.findViewById(R.id.con_search_hint).getVisibility() == View.VISIBLE);
        assertNull(TestApp.nextIntent());

        // 查找没有结果之后点还显示着的联想
        ListView suggestions = (ListView) search.findViewById(R.id.con_search_list);
        assertEquals(Arrays.asList("李强", "13800000002", "张敏", "13800000003"), TestApp.texts(suggestions));
        // Row 1 is the second name-and-phone pair, so the profile must be that row's user and not
        // a result of the last search.
        suggestions.performItemClick(suggestions.getChildAt(1), 1, 0);
        assertEquals(Arrays.asList("张敏"), texts(TestApp.next(), R.id.tv_name));
    }

    @Test
    public void aRequestAlreadyAnsweredElsewhereIsNotShownAccepted() throws Exception {
        contactsTab("10001");
        long id = requestFromZhaoJing();
        // The request is given state 2 on the server before the screen loads, so the list still
        // offers the accept button; pressing it must report the request as handled, keep the
        // button and add no friend.
        TestApp.call("PUT", "/contacts/accept/" + id, new JSONObject().put("state", 2));
        // Built directly with Robolectric instead of opened from home.
        ContactAddFriendActivity requests = Robolectric.buildActivity(ContactAddFriendActivity.class).setup().get();
        final ListView rows = (ListView) requests.findViewById(R.id.con_friends_list);
        TestApp.waitFor(() -> TestApp.texts(rows).contains("赵静"));

        click(requests, "通过验证");
        TestApp.waitFor(() -> "请求已处理".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.texts(rows).contains("通过验证"));
        assertFalse(TestApp.call("GET", "/contacts/self/10001", null).toString().contains("赵静"));
    }

    @Test
    public void closedNewFriendsScreensLeaveNoRequestThreads() {
        TestApp.login("10001", "123456");
        // Counts live Volley dispatcher threads first; three screens are built and destroyed, and
        // the count must fall back to at most the starting value.
        final int before = volleyThreads();
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(ContactAddFriendActivity.class).setup().pause().stop().destroy();
        }
        TestApp.waitFor(() -> volleyThreads() <= before);
    }

    /**
     * NetworkDispatcher and CacheDispatcher are the threads a started Volley RequestQueue runs, so
     * their number shows how many queues are still alive.
     */
    private static int volleyThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void acceptingANewFriendRequestMakesThemAFriend() throws Exception {
        final ListView list = contactsTab("10001");
        requestFromZhaoJing();
        // con_friend_space opens the new-friends screen, whose title counts pending requests in
        // brackets.
        home.get().findViewById(R.id.con_friend_space).performClick();
        ContactAddFriendActivity requests = (ContactAddFriendActivity) TestApp.next();
        final ListView rows = (ListView) requests.findViewById(R.id.con_friends_list);
        TestApp.waitFor(() -> TestApp.texts(rows).contains("赵静"));
        assertEquals(Arrays.asList("新的朋友(1)"), texts(requests, R.id.con_request_title));

        click(requests, "通过验证");
        // Acceptance is asynchronous, so the test waits on the server's friend list.
        TestApp.waitFor(() -> TestApp.call("GET", "/contacts/self/10001", null).toString().contains("赵静"));
        // Back makes the app request home, and the intent is delivered as a new intent; the list
        // then shows three contacts under their letter headings.
        click(requests, "返回");
        home.newIntent(TestApp.nextIntent());
        TestApp.waitFor(() -> TestApp.texts(list).contains("3位联系人"));
        assertEquals(Arrays.asList("L", "李强", "Z", "张敏", "赵静", "3位联系人"), TestApp.texts(list));
    }

    @Test
    public void refusingARequestFromTheProfileDropsIt() throws Exception {
        contactsTab("10001");
        requestFromZhaoJing();
        ActivityController<ContactAddFriendActivity> requests = Robolectric.buildActivity(ContactAddFriendActivity.class).setup();
        final ListView rows = (ListView) requests.get().findViewById(R.id.con_friends_list);
        TestApp.waitFor(() -> TestApp.texts(rows).contains("赵静"));
        // Opening a request row gives a profile whose second bar holds accept and refuse.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ContactUserInfoActivity profile = (ContactUserInfoActivity) TestApp.next();
        assertEquals(Arrays.asList("赵静"), texts(profile, R.id.tv_name));
        assertEquals(Arrays.asList("通过验证", "拒绝"), texts(profile, R.id.ll_bottom_container2));

        click(profile, "拒绝");
        TestApp.waitFor(profile::isFinishing);
        assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
        // pause then resume is expected to reload the list; the row must disappear and the title
        // must lose its count.
        requests.pause().resume();
        TestApp.waitFor(() -> TestApp.texts(rows).isEmpty());
        assertEquals(Arrays.asList("新的朋友"), texts(requests.get(), R.id.con_request_title));
        assertFalse(TestApp.call("GET", "/contacts/self/10001", null).toString().contains("赵静"));
    }

    @Test
    public void schoolDirectoryListsTeachersTheClassAndParents() {
        contactsTab("10001");
        home.get().findViewById(R.id.rl_school).performClick();
        ContactSchoolActivity school = (ContactSchoolActivity) TestApp.next();
        final ListView list = (ListView) school.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> TestApp.texts(list).contains("李强"));
        // Three tabs; the first shows on open with a count line, then letter headings and names.
        assertEquals(Arrays.asList("全校教师", "一班", "全体家长"), texts(school, R.id.con_shcool_tab_space));
        assertEquals(Arrays.asList("共2位联系人", "L", "刘洋", "李强"), TestApp.texts(list));

        // Switching tabs replaces the list, so each wait looks for a name only the new tab has.
        click(school, "一班");
        TestApp.waitFor(() -> TestApp.texts(list).contains("赵静"));
        assertEquals(Arrays.asList("共3位联系人", "L", "李强", "Z", "张敏", "赵静"), TestApp.texts(list));
        click(school, "全体家长");
        TestApp.waitFor(() -> TestApp.texts(list).contains("陈刚"));
        assertEquals(Arrays.asList("共3位联系人", "C", "陈刚", "Z", "张敏", "赵静"), TestApp.texts(list));

        // Child 1 of the parents tab is expected to be a user who is not a friend, so only the
        // add-friend bar shows.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ContactUserInfoActivity profile = (ContactUserInfoActivity) TestApp.next();
        assertEquals(Arrays.asList("陈刚"), texts(profile, R.id.tv_name));
        assertEquals(Arrays.asList("添加朋友"), texts(profile, R.id.ll_bottom_container3));
    }

    @Test
    public void anEmptyTabSaysSoAndTheNextTabShowsItsList() {
        // 10007 logs in without opening the contacts tab, and the school screen is launched
        // directly.
        TestApp.login("10007", "123456");
        ContactSchoolActivity school = TestApp.launch(ContactSchoolActivity.class, new Intent());
        final ListView list = (ListView) school.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> TestApp.texts(list).contains("吴芳"));

        // An empty tab hides the list and shows con_isnot_contact; switching to a tab with entries
        // reverses both.
        click(school, "全体家长");
        final View none = school.findViewById(R.id.con_isnot_contact);
        TestApp.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, school.findViewById(R.id.con_school_list).getVisibility());
        click(school, "一班");
        TestApp.waitFor(() -> none.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, school.findViewById(R.id.con_school_list).getVisibility());
        assertEquals(Arrays.asList("共1位联系人", "W", "吴芳"), TestApp.texts(list));
    }

    private static void idle() {
        // The condition is always true, so only whatever waitFor runs before its check matters.
        TestApp.waitFor(() -> true);
    }

    /** 等应用要求启动下一个界面，像系统那样启动它 */
    private static Activity nextScreen() {
        // The one-element array lets the lambda keep the intent it polled; polling repeats until
        // an intent is queued, and that intent is then started.
        final Intent[] next = new Intent[1];
        TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null);
        return TestApp.start(next[0]);
    }
}
