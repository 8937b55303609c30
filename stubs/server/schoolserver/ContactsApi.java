/*
 * Stands in for the school server's contacts endpoints under URL.CONTACT_BASE_URL: the friend
 * list, user search and lookup, friend requests (add, accept or refuse), deleting a friend, the
 * school directory, the app-server records of chat groups, and complaints about a user
 * (URL.COMPLAINT). Friend events go out through SchoolServer.CmdPush, as the
 * real server sends them as chat CMD messages. Answers are computed from the in-memory state.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schoolserver.SchoolServer.Answer;
import schoolserver.SchoolServer.Req;

/**
 * 通讯录与群组。应答 {code: 0, data: ...}；出错时 {code: 1, message}。
 */
final class ContactsApi {

    /** Contact.type：好友、学校成员、搜索结果（Constant.Contact.TYPE_*） */
    private static final int TYPE_FRIEND = 1;
    private static final int TYPE_SCHOOL = 3;
    private static final int TYPE_SEARCH = 4;

    private static final Pattern SELF = Pattern.compile("/contacts/self/(\\d+)");
    private static final Pattern CONTACT = Pattern.compile("/contacts/contact/(\\d+)");
    private static final Pattern ACCEPT = Pattern.compile("/contacts/accept/(\\d+)");
    private static final Pattern GROUP = Pattern.compile("/contacts/group/(\\d+)");
    private static final Pattern SCHOOL = Pattern.compile("/contacts/school/(\\d+)");

    private final SchoolServer server;

    ContactsApi(SchoolServer server) {
        this.server = server;
    }

    Answer handle(Req req) throws JSONException {
        String m = req.method;
        Matcher id;
        if (m.equals("GET") && (id = SELF.matcher(req.path)).matches()) {
            return self(Long.valueOf(id.group(1)));
        }
        if (req.is("GET", "/contacts/contact")) {
            return search(req.q("key"));
        }
        if (req.is("POST", "/contacts/add")) {
            return add(req);
        }
        if (m.equals("PUT") && (id = ACCEPT.matcher(req.path)).matches()) {
            return accept(Long.valueOf(id.group(1)), req);
        }
        if (m.equals("GET") && (id = CONTACT.matcher(req.path)).matches()) {
            return lookup(Long.valueOf(id.group(1)));
        }
        if (m.equals("DELETE") && (id = CONTACT.matcher(req.path)).matches()) {
            return delete(Long.valueOf(id.group(1)), req.qLong("to"));
        }
        if (req.is("POST", "/contacts/group")) {
            return createGroup(req);
        }
        if (m.equals("POST") && (id = GROUP.matcher(req.path)).matches()) {
            return editGroup(Long.valueOf(id.group(1)), req);
        }
        if (m.equals("DELETE") && (id = GROUP.matcher(req.path)).matches()) {
            return deleteGroup(Long.valueOf(id.group(1)));
        }
        if (m.equals("GET") && (id = GROUP.matcher(req.path)).matches()) {
            return groupsOf(Long.valueOf(id.group(1)));
        }
        if (req.is("GET", "/contacts/group")) {
            return groupByEasemobId(req.q("groupId"));
        }
        if (req.is("DELETE", "/contacts/group")) {
            return removeMember(req.qLong("groupId"), req.qLong("okayId"));
        }
        if (req.is("GET", "/contacts/")) {
            return groupInfo(req.qLong("id"));
        }
        if (req.is("POST", "/complaint")) {
            return complaint(req);
        }
        if (m.equals("GET") && (id = SCHOOL.matcher(req.path)).matches()) {
            return school(Long.valueOf(id.group(1)), req);
        }
        return null;
    }

    /** 举报：举报人 okayId、被举报人 to 都须是已知用户，理由不能为空；应答 {success} */
    private Answer complaint(Req req) throws JSONException {
        JSONObject from = server.state.user(req.bodyLong("okayId"));
        JSONObject to = server.state.user(req.bodyLong("to"));
        String content = req.body.optString("content", "").trim();
        String refused = from == null || to == null ? "用户不存在" : content.isEmpty() ? "请填写举报理由" : null;
        if (refused != null) {
            return Answer.json(new JSONObject().put("success", false).put("message", refused));
        }
        server.state.complaints.add(new JSONObject().put("okayId", from.getLong("systemId"))
                .put("to", to.getLong("systemId")).put("content", content)
                .put("createTime", System.currentTimeMillis()));
        return Answer.json(new JSONObject().put("success", true));
    }

