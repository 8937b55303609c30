/*
 * Tests CreateJsonUtils.createVideoListJson, which builds the course-list URL from the stored
 * user. The helper changes one profile field, saves the user and rebuilds the URL, so each case
 * differs from the logged-in profile in just that field. The second user is also checked against
 * the test server by requesting page 1.
 */
package cn.drasato.xxt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;

/** 课程列表的地址：地区取自机构的 directors，机构类型 4 用 code，2 用 regionCode，其他不带地区 */
@RunWith(RobolectricTestRunner.class)
public class CreateJsonUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** 以 user 的资料（改掉 key 的值，value 为 null 时删掉它）求列表地址 */
    private String url(XXTUser user, String key, Object value) throws Exception {
        JSONObject json = user.getJsonObject();
        // putOpt adds nothing for a null value, so removing the key first and then putOpt(key,
        // null) leaves the key deleted.
        json.remove(key);
        json.putOpt(key, value);
        UserStoreUtil.saveXXTUser(app, new XXTUser(json.toString()));
        return CreateJsonUtils.createVideoListJson(app);
    }

    @Test
    public void regionComesFromCodesOrRegionCodesByOrganisationType() throws Exception {
        XXTUser parent = TestApp.login("10001", "123456");
        // The suffix ends with "pageNo=", so callers add the page number; the URL always ends with
        // grade data and an open page number.
        String grade = "&stageId=" + parent.getJsonObject().getInt("stageId") + "&gradeId="
                + parent.getJsonObject().getInt("gradeId") + "&pageNo=";
        assertEquals(URL.ViDEO_LIST + "?provinceCode=110000&cityCode=110100&areaCode=110108&orgId=3101&orgType=4" + grade,
                CreateJsonUtils.createVideoListJson(app));
        assertEquals(URL.ViDEO_LIST + "?orgId=3101&orgType=3" + grade, url(parent, "orgType", 3));
        // Without gradeId no URL is built and null comes back.
        assertNull(url(parent, "gradeId", null));

        TestApp.login("10007", "123456");
        String list = CreateJsonUtils.createVideoListJson(app);
        // Only the part before the grade suffix is compared, since this user's stage and grade are
        // not read here.
        assertEquals(URL.ViDEO_LIST + "?provinceCode=31&cityCode=3101&areaCode=310115&orgId=3205&orgType=2",
                list.substring(0, list.indexOf("&stageId")));
        // Appending 1 asks for page 1. The server's totalCount of 5 shows that the region
        // parameters select real courses.
        try (InputStream in = new java.net.URL(list + 1).openStream()) {
            assertEquals(5, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("totalCount"));
        }
    }
}
