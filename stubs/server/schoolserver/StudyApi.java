/*
 * Stands in for the school server's video-lesson endpoints: the video list of the user's
 * organisation and its search (URL.ViDEO_LIST), details (ViDEO_LIST_DETAILS), the statistics POST
 * (ViDEO_STATISTICS), favourites (FAV_GET_URL), and comments: list (ViDEO_LIST_SERACH), create
 * (ViDEO_REPLY), mine (MINE_GET_URL), replies (REPY_GET_URL) and delete (COMMENT_DELETE_URL).
 * Answers are computed from SchoolServer's in-memory state.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schoolserver.SchoolServer.Answer;
import schoolserver.SchoolServer.Req;

/**
 * 视频、评论与收藏。应答 {success: true, ...}；出错时 {success: false, message}。
 */
final class StudyApi {

    /** 视频列表每页条数 */
    static final int VIDEO_PAGE = 10;
    /** 评论每页条数 */
    static final int COMMENT_PAGE = 10;

    private static final Pattern STATISTICS = Pattern.compile("/video/(\\d+)");

    private static final Comparator<JSONObject> NEWEST_FIRST = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            int c = Long.compare(b.optLong("createTime"), a.optLong("createTime"));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        }
    };

    private final SchoolServer server;

    StudyApi(SchoolServer server) {
        this.server = server;
    }

    Answer handle(Req req) throws JSONException {
        Matcher m;
        if (req.is("GET", "/video")) {
            return videoList(req);
        }
        if (req.is("GET", "/video/getInfo")) {
            return details(req.qLong("id"), req.qLong("okay"));
        }
        if (req.is("POST", "/video/fav")) {
            return addFavourite(req);
        }
        if (req.is("GET", "/video/fav")) {
            return favourites(req.qLong("okay"));
        }
        if (req.is("DELETE", "/video/fav")) {
            return deleteFavourite(req.qLong("id"));
        }
        if (req.method.equals("POST") && (m = STATISTICS.matcher(req.path)).matches()) {
            return statistics(Long.valueOf(m.group(1)), req);
        }
        if (req.is("GET", "/comment/search")) {
            return commentPage(req.qLong("objectId"), req.qLong("pageNo"));
        }
        if (req.is("POST", "/comment/create")) {
            return createComment(req);
        }
        if (req.is("GET", "/comment/mine")) {
            return myComments(req.qLong("userId"));
        }
        if (req.is("GET", "/comment/replies")) {
            return replies(req.qLong("userId"));
        }
        if (req.is("DELETE", "/comment/delete")) {
            return deleteComment(req.qLong("id"));
        }
        return null;
    }

    /**
     * 一个机构的视频（可带地区码，须与该机构所在地区相符），新的在前，按页切分；
     * 带 keyword 时只留名称、简介或讲师含关键字的。
     */
    private Answer videoList(Req req) throws JSONException {
        Long orgId = req.qLong("orgId");
        Long orgType = req.qLong("orgType");
        Long pageNo = req.qLong("pageNo");
        if (orgId == null || orgType == null || req.qLong("stageId") == null || req.qLong("gradeId") == null
                || pageNo == null || pageNo < 1) {
            return failed("缺少 orgId、orgType、stageId、gradeId 或 pageNo");
        }
        JSONObject school = server.state.schools.get(orgId);
        List<JSONObject> found = new ArrayList<JSONObject>();
        if (school != null && school.getLong("orgType") == orgType && inRegion(school, req)) {
            String keyword = req.q("keyword");
            for (JSONObject v : server.state.videos.values()) {
                if (v.getLong("orgId") == orgId && (keyword == null || matches(v, keyword))) {
                    found.add(v);
                }
            }
        }
        Collections.sort(found, NEWEST_FIRST);
        JSONArray list = new JSONArray();
        for (JSONObject v : page(found, pageNo, VIDEO_PAGE)) {
            list.put(video(v));
        }
        return Answer.json(new JSONObject().put("success", true).put("http", server.mediaHost())
                .put("pageNo", pageNo).put("totalCount", found.size())
                .put("totalPage", pages(found.size(), VIDEO_PAGE)).put("list", list));
    }

    /** provinceCode / cityCode / areaCode 与机构 directors 的 code（机构类型 2 为 regionCode）相符 */
    private static boolean inRegion(JSONObject school, Req req) throws JSONException {
        String[] params = {null, "provinceCode", "cityCode", "areaCode"};
        String key = school.getInt("orgType") == 2 ? "regionCode" : "code";
        JSONArray directors = school.getJSONArray("directors");
        for (int i = 0; i < directors.length(); i++) {
            JSONObject d = directors.getJSONObject(i);
            String given = req.q(params[d.getInt("level")]);
            if (given != null && !given.equals(d.getString(key))) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(JSONObject video, String keyword) throws JSONException {
        return video.getString("videoName").contains(keyword) || video.getString("intro").contains(keyword)
                || teacher(video).getString("name").contains(keyword);
    }

    /** 视频详情：当前用户是否收藏、点赞、举报过，以及讲师资料 */
    private Answer details(Long id, Long okay) throws JSONException {
        JSONObject v = id == null ? null : server.state.videos.get(id);
        if (v == null || server.state.user(okay) == null) {
            return failed("视频或用户不存在");
        }
        JSONObject teacher = teacher(v);
        JSONObject fav = server.state.favourite(okay, id);
        JSONObject object = video(v).put("cid", fav == null ? 0 : fav.getLong("cid"));
        return Answer.json(new JSONObject().put("success", true)
                .put("http", server.mediaHost()).put("hd", server.mediaHost())
                .put("faved", fav != null)
                .put("liked", server.state.liked.get(id).contains(okay))
                .put("reported", server.state.reported.get(id).contains(okay))
                .put("teacherName", teacher.getString("name"))
                .put("teacherSubject", teacher.getString("subject"))
                .put("teacherIntro", teacher.getString("intro"))
                .put("avatar", teacher.getString("avatar"))
                .put("object", object));
    }

    /** 离开视频页时的统计：played 累加播放数；like、report、dnd 为 1 时记下该用户（各记一次） */
    private Answer statistics(long id, Req req) throws JSONException {
        JSONObject v = server.state.videos.get(id);
        JSONObject user = server.state.user(req.bodyLong("userId"));
        if (v == null || user == null) {
            return failed("视频或用户不存在");
        }
        long userId = user.getLong("systemId");
        if (flag(req, "played")) {
            v.put("play", v.getInt("play") + 1);
        }
        if (flag(req, "like") && server.state.liked.get(id).add(userId)) {
            v.put("like", v.getInt("like") + 1);
        }
        if (flag(req, "report")) {
            server.state.reported.get(id).add(userId);
        }
        if (flag(req, "dnd") && server.state.downloaded.get(id).add(userId)) {
            v.put("dnd", v.getInt("dnd") + 1);
        }
        return Answer.json(new JSONObject().put("success", true).put("object", video(v)));
    }

    private static boolean flag(Req req, String key) {
        Long v = req.bodyLong(key);
        return v != null && v == 1;
    }

    /** 收藏：{okay, videoCourse: {id}}；已收藏时 success 为 false */
    private Answer addFavourite(Req req) throws JSONException {
        JSONObject user = server.state.user(req.bodyLong("okay"));
        JSONObject course = req.body.optJSONObject("videoCourse");
        Long videoId = course == null ? null : SchoolServer.Req.toLong(course.optString("id", null));
        if (user == null || videoId == null || !server.state.videos.containsKey(videoId)) {
            return failed("视频或用户不存在");
        }
        long userId = user.getLong("systemId");
        if (server.state.favourite(userId, videoId) != null) {
            return failed("已经收藏过了");
        }
        JSONObject fav = new JSONObject().put("cid", server.state.newCid()).put("userId", userId)
                .put("videoId", videoId).put("createTime", System.currentTimeMillis());
        server.state.favourites.add(fav);
        return Answer.json(new JSONObject().put("success", true).put("cid", fav.getLong("cid")));
    }

    /** 我的收藏，新的在前，每项带 cid */
    private Answer favourites(Long okay) throws JSONException {
        if (server.state.user(okay) == null) {
            return failed("用户不存在");
        }
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject f : server.state.favourites) {
            if (f.getLong("userId") == okay) {
                mine.add(f);
            }
        }
        Collections.sort(mine, NEWEST_FIRST);
        JSONArray list = new JSONArray();
        for (JSONObject f : mine) {
            list.put(video(server.state.videos.get(f.getLong("videoId"))).put("cid", f.getLong("cid")));
        }
        return Answer.json(new JSONObject().put("success", true).put("http", server.mediaHost())
                .put("totalCount", mine.size()).put("list", list));
    }

    private Answer deleteFavourite(Long cid) throws JSONException {
        for (JSONObject f : server.state.favourites) {
            if (cid != null && f.getLong("cid") == cid) {
                server.state.favourites.remove(f);
                return Answer.json(new JSONObject().put("success", true));
            }
        }
        return failed("收藏不存在");
    }

    /** 一个视频的评论，新的在前，按页切分 */
    private Answer commentPage(Long objectId, Long pageNo) throws JSONException {
        if (objectId == null || !server.state.videos.containsKey(objectId) || pageNo == null || pageNo < 1) {
            return failed("缺少 objectId 或 pageNo");
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject c : server.state.comments) {
            if (c.getLong("objectId") == objectId) {
                found.add(c);
            }
        }
        Collections.sort(found, NEWEST_FIRST);
        return comments(page(found, pageNo, COMMENT_PAGE), found.size(), pages(found.size(), COMMENT_PAGE));
    }

    /** 发表评论；带 referId 时是回复，被回复的评论须存在 */
    private Answer createComment(Req req) throws JSONException {
        JSONObject user = server.state.user(req.bodyLong("userId"));
        Long objectId = req.bodyLong("objectId");
        String content = req.body.optString("content", "").trim();
        if (user == null || objectId == null || !server.state.videos.containsKey(objectId) || content.isEmpty()) {
            return failed("缺少 userId、objectId 或 content");
        }
        Long referId = req.bodyLong("referId");
        JSONObject refer = referId == null ? null : server.state.comment(referId);
        if (referId != null && refer == null) {
            return failed("被回复的评论不存在");
        }
        JSONObject c = new JSONObject().put("id", server.state.newCommentId()).put("objectId", objectId)
                .put("userId", user.getLong("systemId")).put("content", content)
                .put("referId", refer == null ? 0 : refer.getLong("id"))
                .put("replyTo", refer == null ? "" : server.state.user(refer.getLong("userId")).getString("name"))
                .put("createTime", System.currentTimeMillis());
        server.state.comments.add(c);
        return Answer.json(new JSONObject().put("success", true).put("object", comment(c)));
    }

    /** 我发表的评论 */
    private Answer myComments(Long userId) throws JSONException {
        if (server.state.user(userId) == null) {
            return failed("用户不存在");
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject c : server.state.comments) {
            if (c.getLong("userId") == userId) {
                found.add(c);
            }
        }
        Collections.sort(found, NEWEST_FIRST);
        return comments(found, found.size(), 1);
    }

    /** 别人对我的评论的回复 */
    private Answer replies(Long userId) throws JSONException {
        if (server.state.user(userId) == null) {
            return failed("用户不存在");
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject c : server.state.comments) {
            JSONObject refer = server.state.comment(c.getLong("referId"));
            if (refer != null && refer.getLong("userId") == userId && c.getLong("userId") != userId) {
                found.add(c);
            }
        }
        Collections.sort(found, NEWEST_FIRST);
        return comments(found, found.size(), 1);
    }

    private Answer deleteComment(Long id) throws JSONException {
        JSONObject c = id == null ? null : server.state.comment(id);
        if (c == null) {
            return failed("评论不存在");
        }
        server.state.comments.remove(c);
        return Answer.json(new JSONObject().put("success", true));
    }

    private Answer comments(List<JSONObject> found, int totalCount, int totalPage) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : found) {
            list.put(comment(c));
        }
        return Answer.json(new JSONObject().put("success", true).put("totalCount", totalCount)
                .put("totalPage", totalPage).put("list", list));
    }

    /** 列表项：CommentUser 读取的各键，头像是绝对地址 */
    private JSONObject comment(JSONObject c) throws JSONException {
        JSONObject user = server.state.user(c.getLong("userId"));
        JSONObject refer = server.state.comment(c.getLong("referId"));
        JSONObject video = server.state.videos.get(c.getLong("objectId"));
        return new JSONObject()
                .put("id", c.getLong("id"))
                .put("objectId", c.getLong("objectId"))
                .put("title", video.getString("videoName"))
                .put("userId", c.getLong("userId"))
                .put("userName", user.getString("name"))
                .put("avatar", server.mediaUrl(user.getString("avatar")))
                .put("content", c.getString("content"))
                .put("referId", c.getLong("referId"))
                .put("replyTo", c.getString("replyTo"))
                .put("referContent", refer == null ? "" : refer.getString("content"))
                .put("createTime", new JSONObject().put("time", c.getLong("createTime")));
    }

    /** 列表项：StudyCenter 读取的各键；封面和视频文件是 "http" 下的 md5 名 */
    private JSONObject video(JSONObject v) throws JSONException {
        long id = v.getLong("id");
        int fav = 0;
        int commentCount = 0;
        for (JSONObject f : server.state.favourites) {
            fav += f.getLong("videoId") == id ? 1 : 0;
        }
        for (JSONObject c : server.state.comments) {
            commentCount += c.getLong("objectId") == id ? 1 : 0;
        }
        return new JSONObject()
                .put("id", id)
                .put("videoName", v.getString("videoName"))
                .put("intro", v.getString("intro"))
                .put("userName", teacher(v).getString("name"))
                .put("play", v.getInt("play"))
                .put("like", v.getInt("like"))
                .put("dnd", v.getInt("dnd"))
                .put("fav", fav)
                .put("commentCount", commentCount)
                .put("coverMd5", v.getString("coverMd5"))
                .put("videoMd5", v.getString("videoMd5"));
    }

    private JSONObject teacher(JSONObject video) {
        return server.state.teachers.get(video.optLong("teacherId"));
    }

    private static <T> List<T> page(List<T> all, long pageNo, int size) {
        long from = (pageNo - 1) * size;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static int pages(int count, int size) {
        return (count + size - 1) / size;
    }

    private static Answer failed(String message) throws JSONException {
        return Answer.json(new JSONObject().put("success", false).put("message", message));
    }
}