    /** 好友列表 */
    private Answer self(long okayId) throws JSONException {
        if (server.state.user(okayId) == null) {
            return error("用户不存在");
        }
        List<JSONObject> friends = new ArrayList<JSONObject>();
        for (long friend : server.state.friendsOf(okayId)) {
            friends.add(server.state.user(friend));
        }
        return ok(contacts(friends, TYPE_FRIEND));
    }

    /** 按 id、手机号或姓名查找用户 */
    private Answer search(String key) throws JSONException {
        if (key == null || key.trim().isEmpty()) {
            return error("请输入查找内容");
        }
        key = key.trim();
        JSONArray data = new JSONArray();
        for (JSONObject u : server.state.users.values()) {
            if (key.equals(String.valueOf(u.getLong("systemId"))) || key.equals(u.getString("mobile"))
                    || u.getString("name").contains(key)) {
                data.put(contact(u, TYPE_SEARCH));
            }
        }
        return ok(data);
    }

    /** 一个用户的资料，data 是只有一项的数组 */
    private Answer lookup(long okayId) throws JSONException {
        JSONObject user = server.state.user(okayId);
        if (user == null) {
            return error("用户不存在");
        }
        return ok(new JSONArray().put(contact(user, TYPE_SCHOOL)));
    }

    /** 好友请求：记下（同一对人的待处理请求只留一条），再推送 add 给对方 */
    private Answer add(Req req) throws JSONException {
        JSONObject from = server.state.user(req.bodyLong("from"));
        JSONObject to = server.state.user(req.bodyLong("to"));
        if (from == null || to == null) {
            return error("用户不存在");
        }
        long fromId = from.getLong("systemId");
        long toId = to.getLong("systemId");
        if (fromId == toId) {
            return error("不能添加自己为好友");
        }
        if (server.state.friendsOf(fromId).contains(toId)) {
            return error("你们已经是好友了");
        }
        JSONObject request = null;
        for (JSONObject r : server.state.requests) {
            if (r.getLong("from") == fromId && r.getLong("to") == toId && r.getInt("state") == 0) {
                request = r;
            }
        }
        if (request == null) {
            request = new JSONObject().put("id", server.state.newRequestId()).put("from", fromId)
                    .put("to", toId).put("state", 0);
            server.state.requests.add(request);
        }
        request.put("msg", req.body.optString("msg", ""));

        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("id", String.valueOf(request.getLong("id")));
        attributes.put("okayId", String.valueOf(fromId));
        attributes.put("state", "0");
        attributes.put("avatar", server.mediaUrl(from.getString("avatar")));
        attributes.put("easemobId", from.getString("easemobId"));
        attributes.put("name", from.getString("name"));
        attributes.put("remark", request.getString("msg"));
        server.push("okay" + to.getString("easemobId"), "add", attributes);
        return ok(new JSONObject().put("id", request.getLong("id")));
    }

    /** 处理好友请求：state 1 接受（成为好友），2 拒绝；推送 accept 给请求人 */
    private Answer accept(long requestId, Req req) throws JSONException {
        JSONObject request = server.state.request(requestId);
        Long state = req.bodyLong("state");
        if (request == null) {
            return error("请求不存在");
        }
        if (state == null || (state != 1 && state != 2)) {
            return error("state 应为 1 或 2");
        }
        if (request.getInt("state") != 0) {
            return error("请求已处理");
        }
        request.put("state", state.intValue());
        long fromId = request.getLong("from");
        long toId = request.getLong("to");
        if (state == 1) {
            server.state.befriend(fromId, toId);
        }
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("okayId", String.valueOf(toId));
        attributes.put("state", String.valueOf(state));
        server.push("okay" + server.state.user(fromId).getString("easemobId"), "accept", attributes);
        return ok(new JSONObject().put("id", requestId).put("state", state.intValue()));
    }

