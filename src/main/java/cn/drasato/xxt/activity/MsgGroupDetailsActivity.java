/*
 * Shows a group's name with a member count, and a grid of member cells whose last cell opens the
 * add-member screen. Each onResume rebuilds the two parallel lists, members and avatars. It
 * prefers the links of the group found in GroupCache or the local database, and falls back to the
 * chat SDK group's member ids turned into display names. MemberAdapter reads those lists directly,
 * so they must be filled together and then followed by notifyDataSetChanged.
 */
package cn.drasato.xxt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.GroupCache;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 群详情：群名和成员，添加成员
 */
public class MsgGroupDetailsActivity extends BaseActivity {

    /** 环信群 id */
    private String groupId;
    private TextView groupNameTv;
    /** 成员的名字 */
    private List<String> members = new ArrayList<String>();
    /** 成员的头像地址，与 members 一一对应（没有时为 null） */
    private List<String> avatars = new ArrayList<String>();
    /**
     * Loading, empty-URI and failed images all fall back to default_avatar, so a null avatar entry
     * shows that picture.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
            .showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
            .cacheInMemory(true).cacheOnDisk(true).build();
    private MemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        // Read once here. Both loadMembers and addMembers use it.
        groupId = getIntent().getStringExtra("groupId");
        groupNameTv = (TextView) findViewById(R.id.tv_group_name);
        adapter = new MemberAdapter();
        ((GridView) findViewById(R.id.gridview)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从添加成员页面回来时成员可能已变
        loadMembers();
    }

    /**
     * 群名取环信群的名字；成员取家校圈（GroupCache 或本地库）里的成员，没有时取环信群的成员
     */
    private void loadMembers() {
        // Both lists are cleared together, so index i in avatars still matches member i after a
        // reload.
        members.clear();
        avatars.clear();
        EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
        Group okGroup = GroupCache.getInstance().getOkGroup().get(groupId);
        // The cache is checked first. The database lookup runs only when the cache has no entry
        // for this id.
        if (okGroup == null) {
            okGroup = getGroupFromDB();
        }
        String name = null;
        // Links are used only when there is at least one. An empty link list falls through to the
        // SDK group's members.
        if (okGroup != null && okGroup.getLinks() != null && okGroup.getLinks().size() > 0) {
            for (ContactGroupLink link : okGroup.getLinks()) {
                members.add(link.getName());
                avatars.add(link.getAvatar());
            }
            name = okGroup.getName();
        } else if (group != null) {
            ContactServiceImpl contactService = new ContactServiceImpl(this);
            for (String member : group.getMembers()) {
                members.add(getMemberName(contactService, member));
                // null keeps the avatar list aligned with members, and the image options then show
                // the default avatar.
                avatars.add(null);
            }
        }
        // When the SDK group exists, its name replaces the name taken from okGroup.
        if (group != null) {
            name = group.getGroupName();
        }
        // For example, a group named Class 3 with 25 members shows "Class 3(25)". With no name
        // found it shows "(25)".
        groupNameTv.setText((name == null ? "" : name) + "(" + members.size() + ")");
        adapter.notifyDataSetChanged();
    }

    /** 本地库中的家校圈（含成员），没有时为 null */
    private Group getGroupFromDB() {
        // A one-element array lets the anonymous callback write the result. The method returns
        // whatever execute stored before getGroupForDB returned. If execute has not run by then,
        // or error was called instead, it returns null.
        final Group[] result = new Group[1];
        new ContactGroupServiceImpl(this).getGroupForDB(groupId, new HttpExecuteService.HttpResultInterface() {
            @Override
            public void execute(JSONObject obj) {
                result[0] = ContactGroupServiceImpl.parseJsonForObject(obj);
            }

            @Override
            public void error(String msg) {
            }
        });
        return result[0];
    }

    /** 成员的名字：自己、本地联系人，都不是时为去掉 "okay" 的 id */
    private String getMemberName(ContactServiceImpl contactService, String member) {
        // Names are looked up in this order: the signed-in user's own stored name, then a local
        // contact's name, then the raw id.
        if (member.equals(EMChatManager.getInstance().getCurrentUser())) {
            XXTUser user = UserStoreUtil.getXXTUser(this);
            if (user != null && !TextUtils.isEmpty(user.getName())) {
                return user.getName();
            }
        }
        Contact contact = contactService.getContact(member);
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        // For example, "okay1024" becomes "1024". Other ids are returned unchanged.
        return member.startsWith("okay") ? member.substring(4) : member;
    }

    /** 添加群成员 */
    private void addMembers() {
        Intent intent = new Intent(this, ContactGroupHomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", ContactGroupHomeActivity.TAG_ADD_GROUP_MEMBER);
        intent.putExtras(bundle);
        // The target screen gets the tag inside the bundle and groupId as a separate extra. When
        // the user comes back, onResume reloads the members.
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    public void back(View v) {
        finish();
    }

    /**
     * 成员格子，最后一格为添加按钮
     */
    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra cell is the add button, so an empty group still shows it.
            return members.size() + 1;
        }

        @Override
        public String getItem(int position) {
            // The add cell has no item and returns null.
            return position < members.size() ? members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid, parent, false);
            }
            Button button = (Button) convertView.findViewById(R.id.button_avatar);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // Cells are recycled, so a member cell must undo everything the add cell set: the add
            // icon, the click listener and clickability.
            if (position < members.size()) {
                button.setText(members.get(position));
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                avatar.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(avatars.get(position), avatar, options);
                button.setOnClickListener(null);
                button.setClickable(false);
            } else {
                // The avatar is hidden so that only the button with its add icon shows.
                avatar.setVisibility(View.GONE);
                button.setText(R.string.add);
                button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.roominfo_add_btn, 0, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addMembers();
                    }
                });
            }
            return convertView;
        }
    }
}
