/*
 * Checks how XXTUser reads the server's login answer. One test logs in against the seeded server;
 * others edit that JSON to remove classes or areas and check the fallbacks. The last covers Java
 * serialization and a blank user's toJson round trip. TestApp.reset runs before each test so the
 * server and singletons start from seed data.
 */
package cn.drasato.xxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XXTUserTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void theLoginAnswerGivesTheUsersSchoolClassAndAreas() {
        // Logging in by phone number yields the same uid, 10001, that the other tests use as the
        // account.
        XXTUser user = TestApp.login("13800000001", "123456");
        assertEquals("10001", user.getUid());
        assertEquals("tk10001a3f9c27e", user.getSid());
        assertEquals("3101", user.getOrgId());
        assertEquals("4", user.getOrgType());
        assertEquals("海淀区实验小学", user.getSchoolName());
        assertEquals("一班", user.getClassName());
        assertEquals("310131", user.getClassId());
        // The directors' area names are a map keyed by a string level; level "3" gives the
        // district name.
        assertEquals("海淀区", user.getDirectorsAreaName().get("3"));
        // Area organisation ids come back joined by commas in a single string.
        assertEquals("110000,110100,110108", user.getAreaOrgIds());
    }

    @Test
    public void aClassWithoutANameIsNamedByItsNumberAndAnUnboundPhoneIsNotKept() throws Exception {
        JSONObject json = new JSONObject(TestApp.login("10001", "123456").toJson());
        // Replaces the classes with one class that has an id and classNumber but no name. The
        // expected class name is the number followed by the class_letter string resource.
        json.put("klasses", new JSONArray().put(new JSONObject().put("id", "310132").put("classNumber", "2")));
        XXTUser user = new XXTUser(json.toString());
        assertEquals("2" + ApplicationContext.getInstance().getString(R.string.class_letter), user.getClassName());

        user.setPhone(null);
        // After setPhone(null), toJson and parsing again give a null phone.
        assertNull(new XXTUser(user.toJson()).getPhone());
    }

    @Test
    public void aUserWithoutAreasOrClassesKeepsSchoolAndRoleAndTheTokenGivesTheAreaType() throws Exception {
        JSONObject json = new JSONObject(TestApp.login("10001", "123456").toJson());
        // With directors and klasses removed, the school and role fields still come through, and
        // the area type "1" is expected from the login token alone.
        json.remove("directors");
        json.remove("klasses");
        json.put("loginToken", "t1a2b3");
        XXTUser user = new XXTUser(json.toString());
        assertEquals("3101", user.getOrgId());
        assertEquals("4", user.getOrgType());
        assertEquals("海淀区实验小学", user.getSchoolName());
        assertEquals("1", user.getAreaOrgType());
    }

    @Test
    public void aUserSurvivesSerializationAndABlankUserTakesChanges() throws Exception {
        XXTUser user = TestApp.login("10001", "123456");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialization round trip must give identical toJson output and keep the class
        // name.
        new ObjectOutputStream(bytes).writeObject(user);
        XXTUser back = (XXTUser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(user.toJson(), back.toJson());
        assertEquals("一班", back.getClassName());

        // A user built with the no-argument constructor still accepts setters and round-trips
        // through toJson.
        XXTUser blank = new XXTUser();
        blank.setPhone("13800000009");
        assertEquals("13800000009", new XXTUser(blank.toJson()).getPhone());
    }
}