    /** 解除好友，推送 delete 给对方 */
    private Answer delete(long okayId, Long to) throws JSONException {
        JSONObject other = server.state.user(to);
        if (server.state.user(okayId) == null || other == null) {
            return error("用户不存在");
        }
        if (!server.state.friendsOf(okayId).contains(to)) {
            return error("你们还不是好友");
        }
        server.state.unfriend(okayId, to);
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("okayId", String.valueOf(okayId));
        server.push("okay" + other.getString("easemobId"), "delete", attributes);
        return ok(JSONObject.NULL);
    }

    /** 登记一个聊天群组；群主总在成员里 */
    private Answer createGroup(Req req) throws JSONException {
        String easemobGroupId = req.body.optString("easemobGroupId", "");
        String name = req.body.optString("name", "");
        JSONObject owner = server.state.user(req.bodyLong("ownerOkayId"));
        List<Long> members = members(req.body);
        if (easemobGroupId.isEmpty() || name.isEmpty() || owner == null || members == null) {
            return error("easemobGroupId、name、ownerOkayId 和 links 都要有");
        }
        if (server.state.groupByEasemobId(easemobGroupId) != null) {
            return error("群组已登记");
        }
        long id = server.state.newGroupId();
        if (!members.contains(owner.getLong("systemId"))) {
            members.add(0, owner.getLong("systemId"));
        }
        JSONObject group = new JSONObject().put("id", id).put("name", name)
                .put("easemobGroupId", easemobGroupId).put("ownerOkayId", owner.getLong("systemId"))
                .put("version", 1);
        server.state.groups.put(id, group);
        server.state.groupMembers.put(id, members);
        return ok(group(group));
    }

    /** 改名并以 links 换下成员表（群主留在群里） */
    private Answer editGroup(long id, Req req) throws JSONException {
        JSONObject group = server.state.groups.get(id);
        List<Long> members = members(req.body);
        if (group == null) {
            return error("群组不存在");
        }
        if (members == null) {
            return error("links 应为成员数组");
        }
        String name = req.body.optString("name", "");
        if (!name.isEmpty()) {
            group.put("name", name);
        }
        long owner = group.getLong("ownerOkayId");
        if (!members.contains(owner)) {
            members.add(0, owner);
        }
        server.state.groupMembers.put(id, members);
        group.put("version", group.getLong("version") + 1);
        return ok(group(group));
    }

    private Answer deleteGroup(long id) throws JSONException {
        if (server.state.groups.remove(id) == null) {
            return error("群组不存在");
        }
        server.state.groupMembers.remove(id);
        return ok(JSONObject.NULL);
    }

    /** 某人所在的群组 */
    private Answer groupsOf(long okayId) throws JSONException {
        if (server.state.user(okayId) == null) {
            return error("用户不存在");
        }
        JSONArray data = new JSONArray();
        for (JSONObject g : server.state.groups.values()) {
            if (server.state.groupMembers.get(g.getLong("id")).contains(okayId)) {
                data.put(group(g));
            }
        }
        return ok(data);
    }

    /** 按环信群组 id 查群；没有时 data 为 null */
    private Answer groupByEasemobId(String easemobGroupId) throws JSONException {
        JSONObject group = easemobGroupId == null ? null : server.state.groupByEasemobId(easemobGroupId);
        if (group == null) {
            return Answer.json(new JSONObject().put("code", 1).put("message", "群组不存在").put("data", JSONObject.NULL));
        }
        return ok(group(group));
    }

    private Answer removeMember(Long groupId, Long okayId) throws JSONException {
        JSONObject group = groupId == null ? null : server.state.groups.get(groupId);
        if (group == null) {
            return error("群组不存在");
        }
        if (okayId == null || !server.state.groupMembers.get(groupId).remove(okayId)) {
            return error("不是群成员");
        }
        group.put("version", group.getLong("version") + 1);
        return ok(group(group));
    }

    private Answer groupInfo(Long id) throws JSONException {
        JSONObject group = id == null ? null : server.state.groups.get(id);
        if (group == null) {
            return error("群组不存在");
        }
        return ok(group(group));
    }

