/*
 * Robolectric tests for the contacts tab on an 800dp-tall screen, covering the friend list, the
 * offline page, friend-request notifications, list updates from server events, and the school
 * entry row. cutOff makes the server unreachable by installing a JVM-wide ProxySelector that
 * routes every URI to a local port with nothing listening. It counts failed /contacts/ requests
 * and can also clear the active network. reconnect undoes both after every test, so a failing test
 * leaves no dead proxy or missing network for the next one. TestApp.call issues server requests on
 * behalf of other accounts, such as 10006 or 10007.
 */
package cn.drasato.xxt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.activity.ContactAddFriendActivity;
import cn.drasato.xxt.activity.ContactSchoolActivity;
import cn.drasato.xxt.activity.MainActivity;

/** K1 好友列表，K4 好友事件，K6 学校通讯录的入口 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactsJobsTest {

    /**
     * Captured once at class load, so reconnect can always put back the selector that was in place
     * before any cutOff.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    /**
     * Holds the network that cutOff(false) removed; it stays null when nothing was removed.
     */
    private static NetworkInfo network;

    /**
     * Kept from contactsTab so a test can deliver a new Intent to the running home screen later.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        reconnect();
    }

    /** 登录（account 为 null 时已登录）后打开首页的通讯录标签 */
    private MainActivity contactsTab(String account) {
        // With a null account, MainActivity is built directly and depends on an earlier
        // TestApp.login.
        home = account != null ? TestApp.loginToHome(account, "123456")
                : Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        home.get().findViewById(R.id.main_tab_contacts).performClick();
        return home.get();
    }

    /** 连不上服务器（connected 为 false 时也没有网络）；返回通讯录请求失败的次数 */
    private static AtomicInteger cutOff(boolean connected) throws IOException {
        final AtomicInteger failures = new AtomicInteger();
        final int closedPort;
        // Port 0 yields a free port, and closing the socket at once leaves that port with nothing
        // listening, so every connection through the proxy is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI maps to the dead proxy, so all HTTP traffic fails, not only contacts
                // requests.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            // HttpURLConnection calls connectFailed when a proxy cannot be reached; only paths
            // under /contacts/ are counted.
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                if (uri.getPath().startsWith("/contacts/")) {
                    failures.incrementAndGet();
                }
            }
        });
        if (!connected) {
            network = connectivity().getActiveNetworkInfo();
            // The old active network is saved before it is cleared, so reconnect can restore it.
            shadowOf(connectivity()).setActiveNetworkInfo(null);
        }
        return failures;
    }

    private static void reconnect() {
        ProxySelector.setDefault(DIRECT);
        // The network is restored only if cutOff(false) saved one; it is then nulled so a second
        // reconnect does nothing.
        if (network != null) {
            shadowOf(connectivity()).setActiveNetworkInfo(network);
            network = null;
        }
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void friendListShowsLetterSectionsIndexBarAndCount() {
        MainActivity main = contactsTab("10001");
        final ListView list = (ListView) main.findViewById(R.id.con_contacts_list);
        // The count row is the list's last entry, so its arrival means the whole list is in.
        TestApp.waitFor(() -> TestApp.texts(list).contains("2位联系人"));

        // Each section letter is followed by its names, and the count row comes last.
        assertEquals(Arrays.asList("L", "李强", "Z", "张敏", "2位联系人"), TestApp.texts(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.con_sidebar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.contact_network_layout).getVisibility());
    }

    @Test
    public void offlinePageRetriesAndAFailedReloadKeepsTheList() throws Exception {
        TestApp.login("10001", "123456");
        // The network is cut before the tab opens, so the first load fails with a toast and the
        // failure page.
        cutOff(false);
        MainActivity main = contactsTab(null);
        final View page = main.findViewById(R.id.contact_network_layout);
        TestApp.waitFor(() -> "网络连接失败，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("加载失败", "请检查网络后重试"), TestApp.texts(page));

        reconnect();
        // After reconnecting, tapping the failure page reloads the contacts.
        page.performClick();
        final ListView list = (ListView) main.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> TestApp.texts(list).contains("2位联系人"));

        // 从"新的朋友"回来时重新加载，服务器出错：已显示的列表留着
        AtomicInteger failures = cutOff(true);
        home.newIntent(new Intent().setFlags(1));
        // At least one contacts request must have failed before the list is checked.
        TestApp.waitFor(() -> failures.get() > 0);
        Thread.sleep(200);
        // The 200 ms sleep and the empty wait give the failed reload's result time to reach the
        // main thread and be handled.
        TestApp.waitFor(() -> true);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("L", "李强", "Z", "张敏", "2位联系人"), TestApp.texts(list));
    }

    @Test
    public void friendRequestEventNotifiesAndOpensTheNewFriends() throws Exception {
        contactsTab("10001");
        // A friend request from account 10006 to 10001 should raise exactly one notification.
        TestApp.call("POST", "/contacts/add", new JSONObject().put("from", 10006).put("to", 10001).put("msg", "我是赵小红的妈妈"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("赵静,请求添加您为好友", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("我是赵小红的妈妈", n.extras.getString(Notification.EXTRA_TEXT));

        // The notification's content Intent is started directly and opens the new-friends list
        // with the request and its accept button.
        ContactAddFriendActivity requests = (ContactAddFriendActivity) TestApp.start(shadowOf(n.contentIntent).getSavedIntent());
        final ListView list = (ListView) requests.findViewById(R.id.con_friends_list);
        TestApp.waitFor(() -> TestApp.texts(list).contains("赵静"));
        assertEquals(Arrays.asList("赵静", "我是赵小红的妈妈", "通过验证"), TestApp.texts(list));
    }

    @Test
    public void acceptAndDeleteEventsUpdateTheListDownToTheEmptyPage() throws Exception {
        MainActivity main = contactsTab("10001");
        final ListView list = (ListView) main.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> TestApp.texts(list).contains("2位联系人"));

        // The request id comes from data.id in the response and is then used to accept the request
        // with state 1.
        long request = TestApp.call("POST", "/contacts/add", new JSONObject().put("from", 10001).put("to", 10007)
                .put("msg", "")).getJSONObject("data").getLong("id");
        TestApp.call("PUT", "/contacts/accept/" + request, new JSONObject().put("state", 1));
        TestApp.waitFor(() -> TestApp.texts(list).contains("3位联系人"));
        // The new friend adds both a name and a new letter section, and the count becomes 3.
        assertEquals(Arrays.asList("L", "李强", "S", "孙磊", "Z", "张敏", "3位联系人"), TestApp.texts(list));

        // Deleting all three friends should hide the list and show the empty page in its place.
        for (String friend : new String[] { "10002", "10003", "10007" }) {
            TestApp.call("DELETE", "/contacts/contact/" + friend + "?to=10001", null);
        }
        final View page = main.findViewById(R.id.contact_network_layout);
        TestApp.waitFor(() -> page.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("暂无联系人", "快去添加好友吧"), TestApp.texts(page));
    }

    @Test
    public void schoolRowOpensTheSchoolDirectory() {
        MainActivity main = contactsTab("10001");
        main.findViewById(R.id.rl_school).performClick();
        // Clicking the school row opens the school directory activity.
        assertTrue(TestApp.next() instanceof ContactSchoolActivity);
    }
}
