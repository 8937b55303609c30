/*
 * Stands in for the school's app server, which can't be had here: login and auto-login, the
 * password change, contacts, friend requests and groups, complaints, video lessons with their
 * comments and favourites, the update info, and the media host that serves avatars, covers, video
 * files and the APK. A small working replacement on com.sun.net.httpserver: its state lives in memory,
 * seeded from data.json beside this file, and every answer is computed from that state and the
 * request. Tests and the start run it in-process on 127.0.0.1 (see TestServer). Like the real server, it
 * creates its chat groups and sends its friend events (CMD messages) through the chat service, here the
 * chat stand-in in stubs/sdk.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

/**
 * 学校服务器替身：在本进程内监听 127.0.0.1，状态在内存中，由种子数据文件建立。
 */
public class SchoolServer {

    /** 种子数据文件，相对于项目根目录（Maven 运行测试时的工作目录） */
    public static final String DATA_FILE = "stubs/server/schoolserver/data.json";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String host;
    private final File dataFile;
    private final AccountApi account = new AccountApi(this);
    private final ContactsApi contacts = new ContactsApi(this);
    private final StudyApi study = new StudyApi(this);
    private final Media media = new Media(this);
    State state;

    private SchoolServer(String host, int port, File dataFile) throws IOException {
        this.host = host;
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        reset();
    }

    /** 在 host 上启动（port 为 0 时取空闲端口），状态取自 DATA_FILE */
    public static SchoolServer start(String host, int port) throws IOException {
        return start(host, port, new File(DATA_FILE));
    }

    public static SchoolServer start(String host, int port, File dataFile) throws IOException {
        final SchoolServer server = new SchoolServer(host, port, dataFile);
        // The dispatcher thread takes its daemon flag from the thread that starts it: started
        // from a daemon thread, it does not keep the JVM alive.
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** 丢弃所有改动，回到种子数据；种子里的群在聊天服务上建好 */
    public synchronized void reset() {
        try {
            state = State.load(dataFile);
            for (Map.Entry<Long, JSONObject> group : state.groups.entrySet()) {
                List<Long> members = state.groupMembers.get(group.getKey());
                String[] chatIds = new String[members.size()];
                for (int i = 0; i < chatIds.length; i++) {
                    chatIds[i] = "okay" + state.user(members.get(i)).getString("easemobId");
                }
                EMGroupManager.getInstance().createGroup(group.getValue().getString("easemobGroupId"),
                        group.getValue().getString("name"),
                        "okay" + state.user(group.getValue().getLong("ownerOkayId")).getString("easemobId"), chatIds);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + dataFile + ": " + e, e);
        }
        media.rebuild(state);
    }

    /** 收到的举报（副本），供测试查看：okayId, to, content, createTime */
    public synchronized List<JSONObject> complaints() {
        return new ArrayList<JSONObject>(state.complaints);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** 例如 http://127.0.0.1:PORT，即应用的 xxt.server */
    public String getBase() {
        return "http://" + host + ":" + getPort();
    }

    /** 应答里 "http" / "hd" 的值：主机:端口/路径，无协议、无结尾斜杠 */
    String mediaHost() {
        return host + ":" + getPort() + "/media";
    }

    /** 媒体文件的绝对地址 */
    String mediaUrl(String path) {
        return getBase() + "/media/" + path;
    }

    /** 好友事件（add / accept / delete）经聊天服务的 CMD 消息送给 toUser（"okay" + easemobId） */
    void push(String toUser, String action, Map<String, String> attributes) {
        EMChatManager.getInstance().sendCmdMessage(toUser, action, attributes);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Answer answer;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        try {
            Req req = Req.read(ex);
            if (req == null) {
                answer = Answer.error(400, "请求体不是 JSON");
            } else {
                synchronized (this) {
                    answer = route(req);
                }
                if (answer == null) {
                    answer = Answer.error(404, "没有这个接口: " + req.method + " " + req.path);
                }
            }
        } catch (Exception e) {
            answer = Answer.error(500, String.valueOf(e));
        }
        try {
            for (Map.Entry<String, String> h : answer.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (head || answer.body.length == 0) {
                ex.sendResponseHeaders(answer.status, -1);
            } else {
                ex.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Answer route(Req req) throws JSONException {
        if (req.path.startsWith("/media/")) {
            return media.handle(req);
        }
        Answer answer = account.handle(req);
        if (answer == null) {
            answer = contacts.handle(req);
        }
        if (answer == null) {
            answer = study.handle(req);
        }
        return answer;
    }

    /** 一个请求：方法、路径、查询参数、JSON 请求体（无请求体时为空对象） */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final JSONObject body;
        final String range;
        /** 请求头 token：登录应答给的 loginToken */
        final String token;

        private Req(String method, String path, Map<String, String> query, JSONObject body, String range, String token) {
            this.method = "HEAD".equals(method) ? "GET" : method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.range = range;
            this.token = token;
        }

        static Req read(HttpExchange ex) throws IOException {
            Map<String, String> query = new LinkedHashMap<String, String>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                // A key the app sends unencoded arrives as UTF-8 bytes read one char each.
                raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
            return new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body,
                    ex.getRequestHeaders().getFirst("Range"), ex.getRequestHeaders().getFirst("token"));
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        String q(String key) {
            return query.get(key);
        }

        /** 查询参数里的整数，缺少或不是整数时为 null */
        Long qLong(String key) {
            return toLong(query.get(key));
        }

        static Long toLong(String s) {
            try {
                return s == null ? null : Long.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** 请求体里的整数（数字或数字文本），缺少时为 null */
        Long bodyLong(String key) {
            Object v = body.opt(key);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            return v instanceof String ? toLong((String) v) : null;
        }
    }

    /** 一个应答 */
    static final class Answer {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", type);
        }

        static Answer json(JSONObject o) {
            return json(200, o);
        }

        static Answer json(int status, JSONObject o) {
            return new Answer(status, o.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }

        static Answer error(int status, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("success", false).put("code", 1).put("message", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(status, o);
        }
    }
}
