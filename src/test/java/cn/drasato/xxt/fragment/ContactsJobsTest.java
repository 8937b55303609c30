package cn.drasato.xxt.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.TestServer;
import cn.drasato.xxt.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactsJobsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    static String call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(TestServer.start().getBase() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    void dump(ListView list) {
        System.out.println("EXPLORE count=" + list.getAdapter().getCount() + " children=" + list.getChildCount()
                + " vis=" + list.getVisibility());
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            TextView n = (TextView) c.findViewById(R.id.con_user_name);
            TextView h = (TextView) c.findViewById(R.id.con_user_header);
            System.out.println("EXPLORE row " + i + " " + (n == null ? "" : n.getText()) + " " + (h == null ? "" : h.getText() + "/" + h.getVisibility()) + (c instanceof android.view.ViewGroup && ((android.view.ViewGroup)c).getChildAt(0) instanceof TextView ? ((TextView)((android.view.ViewGroup)c).getChildAt(0)).getText() : ""));
        }
    }

    @Test
    public void explore() throws Exception {
        TestApp.login("10001", "123456");
        MainActivity main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.main_tab_contacts).performClick();
        final ListView list = (ListView) main.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> list.getAdapter().getCount() > 2);
        dump(list);
        TestApp.deliverFriendEvents();
        System.out.println("EXPLORE add " + call("POST", "/contacts/add", new JSONObject().put("from", 10006).put("to", 10001).put("msg", "加个好友")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        System.out.println("EXPLORE notif " + shadowOf(nm).getAllNotifications().get(0).extras);
        System.out.println("EXPLORE del " + call("DELETE", "/contacts/contact/10002?to=10001", null));
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        Thread.sleep(300);
        TestApp.waitFor(() -> true);
        dump(list);
    }
}
