/*
 * Stands in for the school server's database: the in-memory state of SchoolServer (users,
 * schools, friends, friend requests, groups, lecturers, videos, comments, favourites, the newest
 * app version, complaints), built from data.json on every reset.
 */
package schoolserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器的内存状态。只在 SchoolServer 的锁内读写。
 */
final class State {

    final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, JSONObject> schools = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, JSONObject> teachers = new LinkedHashMap<Long, JSONObject>();
    /** 好友关系，双向保存 */
    final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
    /** 好友请求：id, from, to, msg, state（0 待处理，1 接受，2 拒绝） */
    final List<JSONObject> requests = new ArrayList<JSONObject>();
    /** 群组：id, name, easemobGroupId, ownerOkayId, version，成员在 groupMembers */
    final Map<Long, JSONObject> groups = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, List<Long>> groupMembers = new HashMap<Long, List<Long>>();
    final Map<Long, JSONObject> videos = new LinkedHashMap<Long, JSONObject>();
    /** 每个视频点过赞、举报过、下载过的用户 */
    final Map<Long, Set<Long>> liked = new HashMap<Long, Set<Long>>();
    final Map<Long, Set<Long>> reported = new HashMap<Long, Set<Long>>();
    final Map<Long, Set<Long>> downloaded = new HashMap<Long, Set<Long>>();
    /** 评论：id, objectId, userId, content, referId, replyTo, createTime */
    final List<JSONObject> comments = new ArrayList<JSONObject>();
    /** 收藏：cid, userId, videoId, createTime */
    final List<JSONObject> favourites = new ArrayList<JSONObject>();
    JSONObject appVersion;
    /** 举报：okayId（举报人）, to（被举报人）, content, createTime */
    final List<JSONObject> complaints = new ArrayList<JSONObject>();

    private long nextRequestId;
    private long nextGroupId;
    private long nextCommentId;
    private long nextCid;

    static State load(File file) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        State s = new State();
        for (JSONObject o : objects(seed, "schools")) {
            s.schools.put(o.getLong("orgId"), o);
        }
        for (JSONObject o : objects(seed, "users")) {
            s.users.put(o.getLong("systemId"), o);
        }
        JSONArray pairs = seed.getJSONArray("friends");
        for (int i = 0; i < pairs.length(); i++) {
            s.befriend(pairs.getJSONArray(i).getLong(0), pairs.getJSONArray(i).getLong(1));
        }
        for (JSONObject o : objects(seed, "requests")) {
            s.requests.add(o);
            s.nextRequestId = Math.max(s.nextRequestId, o.getLong("id"));
        }
        for (JSONObject o : objects(seed, "groups")) {
            long id = o.getLong("id");
            List<Long> members = new ArrayList<Long>();
            JSONArray m = (JSONArray) o.remove("members");
            for (int i = 0; i < m.length(); i++) {
                members.add(m.getLong(i));
            }
            s.groups.put(id, o);
            s.groupMembers.put(id, members);
            s.nextGroupId = Math.max(s.nextGroupId, id);
        }
        for (JSONObject o : objects(seed, "teachers")) {
            s.teachers.put(o.getLong("id"), o);
        }
        for (JSONObject o : objects(seed, "videos")) {
            long id = o.getLong("id");
            s.videos.put(id, o);
            s.liked.put(id, new LinkedHashSet<Long>());
            s.reported.put(id, new LinkedHashSet<Long>());
            s.downloaded.put(id, new LinkedHashSet<Long>());
        }
        for (JSONObject o : objects(seed, "comments")) {
            s.comments.add(o);
            s.nextCommentId = Math.max(s.nextCommentId, o.getLong("id"));
        }
        for (JSONObject o : objects(seed, "favourites")) {
            s.favourites.add(o);
            s.nextCid = Math.max(s.nextCid, o.getLong("cid"));
        }
        s.appVersion = seed.getJSONObject("appVersion");
        return s;
    }

    private static List<JSONObject> objects(JSONObject seed, String key) throws JSONException {
        JSONArray array = seed.getJSONArray(key);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    long newRequestId() {
        return ++nextRequestId;
    }

    long newGroupId() {
        return ++nextGroupId;
    }

    long newCommentId() {
        return ++nextCommentId;
    }

    long newCid() {
        return ++nextCid;
    }

    JSONObject user(Long id) {
        return id == null ? null : users.get(id);
    }

    /** 登录帐号：systemId 或手机号 */
    JSONObject userByAccount(String account) {
        for (JSONObject u : users.values()) {
            if (account.equals(String.valueOf(u.optLong("systemId"))) || account.equals(u.optString("mobile"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject userByToken(String token) {
        for (JSONObject u : users.values()) {
            if (token.length() > 0 && token.equals(u.optString("loginToken"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject school(JSONObject user) {
        return schools.get(user.optLong("orgId"));
    }

    /** 用户所在班级（学校 klasses 中 id 相同的一项） */
    JSONObject klass(JSONObject user) throws JSONException {
        JSONArray klasses = school(user).getJSONArray("klasses");
        for (int i = 0; i < klasses.length(); i++) {
            if (klasses.getJSONObject(i).getString("id").equals(user.optString("klassId"))) {
                return klasses.getJSONObject(i);
            }
        }
        return klasses.getJSONObject(0);
    }

    Set<Long> friendsOf(long id) {
        Set<Long> set = friends.get(id);
        if (set == null) {
            set = new LinkedHashSet<Long>();
            friends.put(id, set);
        }
        return set;
    }

    void befriend(long a, long b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    void unfriend(long a, long b) {
        friendsOf(a).remove(b);
        friendsOf(b).remove(a);
    }

    JSONObject request(long id) {
        for (JSONObject r : requests) {
            if (r.optLong("id") == id) {
                return r;
            }
        }
        return null;
    }

    JSONObject groupByEasemobId(String easemobGroupId) {
        for (JSONObject g : groups.values()) {
            if (g.optString("easemobGroupId").equals(easemobGroupId)) {
                return g;
            }
        }
        return null;
    }

    JSONObject comment(long id) {
        for (JSONObject c : comments) {
            if (c.optLong("id") == id) {
                return c;
            }
        }
        return null;
    }

    JSONObject favourite(long userId, long videoId) {
        for (JSONObject f : favourites) {
            if (f.optLong("userId") == userId && f.optLong("videoId") == videoId) {
                return f;
            }
        }
        return null;
    }
}