    /** 请求体 links 里的成员 okayId（须是已知用户）；links 不是数组时为 null */
    private List<Long> members(JSONObject body) throws JSONException {
        Object links = body.opt("links");
        JSONArray array = null;
        if (links instanceof JSONArray) {
            array = (JSONArray) links;
        } else if (links instanceof String) {
            try {
                array = new JSONArray((String) links);
            } catch (JSONException e) {
                return null;
            }
        }
        if (array == null) {
            return null;
        }
        List<Long> members = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject link = array.optJSONObject(i);
            Long okayId = link == null ? null : SchoolServer.Req.toLong(link.optString("okayId", null));
            if (okayId == null || server.state.user(okayId) == null) {
                return null;
            }
            if (!members.contains(okayId)) {
                members.add(okayId);
            }
        }
        return members;
    }

    /** Contact 对象：每个键都要有 */
    private JSONObject contact(JSONObject user, int type) throws JSONException {
        return new JSONObject()
                .put("okayId", user.getLong("systemId"))
                .put("role", user.getInt("role"))
                .put("easemobId", user.getString("easemobId"))
                .put("header", user.getString("header"))
                .put("avatar", server.mediaUrl(user.getString("avatar")))
                .put("name", user.getString("name"))
                .put("mobile", user.getString("mobile"))
                .put("gender", user.getInt("gender"))
                .put("type", type)
                .put("remark", user.getString("remark"))
                .put("version", user.getLong("version"));
    }

    /** Group 对象，成员 links 取自用户资料 */
    private JSONObject group(JSONObject group) throws JSONException {
        JSONArray links = new JSONArray();
        for (long okayId : server.state.groupMembers.get(group.getLong("id"))) {
            JSONObject u = server.state.user(okayId);
            links.put(new JSONObject().put("okayId", okayId).put("name", u.getString("name"))
                    .put("avatar", server.mediaUrl(u.getString("avatar"))));
        }
        JSONObject owner = server.state.user(group.getLong("ownerOkayId"));
        return new JSONObject()
                .put("id", group.getLong("id"))
                .put("name", group.getString("name"))
                .put("easemobGroupId", group.getString("easemobGroupId"))
                .put("ownerOkayId", group.getLong("ownerOkayId"))
                .put("ownerEasemobId", owner.getString("easemobId"))
                .put("version", group.getLong("version"))
                .put("links", links);
    }

    /**
     * 学校通讯录：该校的用户（请求人自己除外），role 1 全体教师，2 班级 classId 的教师和家长，3 全体家长
     */
    private Answer school(long schoolId, Req req) throws JSONException {
        Long role = req.qLong("role");
        Long okayId = req.qLong("okayId");
        String classId = req.q("classId");
        if (!server.state.schools.containsKey(schoolId) || role == null || role < 1 || role > 3
                || (role == 2 && (classId == null || classId.isEmpty()))) {
            return error("schoolId、role 不对，或班级缺少 classId");
        }
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (JSONObject u : server.state.users.values()) {
            if (u.getLong("orgId") != schoolId || (okayId != null && u.getLong("systemId") == okayId)) {
                continue;
            }
            if ((role == 1 && u.getInt("role") == 1) || (role == 3 && u.getInt("role") == 2)
                    || (role == 2 && classId.equals(u.optString("klassId")))) {
                users.add(u);
            }
        }
        return ok(contacts(users, TYPE_SCHOOL));
    }

    /** 按 header（再按姓名）排好的 Contact 数组：应用按这个顺序分组显示 */
    private JSONArray contacts(List<JSONObject> users, int type) throws JSONException {
        users.sort((a, b) -> (a.optString("header") + a.optString("name"))
                .compareTo(b.optString("header") + b.optString("name")));
        JSONArray data = new JSONArray();
        for (JSONObject u : users) {
            data.put(contact(u, type));
        }
        return data;
    }

    private static Answer ok(Object data) throws JSONException {
        return Answer.json(new JSONObject().put("code", 0).put("data", data));
    }

    private static Answer error(String message) throws JSONException {
        return Answer.json(new JSONObject().put("code", 1).put("message", message));
    }
}
