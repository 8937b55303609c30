/*
 * Test helper that puts the process back into a freshly installed state and drives the app the way
 * the system and a user would. It logs in over HTTP, launches activities from the intents the app
 * requested, pumps the main looper until a condition holds, clicks list rows, collects visible
 * text and builds a group chat. State is shared through the app's static singletons, the chat
 * manager singletons, the local school server and Robolectric's queue of started activities.
 * nextIntent removes the head of that queue, so each requested screen can be taken only once.
 * Tests call reset first (usually in @Before), then login or loginToHome, then launch, next or
 * start.
 */
package cn.drasato.xxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.MsgChatActivity;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.fragment.HomeMessageFragment;
import cn.drasato.xxt.utils.GroupCache;

/**
 * 测试用：让应用回到刚安装的状态，像 Android 系统那样启动应用要求的界面，等待网络应答。
 */
public final class TestApp {

    /**
     * All members are static; the class is never instantiated.
     */
    private TestApp() {
    }

    /**
     * 清掉上一个测试留在进程里的单例（Robolectric 在同一个沙箱里保留静态字段，而每个测试的应用数据目录
     * 是新的）；服务器替身回到种子数据（它的群随之回到聊天替身里）。
     */
    public static void reset() {
        // Any missing or renamed field raises a ReflectiveOperationException, which becomes an
        // IllegalStateException and fails the test during setup instead of leaving stale state
        // behind.
        try {
            set(Config.class, null, "config", null);
            set(cn.drasato.xxt.db.DBOpenHelper.class, null, "instance", null);
            // These static caches and flags would otherwise carry the previous test's database
            // handles, groups, unread count and login flag into the next test.
            DBUtils.clearDao();
            GroupCache.getInstance().getOkGroup().clear();
            HomeMessageFragment.unreadNoteCount = 0;
            MainActivity.isLogin = false;
            MsgChatActivity.activityInstance = null;
            // Logging out, then clearing every instance collection and resetting the call state to
            // IDLE, leaves the chat manager with no user, conversations or call in progress.
            EMChatManager.getInstance().logout();
            clearCollections(EMChatManager.getInstance());
            set(EMChatManager.class, EMChatManager.getInstance(), "callState",
                    com.easemob.chat.EMCallStateChangeListener.CallState.IDLE);
            clearCollections(EMGroupManager.getInstance());
            clearCollections(EMContactManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // TestServer.reset also starts the server if it is not running yet.
        TestServer.reset();
        // destroy must come before init, because the image loader ignores a second init while it
        // is already initialized. That second init would otherwise keep the previous test's
        // configuration.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(
                com.nostra13.universalimageloader.core.ImageLoaderConfiguration
                        .createDefault(RuntimeEnvironment.getApplication()));
    }

    /**
     * getDeclaredField looks only at cls itself and not its superclasses. A null target is only
     * valid for a static field.
     */
    private static void set(Class<?> cls, Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** 清空聊天替身里的会话、群、黑名单等内存状态 */
    private static void clearCollections(Object o) throws ReflectiveOperationException {
        // Only fields declared on the runtime class are visited, not inherited ones. Static fields
        // are skipped, and fields holding null or non-collection values fall through both checks
        // untouched.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object v = f.get(o);
            if (v instanceof Collection) {
                ((Collection<?>) v).clear();
            } else if (v instanceof Map) {
                ((Map<?, ?>) v).clear();
            }
        }
    }

    /** 以种子用户登录：服务器登录应答存为当前用户，并登录聊天替身 */
    public static XXTUser login(String account, String password) {
        XXTUser user;
        try {
            // POSTs a JSON body with system_id and passwd to the login URL. An HTTP error status
            // makes getInputStream throw, which surfaces as IllegalStateException.
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(URL.LOGIN).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(new JSONObject().put("system_id", account).put("passwd", password)
                    .toString().getBytes(StandardCharsets.UTF_8));
            // The whole response body is handed to the XXTUser constructor as the user's JSON.
            user = new XXTUser(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Storing the user first lets screens launched afterwards find a logged-in user.
        UserStoreUtil.saveXXTUser(RuntimeEnvironment.getApplication(), user);
        // The chat login name is "okay" followed by the user's ease id. The user is returned
        // without waiting for this callback.
        EMChatManager.getInstance().login("okay" + user.getEaseId(), user.getEasePwd(), new EMCallBack() {
            public void onSuccess() {
            }

            public void onProgress(int progress, String status) {
            }

            public void onError(int code, String message) {
                throw new IllegalStateException(message);
            }
        });
        return user;
    }

    /** 启动一个界面（onCreate、onStart、onResume 都走完） */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible before get() returns it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** 应用最近要求启动的界面的 Intent；没有时为 null */
    public static Intent nextIntent() {
        // Removes the returned intent from Robolectric's record, so a second call without a new
        // request gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** 像系统那样启动应用要求的下一个界面 */
    public static Activity next() {
        // Fails the test when the app requested no screen since the last nextIntent.
        Intent intent = nextIntent();
        if (intent == null) {
            throw new AssertionError("no screen was started");
        }
        return start(intent);
    }

    /** 启动 Intent 指向的界面 */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** 运行主线程上排队的任务，直到条件成立（网络应答在别的线程上到达），最多 10 秒 */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time. The condition is tested after every idle, so a
        // condition that already holds returns after one pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                // The 20 ms sleep gives network threads real time to post their replies to the
                // main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 像用户那样点列表的第 position 行（位置含表头）：先把列表排好，再点那一行的视图 */
    public static void clickRow(android.widget.ListView list, int position) {
        // The list is laid out at an exact 480x4000 so that rows down the list get child views.
        // The child index is the adapter position minus the first visible position: position 3
        // with first visible 0 is child 3. A row outside that height has no child view.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // Idling afterwards runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 像用户那样建一个群聊（G2：发起群聊，勾选这些名字的好友，点确定）：聊天替身里有了这个群，服务器上
     * 有了它的记录，本地库里也有；返回环信群 id。须先 login；群聊页面已被要求打开（nextIntent 已取走）。
     */
    public static String createGroup(String... friendNames) {
        // Opens the contact screen in create mode and waits until the adapter holds more than its
        // header row. Then, for each name, it clicks every row from position 1 whose contact has
        // that name. Finally it presses create and waits for the chat screen request.
        Activity screen = launch(cn.drasato.xxt.activity.ContactGroupHomeActivity.class,
                new Intent().putExtra("tag", "create"));
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.con_contacts_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        for (String name : friendNames) {
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                if (name.equals(((cn.drasato.xxt.domain.Contact) list.getAdapter().getItem(i)).getName())) {
                    clickRow(list, i);
                }
            }
        }
        screen.findViewById(R.id.con_group_create).performClick();
        // The one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = nextIntent()) != null);
        // The group id is read from the "groupId" extra of the chat screen's intent.
        return chat[0].getStringExtra("groupId");
    }

    /** 视图里看得见的文字，按显示顺序 */
    public static java.util.List<String> texts(android.view.View v) {
        // Depth-first, parent before children. A view that is not VISIBLE hides its whole subtree,
        // and empty texts are skipped.
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return out;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** 别的用户（或别的设备）向服务器替身发的请求，返回应答 */
    public static JSONObject call(String method, String path, JSONObject body) {
        try {
            // The path is appended to the server's base address. With a null body nothing is
            // written, which suits a GET. The reply must be a JSON object, or parsing fails as
            // IllegalStateException.
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(TestServer.start().getBase() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 像用户那样在登录界面登录（服务器登录、聊天登录、同步联系人和群），等到应用启动首页，
     * 把首页启动起来；返回它的 controller，测试可让它 pause / resume（用户去了别的界面又回来）。
     */
    public static org.robolectric.android.controller.ActivityController<MainActivity> loginToHome(
            String account, String password) {
        // The credentials are typed into the real login form and the login button is clicked, so
        // the app's own login sequence runs.
        Activity login = launch(cn.drasato.xxt.activity.UserLoginActivity.class, new Intent());
        ((android.widget.EditText) login.findViewById(R.id.et_username)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        final Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = nextIntent()) != null);
        // Any screen other than MainActivity fails the test and names the component that was
        // started.
        if (!MainActivity.class.getName().equals(home[0].getComponent().getClassName())) {
            throw new AssertionError("login led to " + home[0].getComponent());
        }
        return Robolectric.buildActivity(MainActivity.class, home[0]).setup();
    }
}
