/*
 * Robolectric tests for the group-chat screens: the group list, the contact picker opened with a
 * create, share, forward or add_member tag, group details and the share-group chooser. Each test
 * starts from a reset app logged in as user 10001. It drives views through the TestApp helpers and
 * then checks what is visible and the state behind it: the chat SDK's group and conversation, the
 * server's group record fetched over HTTP, and the local group cache. The row helpers lay out each
 * ListView by hand so that row views exist, and they read check marks by the resource id of the
 * drawable.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.adapter.MyContactGroupAdapter;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.view.CircularView;

/** G1–G5：群聊列表、建群、加群成员、选分享对象、转发消息 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Before
    public void setUp() {
        // Shared app state is cleared before logging in, so groups, friends and pushes created by
        // one test do not change the starting lists of the next.
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    /** 选人页面（tag 为 create、share、TAG_FORWARD_MSG、add_member），等好友列表出来 */
    private static ContactGroupHomeActivity picker(Intent intent, int rows) {
        // Position 0 of the picker list is a header, so friends start at position 1 and the wait
        // is for rows plus one. For example, rows 2 waits for an adapter count of 3.
        ContactGroupHomeActivity screen = TestApp.launch(ContactGroupHomeActivity.class, intent);
        TestApp.waitFor(() -> list(screen).getAdapter().getCount() == rows + 1);
        return screen;
    }

    private static Intent tag(String tag) {
        return new Intent().putExtra("tag", tag);
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.con_contacts_list);
    }

    /** 列表第 position 行的名字（位置含表头） */
    private static String name(ListView list, int position) {
        return ((Contact) list.getAdapter().getItem(position)).getName();
    }

    /** 排好的列表第 position 行的视图 */
    private static View row(ListView list, int position) {
        // The main looper is drained first so pending adapter changes are applied. The list is
        // then measured and laid out at 480 by 4000 pixels, which is tall enough for the short
        // lists here to get child views. getChildAt counts from the first visible position, hence
        // the subtraction.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** 第 position 行勾选框上的图，没有图时为 0 */
    private static int mark(ListView list, int position) {
        ImageView box = (ImageView) row(list, position).findViewById(R.id.con_group_checkbox);
        // Robolectric records the resource id each drawable was created from, so the mark is
        // compared by that id rather than by pixels. An empty box gives 0.
        return box.getDrawable() == null ? 0 : shadowOf(box.getDrawable()).getCreatedFromResId();
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** 等应用要求打开下一个页面 */
    private static Intent awaitNext() {
        // A one-element array lets the lambda keep the intent it polled, because a lambda may only
        // capture effectively final locals. Polling stops at the first non-null intent.
        Intent[] next = new Intent[1];
        TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null);
        return next[0];
    }

    private static Contact friend(long okayId, String name, String header) {
        // Builds a friend contact for seeding the local cache directly. Its easemob id is the
        // decimal form of okayId, and isFriend and type are both 1.
        Contact c = new Contact();
        c.setOkayId(okayId);
        c.setEasemobId(String.valueOf(okayId));
        c.setName(name);
        c.setHeader(header);
        c.setIsFriend(1);
        c.setType(1);
        return c;
    }

    @Test
    public void g1GroupListShowsMyGroupsWithMemberCountsAndOpensTheGroupChat() {
        // A second group with one other member is created before the list opens. The fixture group
        // with four members is row 0, and the new group, named after its two members, is row 1.
        TestApp.createGroup("李强");
        ContactGroupListActivity screen = TestApp.launch(ContactGroupListActivity.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.con_group_list);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("三年级一班家长群", rowText(list, 0, R.id.con_group_name));
        assertEquals("(4)", rowText(list, 0, R.id.con_group_usercount));
        assertEquals("王丽、李强", rowText(list, 1, R.id.con_group_name));
        assertEquals("(2)", rowText(list, 1, R.id.con_group_usercount));

        // Clicking row 0 must open the chat screen titled with that group's name and pass the
        // group's chat id in the groupId extra.
        TestApp.clickRow(list, 0);
        MsgChatActivity chat = (MsgChatActivity) TestApp.next();
        assertEquals("三年级一班家长群", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        assertEquals("143100000000001", chat.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void aUserInNoGroupSeesTheNoGroupHint() {
        TestApp.login("10007", "123456");
        ContactGroupListActivity screen = TestApp.launch(ContactGroupListActivity.class, new Intent());
        TestApp.waitFor(() -> screen.findViewById(R.id.con_nogroup_hint).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.con_group_list).getVisibility());
    }

    @Test
    public void g2PickedFriendsBecomeAChatGroupWithAServerRecordAndItsChatOpens() throws Exception {
        // In create mode the picker lists two friends after the header. The create button stays
        // disabled until something is picked, and each pick adds one chip to the picked-user
        // strip.
        ContactGroupHomeActivity screen = picker(tag("create"), 2);
        ListView list = list(screen);
        View create = screen.findViewById(R.id.con_group_create);
        assertEquals("李强", name(list, 1));
        assertEquals("张敏", name(list, 2));
        assertFalse(create.isEnabled());
        TestApp.clickRow(list, 1);
        TestApp.clickRow(list, 2);
        assertEquals(2, chips(screen));
        assertEquals(R.drawable.contact_checkbox_checked, mark(list, 2));

        // Creating the group finishes the picker and requests the chat screen with chatType 2. The
        // SDK group must list the creator first, followed by both picks in the order they were
        // clicked.
        create.performClick();
        Intent next = awaitNext();
        assertTrue(screen.isFinishing());
        String id = next.getStringExtra("groupId");
        assertEquals(2, next.getIntExtra("chatType", 0));
        assertEquals(Arrays.asList("okay10001", "okay10002", "okay10003"),
                EMGroupManager.getInstance().getGroup(id).getMembers());
        // The server record must hold exactly the three numeric ids. The local cache must store
        // the same server-side id as the record, which ties the chat group to the server group.
        JSONObject record = serverGroup(id);
        assertEquals("王丽、李强、张敏", record.getString("name"));
        assertTrue(members(record).containsAll(Arrays.asList(10001L, 10002L, 10003L)));
        assertEquals(3, members(record).size());
        assertEquals(record.getLong("id"),
                new ContactGroupServiceImpl(screen).getGroupFromLocal(id).getId().longValue());

        // The chat opened from the intent shows the joined group name, and its last message is the
        // invite notice naming both picks.
        MsgChatActivity chat = (MsgChatActivity) TestApp.start(next);
        assertEquals("王丽、李强、张敏", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        assertEquals("你邀请李强 张敏 加入了群聊",
                text(EMChatManager.getInstance().getConversation(id).getLastMessage()));
    }

    @Test
    public void searchFindsFriendsByIdAndAPickStaysWithItsFriendWhenTheListChanges() {
        // An unknown id shows the no-result layout and leaves only the header row. Searching by id
        // 10003 narrows the list to that one friend.
        ContactGroupHomeActivity screen = picker(tag("create"), 2);
        ListView list = list(screen);
        EditText search = (EditText) screen.findViewById(R.id.con_group_search_input);
        search.setText("999");
        TestApp.waitFor(() -> screen.findViewById(R.id.contact_nofriend_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());

        search.setText("10003");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("张敏", name(list, 1));
        // The pick is made while the filtered list shows this friend at position 1. Once the
        // search is cleared the friend moves to position 2, and the mark must move with the friend
        // rather than stay at position 1.
        TestApp.clickRow(list, 1);
        search.setText("");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(0, mark(list, 1));
        assertEquals(R.drawable.contact_checkbox_checked, mark(list, 2));
        assertEquals(1, chips(screen));

        // Unpicking from the full list removes the only chip and shows the unchecked drawable.
        // With nothing picked, the create button is disabled again.
        TestApp.clickRow(list, 2);
        assertEquals(0, chips(screen));
        assertEquals(R.drawable.contact_checkbox_unchecked, mark(list, 2));
        assertFalse(screen.findViewById(R.id.con_group_create).isEnabled());
    }

    @Test
    public void aGroupTheServerRefusesLeavesThePickerUsable() {
        // 从聊天详情"发起群聊"预选的好友只在本地缓存里，服务器已没有这个用户
        ContactServiceImpl contacts = new ContactServiceImpl(RuntimeEnvironment.getApplication());
        // Both friends are written to the local cache only. The friend extra names the second one
        // by its okay-prefixed chat id, so that friend starts out picked.
        contacts.insertContact(friend(10002L, "李强", "L"));
        contacts.insertContact(friend(19999L, "吴磊", "W"));
        ContactGroupHomeActivity screen = picker(tag("create").putExtra("friend", "okay19999"), 2);
        // Row 2 is the preselected friend. One click leaves no chips, which shows it was picked
        // and is now unpicked, so the group request is then made with row 1 alone.
        TestApp.clickRow(list(screen), 2);
        assertEquals(0, chips(screen));
        TestApp.clickRow(list(screen), 1);
        View create = screen.findViewById(R.id.con_group_create);
        create.performClick();
        // A refused request must show a toast, close the progress dialog, re-enable the create
        // button, keep the picker open and request no next screen.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(create.isEnabled());
        assertFalse(screen.isFinishing());
        assertNull(TestApp.nextIntent());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theSearchForMembersToAddTakesMembersWithShortIdsAndKeepsEachContactsSource() {
        final List<Contact> found = new ArrayList<Contact>();
        // The service reports its results as a Handler message whose bundle carries a serializable
        // contact list under data. This handler runs on the main looper and collects that list for
        // the wait below.
        Handler handler = new Handler(Looper.getMainLooper(),
                msg -> found.addAll((List<Contact>) msg.getData().getSerializable("data")));
        ContactServiceImpl contacts = new ContactServiceImpl(RuntimeEnvironment.getApplication(), handler, null, null);
        Contact school = friend(19999L, "吴磊", "W");
        school.setSrc("school");
        contacts.insertContact(school);
        // Searches for 1999 while passing the existing member ids, one of them only two characters
        // long. The cached contact with id 19999 must come back with its school src field
        // unchanged.
        contacts.filterContactSearchForAddUserToGroup("1999", Arrays.asList("okay10001", "42"));
        TestApp.waitFor(() -> !found.isEmpty());
        assertEquals("吴磊", found.get(0).getName());
        assertEquals("school", found.get(0).getSrc());
    }

    @Test
    public void g3MembersAddedFromGroupDetailsJoinTheChatGroupAndItsServerRecord() throws Exception {
        // Creates a two-person group and opens its details. The member grid is laid out so its
        // cells exist, and the avatar in the last cell opens the picker in add mode.
        String id = TestApp.createGroup("李强");
        MsgGroupDetailsActivity details = TestApp.launch(MsgGroupDetailsActivity.class,
                new Intent().putExtra("groupId", id));
        GridView grid = (GridView) details.findViewById(R.id.gridview);
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.button_avatar).performClick();

        ContactGroupHomeActivity screen = (ContactGroupHomeActivity) TestApp.next();
        ListView list = list(screen);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        Button add = (Button) screen.findViewById(R.id.con_group_create);
        assertEquals("添加", add.getText().toString());
        // The friend already in the group shows the disabled drawable, and clicking that row adds
        // no chip. Only row 2 can be picked.
        assertEquals(R.drawable.select_enable_false, mark(list, 1));
        TestApp.clickRow(list, 1);
        assertEquals(0, chips(screen));
        TestApp.clickRow(list, 2);
        add.performClick();

        // Adding members returns to group details for the same group id. Member 10003 must be in
        // both the SDK group and the server record, and an invite notice must be the last chat
        // message.
        Intent next = awaitNext();
        assertEquals(MsgGroupDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("groupId"));
        assertTrue(EMGroupManager.getInstance().getGroup(id).getMembers().contains("okay10003"));
        assertTrue(members(serverGroup(id)).containsAll(Arrays.asList(10001L, 10002L, 10003L)));
        assertEquals("王丽邀请张敏加入了群聊",
                text(EMChatManager.getInstance().getConversation(id).getLastMessage()));
        // The reopened details title keeps the group's stored two-name name and shows the new
        // member count of 3 in brackets.
        Activity reopened = TestApp.start(next);
        assertEquals("王丽、李强(3)", ((TextView) reopened.findViewById(R.id.tv_group_name)).getText().toString());
    }

    @Test
    public void aMemberWhoIsNotTheOwnerInvitesAFriendAndThePickerCloses() throws Exception {
        // 孙磊成了王丽的好友；王丽在李强建的家长群里，不是群主
        long request = TestApp.call("POST", "/contacts/add", new JSONObject().put("from", 10007).put("to", 10001)
                .put("msg", "")).getJSONObject("data").getLong("id");
        // Accepting the request with state 1 makes 10007 a friend of 10001, so both pickers below
        // wait for three friends.
        TestApp.call("PUT", "/contacts/accept/" + request, new JSONObject().put("state", 1));
        // A create-mode picker is opened until its three friends load and is then finished. Only
        // after that is the add-member picker opened for the fixture group.
        picker(tag("create"), 3).finish();
        ContactGroupHomeActivity screen = picker(tag("add_member").putExtra("groupId", "143100000000001"), 3);
        assertEquals("孙磊", name(list(screen), 2));
        TestApp.clickRow(list(screen), 2);
        screen.findViewById(R.id.con_group_create).performClick();

        // For a member who is not the owner, success shows as the picker finishing itself with its
        // dialog closed and 10007 in the SDK group.
        TestApp.waitFor(screen::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(EMGroupManager.getInstance().getGroup("143100000000001").getMembers().contains("okay10007"));
    }

    @Test
    public void addingMembersToAGroupTheServerNoLongerKnowsSaysSo() throws Exception {
        String id = TestApp.createGroup("李强");
        // Only the server record is deleted, by its numeric id, and the SDK group stays. The add
        // request therefore reaches a server that no longer has the group, and the test waits for
        // the exact error toast.
        TestApp.call("DELETE", "/contacts/group/" + serverGroup(id).getLong("id"), null);
        ContactGroupHomeActivity screen = picker(tag("add_member").putExtra("groupId", id), 2);
        TestApp.clickRow(list(screen), 2);
        screen.findViewById(R.id.con_group_create).performClick();

        TestApp.waitFor(() -> "添加群成员失败: 群组不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPickedGroupSwipedUpSlidesItsIconAwayOnce() {
        // The first child of the header row opens the group chooser for a result.
        ContactGroupHomeActivity screen = picker(tag("share"), 2);
        ((ViewGroup) row(list(screen), 0)).getChildAt(0).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ShareGroupActivity groups = (ShareGroupActivity) TestApp.start(pick);
        ListView groupList = (ListView) groups.findViewById(R.id.con_group_list);
        TestApp.waitFor(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 1);
        TestApp.clickRow(groupList, 0);
        groups.findViewById(R.id.okay_share).performClick();
        // Robolectric does not pass results between activities by itself, so the chooser's result
        // intent is delivered to the picker by hand with code 2.
        shadowOf(screen).receiveResult(pick, 2, shadowOf(groups).getResultIntent());

        // The first child of the picked-user strip is the chosen group's icon.
        View icon = ((LinearLayout) screen.findViewById(R.id.con_group_createuser_list)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 60 and moves to 45, 30, 15 and 0. Each event time is t plus 60
        // minus y, so the icon is dragged 60 pixels up in 15-pixel steps that are 15 ms apart.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 60, 0));
        for (int y = 45; y >= 0; y -= 15) {
            icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 - y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // 淡出并上移 100 像素，只一次
        AnimationSet slide = (AnimationSet) icon.getAnimation();
        // initialize takes the view size and the parent size, and the animation must be
        // initialized before getTransformation can compute frames.
        slide.initialize(35, 35, 480, 800);
        Transformation end = new Transformation();
        slide.getTransformation(1000, end); // 第一帧
        end.clear();
        // The first call fixes the start time at 1000, so this call samples 500 ms later. By then
        // the Y translation must already be -100, within one pixel.
        slide.getTransformation(1500, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        assertEquals(-100f, matrix[Matrix.MTRANS_Y], 1f);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void g4ShareReturnsThePickedFriendsAndGroups() {
        ContactGroupHomeActivity screen = picker(tag("share"), 2);
        ListView list = list(screen);
        Button share = (Button) screen.findViewById(R.id.con_group_create);
        assertEquals("分享", share.getText().toString());
        // One friend is picked before any group is chosen.
        TestApp.clickRow(list, 1);

        // 选两次群聊：第二次的群头像换下第一次的
        for (int time = 0; time < 2; time++) {
            ((ViewGroup) row(list, 0)).getChildAt(0).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            ShareGroupActivity groups = (ShareGroupActivity) TestApp.start(pick);
            ListView groupList = (ListView) groups.findViewById(R.id.con_group_list);
            TestApp.waitFor(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 1);
            TestApp.clickRow(groupList, 0);
            groups.findViewById(R.id.okay_share).performClick();
            // The chooser must set result code 2 itself. After each round the strip holds two
            // chips: one for the friend and one for the current group.
            assertEquals(2, shadowOf(groups).getResultCode());
            shadowOf(screen).receiveResult(pick, 2, shadowOf(groups).getResultIntent());
            assertEquals(2, chips(screen));
        }

        // Sharing finishes the picker with result code 1. It returns the picked friends under list
        // and the picked groups under groupList as serializable lists.
        share.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        List<Contact> friends = (List<Contact>) result.getSerializableExtra("list");
        List<Group> groups = (List<Group>) result.getSerializableExtra("groupList");
        assertEquals(1, friends.size());
        assertEquals("李强", friends.get(0).getName());
        assertEquals(1, groups.size());
        assertEquals("三年级一班家长群", groups.get(0).getName());
        assertEquals("143100000000001", groups.get(0).getEasemobGroupId());
    }

    @Test
    public void g5AForwardedMessageGoesToThePickedFriend() {
        // A received text message from 10002 is saved so the chat screen has one row to
        // long-press. Item 0 of the dialog that opens starts the forwarding picker.
        EMMessage received = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        received.setFrom("okay10002");
        received.addBody(new TextMessageBody("明天下午三点开家长会"));
        EMChatManager.getInstance().saveMessage(received);
        MsgChatActivity chat = TestApp.launch(MsgChatActivity.class, new Intent().putExtra("userId", "okay10002"));
        ListView messages = (ListView) chat.findViewById(R.id.list);
        messages.getOnItemLongClickListener().onItemLongClick(messages, row(messages, 0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ContactGroupHomeActivity screen = (ContactGroupHomeActivity) TestApp.next();
        ListView list = list(screen);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        Button forward = (Button) screen.findViewById(R.id.con_group_create);
        assertEquals("转发", forward.getText().toString());
        // Row 2 is friend 10003. Forwarding sends a copy into that conversation, and the source
        // conversation keeps its single message.
        TestApp.clickRow(list, 2);
        forward.performClick();

        assertTrue(screen.isFinishing());
        EMMessage sent = EMChatManager.getInstance().getConversation("okay10003").getLastMessage();
        assertEquals("明天下午三点开家长会", text(sent));
        assertEquals(EMMessage.Direct.SEND, sent.direct);
        assertEquals(1, EMChatManager.getInstance().getConversation("okay10002").getMsgCount());
    }

    private static int chips(Activity screen) {
        // One child is added to this strip for each picked friend or group.
        return ((LinearLayout) screen.findViewById(R.id.con_group_createuser_list)).getChildCount();
    }

    /**
     * Reads the server's group record straight over HTTP by chat group id, with version 0. It
     * returns the data object, or null when the response has none.
     */
    private static JSONObject serverGroup(String easemobGroupId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(
                URL.CONTACT_BASE_URL + "group?groupId=" + easemobGroupId + "&version=0").openConnection();
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .optJSONObject("data");
    }

    private static List<Long> members(JSONObject group) throws Exception {
        // Gathers okayId from every link in the record, one id per member link.
        List<Long> ids = new ArrayList<Long>();
        JSONArray links = group.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            ids.add(links.getJSONObject(i).getLong("okayId"));
        }
        return ids;
    }

    private static String text(EMMessage message) {
        return ((TextMessageBody) message.getBody()).getMessage();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void g4AShareGroupRowReusedForAnotherGroupShowsOnlyThatGroupsFaces() throws Exception {
        // Builds a new adapter over the loaded group and a group with no links. Row 0 is bound,
        // then the same view is rebound to the empty group as a scroll would do.
        ShareGroupActivity screen = TestApp.launch(ShareGroupActivity.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.con_group_list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Group faceless = new Group();
        faceless.setName("家委会");
        faceless.setLinks(new ArrayList<ContactGroupLink>());
        MyContactGroupAdapter adapter = new MyContactGroupAdapter(screen, R.layout.share_group_listview,
                Arrays.asList((Group) list.getAdapter().getItem(0), faceless));

        // 第一个群的行一绑定就被滚动复用给没有头像的群，再等第一个群的头像都加载完
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        CountDownLatch loaded = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so waiting for this no-op task lets tasks
        // queued earlier finish first. Idling the main looper then applies their results.
        AsyncTask.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // Reflection reads the icon view's private bitmaps list. The rebound row must hold three
        // entries, all of them the same object.
        java.lang.reflect.Field f = CircularView.class.getDeclaredField("bitmaps");
        f.setAccessible(true);
        List<Bitmap> faces = (List<Bitmap>) f.get(row.findViewById(R.id.con_group_icon));
        assertEquals(3, faces.size());
        assertSame(faces.get(0), faces.get(1));
        assertSame(faces.get(0), faces.get(2));
    }
}
