/*
 * Stands in for the school server's account endpoints: login (URL.LOGIN), auto-login
 * (URL.AUTO_LOGIN), the password change (URL.getPWDURL) and the update info (URL.UPDATE_INFO).
 * Answers are computed from SchoolServer's in-memory state.
 */
package schoolserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schoolserver.SchoolServer.Answer;
import schoolserver.SchoolServer.Req;

/**
 * 登录、自动登录、修改密码、版本更新信息。
 */
final class AccountApi {

    private static final Pattern PASSWD = Pattern.compile("/profile/(\\d+)/passwd");

    private final SchoolServer server;

    AccountApi(SchoolServer server) {
        this.server = server;
    }

    Answer handle(Req req) throws JSONException {
        if (req.is("POST", "/login/")) {
            return login(req);
        }
        if (req.is("POST", "/login/token")) {
            return autoLogin(req);
        }
        Matcher m = PASSWD.matcher(req.path);
        if (req.method.equals("POST") && m.matches()) {
            return passwd(Long.valueOf(m.group(1)), req);
        }
        if (req.is("GET", "/notes/update_info")) {
            return updateInfo();
        }
        return null;
    }

    /** 帐号（systemId 或手机号）和密码；停用的帐号 status 为 0 */
    private Answer login(Req req) throws JSONException {
        String account = req.body.optString("system_id", "").trim();
        String passwd = req.body.optString("passwd", "");
        if (account.isEmpty() || passwd.isEmpty()) {
            return refused(1, "请输入帐号和密码");
        }
        JSONObject user = server.state.userByAccount(account);
        if (user == null || !passwd.equals(user.optString("password"))) {
            return refused(1, "帐号或者密码错误");
        }
        return loggedIn(user);
    }

    /** 以 login_token 认人，system_id 须是该用户的 */
    private Answer autoLogin(Req req) throws JSONException {
        JSONObject user = server.state.userByToken(req.body.optString("login_token", ""));
        if (user == null || !req.body.optString("system_id").equals(String.valueOf(user.optLong("systemId")))) {
            return refused(1, "登录已失效，请重新登录");
        }
        return loggedIn(user);
    }

    private Answer loggedIn(JSONObject user) throws JSONException {
        if (user.optBoolean("disabled")) {
            return refused(0, "账号被停用");
        }
        return Answer.json(profile(user).put("success", true));
    }

    private static Answer refused(int status, String message) throws JSONException {
        return Answer.json(new JSONObject().put("success", false).put("status", status).put("message", message));
    }

    /** 新密码保存下来；首次改密码即激活帐号。请求头 token 须是该用户登录时拿到的 loginToken */
    private Answer passwd(long systemId, Req req) throws JSONException {
        JSONObject user = server.state.user(systemId);
        String passwd = req.body.optString("passwd", "");
        if (user == null) {
            return Answer.json(new JSONObject().put("success", false).put("message", "用户不存在"));
        }
        if (!user.optString("loginToken").equals(req.token)) {
            return Answer.json(new JSONObject().put("success", false).put("message", "登录已失效，请重新登录"));
        }
        if (passwd.length() < 6 || passwd.length() > 20 || passwd.contains(" ")) {
            return Answer.json(new JSONObject().put("success", false).put("message", "请输入6-20位密码"));
        }
        user.put("password", passwd);
        if (user.optLong("activationTime") == 0) {
            user.put("activationTime", System.currentTimeMillis());
        }
        return Answer.json(new JSONObject().put("success", true));
    }

    private Answer updateInfo() throws JSONException {
        JSONObject v = server.state.appVersion;
        return Answer.json(new JSONObject()
                .put("version_name", v.getString("version_name"))
                .put("version_code", v.getInt("version_code"))
                .put("url", server.mediaUrl(v.getString("apk"))));
    }

    /** 登录应答里平铺的用户对象（XXTUser 读取的各键） */
    JSONObject profile(JSONObject user) throws JSONException {
        JSONObject school = server.state.school(user);
        JSONObject klass = server.state.klass(user);
        JSONObject o = new JSONObject();
        o.put("loginToken", user.getString("loginToken"));
        o.put("systemId", String.valueOf(user.getLong("systemId")));
        o.put("avatar", server.mediaUrl(user.getString("avatar")));
        o.put("name", user.getString("name"));
        o.put("mobile", user.getString("mobile"));
        o.put("email", user.getString("email"));
        o.put("remark", user.getString("remark"));
        o.put("easemobId", user.getString("easemobId"));
        o.put("easemobPw", user.getString("easemobPw"));
        o.put("gender", user.getInt("gender"));
        o.put("activationTime", user.getLong("activationTime"));
        o.put("orgId", school.getLong("orgId"));
        o.put("orgType", school.getInt("orgType"));
        o.put("stageId", klass.getInt("stageId"));
        o.put("gradeId", klass.getInt("gradeId"));
        o.put("grade", klass.getString("grade"));
        o.put("roleParent", new JSONObject()
                .put("orgId", String.valueOf(school.getLong("orgId")))
                .put("orgType", String.valueOf(school.getInt("orgType"))));
        o.put("school", new JSONObject()
                .put("name", school.getString("name"))
                .put("addressDetail", school.getString("addressDetail")));
        o.put("directors", new JSONArray(school.getJSONArray("directors").toString()));
        o.put("klasses", new JSONArray().put(new JSONObject()
                .put("className", klass.getString("className"))
                .put("id", klass.getString("id"))
                .put("classNumber", klass.getString("classNumber"))));
        return o;
    }
}
