/*
 * Drives the chat screens end to end under Robolectric. setUp resets the app and logs in as 10001
 * before every test; each test then injects messages with receive, opens the conversation from the
 * home list and clicks through the chat, details, complaint, group, call and picture-picker
 * screens. Helpers read text views and render adapter rows directly, so assertions see content
 * whether or not a row is laid out. A screen reached by a click comes from TestApp.next; when the
 * intent itself must be checked first, it comes from TestApp.nextIntent followed by TestApp.start.
 * Results are checked in the UI and also in the chat manager's conversation, the contact blacklist
 * and the complaints stored by the test server.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.drasato.xxt.fragment.HomeMessageJobsTest.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
import cn.drasato.xxt.TestServer;

/** M3 会话、M6 聊天详情、M7 举报、M8 群详情、M9 来电、M10 选图发送 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Group id passed as the second argument to receive, so the message lands in a group
     * conversation; the add-member intent in m8 must carry this same id.
     */
    private static final String GROUP = "143100000000001";

    /**
     * Home screen of the logged-in user, rebuilt in setUp so each test starts from its own fresh
     * login.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // Reset runs before the login, so the login starts from the reset state and not from
        // whatever the previous test left behind.
        TestApp.reset();
        home = TestApp.loginToHome("10001", "123456").get();
    }

    /** 在首页的会话列表里点第 position 行 */
    private MsgChatActivity openRow(int position) {
        // Refresh first so a message just injected with receive becomes a row; the wait then needs
        // at least position+1 laid-out children, because getChildAt only returns rows that are
        // laid out.
        home.homeMessageFragment.refresh();
        ListView list = (ListView) home.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getChildCount() > position);
        // The position is passed as both position and id; the click is expected to start
        // MsgChatActivity, which next() returns.
        list.performItemClick(list.getChildAt(position), position, position);
        return (MsgChatActivity) TestApp.next();
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, and with NullPointerException if
     * the screen has no view with that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView messages(MsgChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // The condition is always true; the call is kept for whatever waitFor runs before its
        // check, so the list reflects messages sent or received just before.
        TestApp.waitFor(() -> true);
        return list;
    }

    private static String rowText(ListView list, int position) {
        // Renders the row fresh from the adapter with no recycled view, so its text can be read
        // even when the row is not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString();
    }

    @Test
    public void m3ChatShowsTheMessagesSendsTextAndForwardsAMessage() {
        // No group id is given, so this forms a one-to-one conversation; it is the only message
        // since setUp, hence row 0 of the home list.
        receive("okay10002", null, "明天开家长会");
        MsgChatActivity chat = openRow(0);
        assertEquals("李强", text(chat, R.id.name));
        ListView list = messages(chat);
        assertEquals(1, list.getCount());
        assertEquals("明天开家长会", rowText(list, 0));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("好的，准时到");
        chat.findViewById(R.id.btn_send).performClick();
        list = messages(chat);
        assertEquals(2, list.getCount());
        assertEquals("好的，准时到", rowText(list, 1));
        // The sent message is checked in the chat manager itself, not only in the list, and its id
        // is reused below to check the forward intent.
        EMConversation conversation = EMChatManager.getInstance().getConversation("okay10002");
        EMMessage sent = conversation.getLastMessage();
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        // After a successful send the input box is expected to be emptied.
        assertEquals("", text(chat, R.id.et_sendmessage));

        // Calls the long-click listener directly for row 1, the message just sent; it must open an
        // alert dialog whose first item is the forward entry.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowAlertDialog menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestAlertDialog();
        assertEquals("转发", menu.getItems()[0].toString());
        menu.clickOnItem(0);
        // The forward intent must carry the forward tag and the sent message's id, and starting it
        // must give the contact picker.
        Intent forward = TestApp.nextIntent();
        assertEquals(ContactGroupHomeActivity.TAG_FORWARD_MSG, forward.getStringExtra("tag"));
        assertEquals(sent.getMsgId(), forward.getStringExtra("forward_msg_id"));
        assertTrue(TestApp.start(forward) instanceof ContactGroupHomeActivity);

        // container_to_group opens the details screen, which must receive the prefixed chat id
        // okay10002 rather than the bare number.
        chat.findViewById(R.id.container_to_group).performClick();
        assertEquals("okay10002", ((MsgChatDetailsActivity) TestApp.next()).getIntent().getStringExtra("userId"));
    }

    @Test
    public void m6ChatDetailsBlockAndUnblockClearTheHistoryAndStartAGroupChat() {
        receive("okay10002", null, "明天开家长会");
        MsgChatActivity chat = openRow(0);
        chat.findViewById(R.id.container_to_group).performClick();
        MsgChatDetailsActivity details = (MsgChatDetailsActivity) TestApp.next();
        assertEquals("李强", text(details, R.id.name));
        View block = details.findViewById(R.id.iv_switch_block_groupmsg);
        View unblock = details.findViewById(R.id.iv_switch_unblock_groupmsg);
        // For a user not yet blacklisted the unblock switch is the visible one; each tap swaps
        // which switch shows and adds or removes the user in the contact manager's blacklist.
        assertEquals(View.VISIBLE, unblock.getVisibility());

        unblock.performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals(View.GONE, unblock.getVisibility());
        assertTrue(EMContactManager.getInstance().getBlackListUsernames().contains("okay10002"));
        block.performClick();
        assertEquals(View.VISIBLE, unblock.getVisibility());
        assertTrue(EMContactManager.getInstance().getBlackListUsernames().isEmpty());

        // Clearing history asks first; only the dialog's ok button empties the conversation,
        // checked as a message count of 0.
        details.findViewById(R.id.clear_all_history).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        assertEquals(0, EMChatManager.getInstance().getConversation("okay10002").getMsgCount());

        // Starting a group chat from a private chat sends tag "create" with the friend's chat id,
        // to be completed in ContactGroupHomeActivity.
        details.findViewById(R.id.to_chat_group).performClick();
        Intent create = TestApp.nextIntent();
        assertEquals("create", create.getStringExtra("tag"));
        assertEquals("okay10002", create.getStringExtra("friend"));
        assertTrue(TestApp.start(create) instanceof ContactGroupHomeActivity);
    }

    @Test
    public void m7AComplaintReachesTheServerWithTheUserItIsAbout() {
        receive("okay10002", null, "明天开家长会");
        openRow(0).findViewById(R.id.container_to_group).performClick();
        // The details screen returned by next() is used only to reach its complain entry.
        TestApp.next().findViewById(R.id.complain).performClick();
        MsgComplaintActivity complaint = (MsgComplaintActivity) TestApp.next();
        assertEquals("李强", text(complaint, R.id.tv_name));

        ((EditText) complaint.findViewById(R.id.setv_groupname)).setText("发广告");
        complaint.findViewById(R.id.tv_send).performClick();
        // Sending is asynchronous, so the test waits for the complaint screen to finish before
        // reading the toast and the server.
        TestApp.waitFor(complaint::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // Exactly one complaint must be stored: okayId 10001 and to 10002, the bare numbers, not
        // the okay-prefixed chat ids used elsewhere.
        List<JSONObject> got = TestServer.start().complaints();
        assertEquals(1, got.size());
        assertEquals(10001, got.get(0).optLong("okayId"));
        assertEquals(10002, got.get(0).optLong("to"));
        assertEquals("发广告", got.get(0).optString("content"));
    }

    @Test
    public void aChatOpenedFromAProfileWithTheBareIdIsTheFriendsConversation() {
        receive("okay10002", null, "明天开家长会");
        // A profile opens chat with the bare id 10002; the screen must map it to the same
        // conversation as okay10002, shown by the name and the message received above.
        Intent intent = new Intent(home, MsgChatActivity.class).putExtra("userId", "10002");
        MsgChatActivity chat = TestApp.launch(MsgChatActivity.class, intent);
        assertEquals("李强", text(chat, R.id.name));
        assertEquals("明天开家长会", rowText(messages(chat), 0));
    }

    @Test
    public void aComplaintTheServerRefusesKeepsTheScreenOpen() {
        receive("okay10002", null, "明天开家长会");
        openRow(0).findViewById(R.id.container_to_group).performClick();
        TestApp.next().findViewById(R.id.complain).performClick();
        MsgComplaintActivity complaint = (MsgComplaintActivity) TestApp.next();
        View send = complaint.findViewById(R.id.tv_send);
        // Sends with the reason box left empty; the test expects the server to refuse this
        // complaint.
        send.performClick();
        // The button is disabled while the request is pending and enabled again once the failure
        // is handled, so waiting for isEnabled marks that the reply arrived.
        assertTrue(!send.isEnabled());
        TestApp.waitFor(send::isEnabled);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        assertTrue(!complaint.isFinishing());
        assertTrue(TestServer.start().complaints().isEmpty());
    }

    @Test
    public void m8GroupDetailsShowTheGroupAndItsMembersAndOpenAddMembers() {
        // Passing GROUP makes this a group message from okay10003, so the chat title is the
        // group's name and not the sender's.
        receive("okay10003", GROUP, "请大家准时到");
        MsgChatActivity chat = openRow(0);
        assertEquals("三年级一班家长群", text(chat, R.id.name));
        chat.findViewById(R.id.container_to_group).performClick();
        MsgGroupDetailsActivity details = (MsgGroupDetailsActivity) TestApp.next();
        // The title appends the member count in brackets; four members plus the trailing add cell
        // make five grid items.
        assertEquals("三年级一班家长群(4)", text(details, R.id.tv_group_name));
        GridView grid = (GridView) details.findViewById(R.id.gridview);
        List<String> names = new ArrayList<String>();
        // Each cell is rendered fresh from the adapter and its button_avatar label read, so the
        // list follows the adapter's order.
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.button_avatar)).getText().toString());
        }
        assertEquals(List.of("李强", "王丽", "张敏", "赵静", "添加"), names);
        // 成员显示群成员记录里各自的头像（李强的）
        ImageView avatar = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar);
        // startsWith allows anything after the avatar path in the loading URI; the first member's
        // avatar must come from that member's own record.
        assertTrue(String.valueOf(ImageLoader.getInstance().getLoadingUriForView(avatar))
                .startsWith(TestServer.start().getBase() + "/media/avatar/10002.png"));

        // Cell 4, the last one, is the add button; it must request the add-member mode with the
        // same group id.
        grid.getAdapter().getView(4, null, grid).findViewById(R.id.button_avatar).performClick();
        Intent add = TestApp.nextIntent();
        assertEquals(ContactGroupHomeActivity.TAG_ADD_GROUP_MEMBER, add.getStringExtra("tag"));
        assertEquals(GROUP, add.getStringExtra("groupId"));
        assertTrue(TestApp.start(add) instanceof ContactGroupHomeActivity);
    }

    @Test
    public void m9AnIncomingCallIsAnsweredAndHungUpOrRefused() {
        // The chat manager is made to deliver an incoming voice call, and the call screen is taken
        // from next() after pending work has had a chance to run.
        EMChatManager.getInstance().receiveVoiceCall(home, "okay10002");
        TestApp.waitFor(() -> true);
        MsgVoiceCallActivity call = (MsgVoiceCallActivity) TestApp.next();
        assertEquals("李强", text(call, R.id.tv_nick));
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_coming_call).getVisibility());
        // Answering changes the state text and hides the incoming-call buttons; hanging up must
        // finish the screen at once, with no wait.
        call.findViewById(R.id.btn_answer_call).performClick();
        TestApp.waitFor(() -> true);
        assertEquals("通话中", text(call, R.id.tv_call_state));
        assertEquals(View.GONE, call.findViewById(R.id.ll_coming_call).getVisibility());
        call.findViewById(R.id.btn_hangup_call).performClick();
        assertTrue(call.isFinishing());

        // A second call, from okay10003, checks the refuse path on a new screen instance.
        EMChatManager.getInstance().receiveVoiceCall(home, "okay10003");
        TestApp.waitFor(() -> true);
        call = (MsgVoiceCallActivity) TestApp.next();
        assertEquals("张敏", text(call, R.id.tv_nick));
        call.findViewById(R.id.btn_refuse_call).performClick();
        assertTrue(call.isFinishing());
    }

    /** 在媒体库里放 n 张小 PNG 图片（相机拍的照片那样），返回它们的路径 */
    private static List<String> photos(int n) throws Exception {
        // Each image is inserted into MediaStore first so it can be found there; the DATA column
        // then gives the file path the provider assigned.
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".png");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            v.put(MediaStore.Images.Media.BUCKET_ID, "1");
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            // DATE_MODIFIED grows with i (1000, 1001, …), giving each photo a distinct value.
            v.put(MediaStore.Images.Media.DATE_MODIFIED, 1000 + i);
            android.net.Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            String path;
            try (android.database.Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
                c.moveToFirst();
                path = c.getString(0);
            }
            // The provider row only names a path; the directories and PNG bytes are written here
            // so the file really exists, which m10 reads with File.length.
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                // Width 8+i gives each bitmap a different size, e.g. 8x8, 9x8, 10x8, so no two
                // files are identical.
                android.graphics.Bitmap.createBitmap(8 + i, 8, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(path);
        }
        return paths;
    }

    /** 点网格里第 position 张图（选中或取消） */
    private static void tap(GridView grid, int position) {
        // Clicks the image view of a freshly rendered cell rather than a laid-out child, so any
        // position works.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.image).performClick();
    }

    private static String path(GridView grid, int position) {
        // Reads the path held in the adapter's ImageItem, compared later with what the picker
        // returns and what the image message holds.
        return ((cn.drasato.xxt.domain.ImageItem) grid.getAdapter().getItem(position)).imagePath;
    }

    private ImageGridActivity picker(MsgChatActivity chat) {
        // Unlike m10 the intent is not inspected; next() starts the picker and returns it.
        chat.findViewById(R.id.btn_picture).performClick();
        return (ImageGridActivity) TestApp.next();
    }

    @Test
    public void m10PicturesArePickedPreviewedAndSent() throws Exception {
        // Three photos are stored before the chat opens, so the grid must show exactly three.
        photos(3);
        receive("okay10002", null, "发几张照片看看");
        MsgChatActivity chat = openRow(0);
        chat.findViewById(R.id.btn_picture).performClick();
        Intent pick = TestApp.nextIntent();
        ImageGridActivity picker = (ImageGridActivity) TestApp.start(pick);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        assertEquals(3, grid.getCount());
        // Selecting cells 0 and 2 makes the grid button read "发送 2", with a space, and enables it.
        tap(grid, 0);
        tap(grid, 2);
        TextView send = (TextView) picker.findViewById(R.id.btn_send);
        assertEquals("发送 2", send.getText().toString());
        assertTrue(send.isEnabled());

        // Preview shows only the selected pictures, so the pager has two pages and starts on cell
        // 0's picture.
        picker.findViewById(R.id.btn_preview).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.rl_content_preview).getVisibility());
        assertEquals(2, ((android.support.v4.view.ViewPager) picker.findViewById(R.id.pager)).getAdapter().getCount());
        // The size text is the first selected file's length in KB with one decimal, e.g. 2048
        // bytes gives "2.0".
        picker.findViewById(R.id.iv_pic_selected).performClick();
        assertEquals("原图" + String.format("%.1f", new File(path(grid, 0)).length() / 1024.0) + " K",
                text(picker, R.id.tv_pic_size));
        // Unchecking the current page drops picture 0 and leaves one, so the preview button reads
        // "发送1" with no space, unlike the grid button.
        picker.findViewById(R.id.iv_selected_pics).performClick();
        assertEquals("发送1", text(picker, R.id.btn_send2));
        picker.findViewById(R.id.btn_send2).performClick();
        assertTrue(picker.isFinishing());

        // Robolectric does not pass results between activities by itself, so the picker's result
        // is handed to the chat with the original pick intent.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(List.of(path(grid, 2)), result.getStringArrayListExtra("pics"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        // The chat must turn the returned path into an image message whose local URL is that same
        // file.
        EMMessage sent = EMChatManager.getInstance().getConversation("okay10002").getLastMessage();
        assertEquals(EMMessage.Type.IMAGE, sent.getType());
        assertEquals(path(grid, 2), ((ImageMessageBody) sent.getBody()).getLocalUrl());
        ListView list = messages(chat);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The row's image carries the file's name as its content description, which ties the row
        // to the picked file.
        assertEquals(new File(path(grid, 2)).getName(), row.findViewById(R.id.iv_sendPicture).getContentDescription());
    }

    @Test
    public void previewKeepsItsChecksInStepWithTheGridAndTheSendButton() throws Exception {
        // Two photos, both selected below, so the first preview has two pages.
        photos(2);
        receive("okay10002", null, "发几张照片看看");
        ImageGridActivity picker = picker(openRow(0));
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        tap(grid, 0);
        tap(grid, 1);
        // preview and back are called with a null view, so these handlers are expected to work
        // without their view argument.
        picker.preview(null);
        ((android.support.v4.view.ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(1);
        picker.findViewById(R.id.iv_selected_pics).performClick();
        picker.back(null);
        // 预览里取消的第二张在网格里也取消了
        assertEquals("发送 1", text(picker, R.id.btn_send));
        assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.isselected).getVisibility());

        // 再次预览从第一张开始：取消后发送不可用，再选中又可用
        picker.preview(null);
        View check = picker.findViewById(R.id.iv_selected_pics);
        TextView send2 = (TextView) picker.findViewById(R.id.btn_send2);
        check.performClick();
        assertTrue(!send2.isEnabled());
        check.performClick();
        assertTrue(send2.isEnabled());
        assertEquals("发送1", send2.getText().toString());
        send2.performClick();
        // Only picture 0 is still selected, so the result list holds its path alone.
        assertEquals(List.of(path(grid, 0)), shadowOf(picker).getResultIntent().getStringArrayListExtra("pics"));
    }

    @Test
    public void aTenthPictureIsRefusedWithAnAlert() throws Exception {
        // Ten photos and ten taps against a limit of nine: the tenth tap must show the alert and
        // leave the count at 9.
        photos(10);
        receive("okay10002", null, "发几张照片看看");
        ImageGridActivity picker = picker(openRow(0));
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        for (int i = 0; i < 10; i++) {
            tap(grid, i);
        }
        // Gives the alert a chance to be shown before it is read from the latest dialog.
        TestApp.waitFor(() -> true);
        assertEquals("一次最多只能选择9张图片", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString());
        assertEquals("发送 9", text(picker, R.id.btn_send));
        // The grid send button returns the nine selected paths.
        picker.findViewById(R.id.btn_send).performClick();
        assertEquals(9, shadowOf(picker).getResultIntent().getStringArrayListExtra("pics").size());
    }
}
