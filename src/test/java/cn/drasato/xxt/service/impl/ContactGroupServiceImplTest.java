/*
 * Tests ContactGroupServiceImpl on a Robolectric application with user 10001 logged in. One test
 * saves a group to the local database, takes the answer that getGroupList marks as local, and
 * parses it back with parseJsonForList to compare every field. The other fetches a group from the
 * server by its chat id, checks that it was stored, and then queries group info. Callbacks write
 * into arrays that the test reads or waits on.
 */
package cn.drasato.xxt.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.HttpExecuteService;

/** 群组在本地库与 JSON 之间来回：群聊列表先显示的本地群组 */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupServiceImplTest {

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    @Test
    public void aSavedGroupComesBackWholeInTheLocalListAnswer() {
        Group group = new Group();
        group.setId(7L);
        group.setName("家委会");
        group.setEasemobGroupId("555");
        group.setOwnerOkayId(10002);
        group.setOwnerEasemobId("10002");
        group.setVersion(3);
        group.setLinks(Arrays.asList(new ContactGroupLink(7L, 10002L, "http://a/10002.png", "李强"),
                new ContactGroupLink(7L, 10001L, null, "王丽")));
        ContactGroupServiceImpl service = new ContactGroupServiceImpl(RuntimeEnvironment.getApplication(), new Object());
        service.saveGroupDB(group);

        // A one-slot array lets the anonymous callback store the answer. Only the answer flagged
        // local is kept. It is read right after the call without any wait, so the local answer
        // must be delivered during getGroupList.
        final JSONObject[] local = new JSONObject[1];
        service.getGroupList(10001L, new HttpExecuteService.HttpResultInterface() {
            public void execute(JSONObject obj) {
                if (obj.optBoolean("local")) {
                    local[0] = obj;
                }
            }

            public void error(String message) {
            }
        });
        List<Group> groups = ContactGroupServiceImpl.parseJsonForList(local[0]);
        assertEquals(1, groups.size());
        Group back = groups.get(0);
        assertEquals(Long.valueOf(7), back.getId());
        assertEquals("家委会", back.getName());
        assertEquals("555", back.getEasemobGroupId());
        assertEquals(10002, back.getOwnerOkayId());
        assertEquals("10002", back.getOwnerEasemobId());
        assertEquals(3, back.getVersion());
        assertEquals(2, back.getLinks().size());
        // Links come back in saved order, so index 1 is user 10001. A null avatar comes back as an
        // empty string, while a set avatar is kept as it was.
        ContactGroupLink me = back.getLinks().get(1);
        assertEquals(Long.valueOf(10001), me.getOkayId());
        assertEquals("王丽", me.getName());
        assertEquals("", me.getAvatar());
        assertEquals("http://a/10002.png", back.getLinks().get(0).getAvatar());
    }

    /** 把服务器的应答（出错时为错误信息）放进 answer[i] */
    private static HttpExecuteService.HttpResultInterface into(final Object[] answer, final int i) {
        // The slot is an Object so it can hold either the JSONObject or the error String. Either
        // outcome makes it non-null and ends a wait; an error then shows up as a
        // ClassCastException at the cast.
        return new HttpExecuteService.HttpResultInterface() {
            public void execute(JSONObject obj) {
                answer[i] = obj;
            }

            public void error(String message) {
                answer[i] = message;
            }
        };
    }

    @Test
    public void aGroupFetchedByItsChatIdIsStoredAndItsInfoIsFoundByItsId() throws Exception {
        ContactGroupServiceImpl service = new ContactGroupServiceImpl(RuntimeEnvironment.getApplication(), new Object());
        // The local copy is deleted first, so the group has to come from the server, and the later
        // local lookup shows that the fetch stored it.
        service.deleteGroupByEasemobId("143100000000001");
        final Object[] answer = new Object[2];
        service.getGroupByEasemobId("143100000000001", into(answer, 0));
        TestApp.waitFor(() -> answer[0] != null);
        assertEquals(Long.valueOf(1), service.getGroupFromLocal("143100000000001").getId());

        service.searchGroupInfo(1L, 1L, into(answer, 1));
        TestApp.waitFor(() -> answer[1] != null);
        assertEquals("三年级一班家长群", ((JSONObject) answer[1]).getJSONObject("data").getString("name"));
    }
}
