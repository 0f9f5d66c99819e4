// 替身服务器：App 服务器的替身（stand-in），不是真后端。一个 OkHttp mockwebserver 在一个端口上同时提供
// HTTP 接口与 WebSocket；状态全在内存里，启动时从 stubs/seed.json 读入，重启即从头开始。
// 单独运行（127.0.0.1:8080）：见项目 README 里的命令。
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandIn {
    /** 接口处理：由请求算出 data（可为 null）；业务失败抛 Fail。 */
    interface Handler { JSONObject handle(Req r) throws Exception; }

    /** 业务失败：信封里 code != 0 + msg。 */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** 一次请求：查询串与 JSON 体合并后的参数、调用者（按 token 头）、上传的文件。 */
    static class Req {
        final JSONObject p = new JSONObject();
        User user;
        String fileName;
        byte[] file;

        /** 需要登录的接口先调它。 */
        User me() {
            if (user == null) throw new Fail(401, "请先登录");
            return user;
        }
        String str(String k) { return p.optString(k, ""); }
    }

    static class User {
        int id, gender, inviter; // inviter：注册时所用邀请码的主人（0 = 后台发的码）
        String username, password, nickname, avatar = "", phone = "", email = "", signature = "", createdAt;

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("username", username).put("nickname", nickname)
                    .put("avatar", avatar).put("gender", gender).put("phone", phone).put("email", email)
                    .put("signature", signature).put("created_at", createdAt);
        }
    }

    /** 所有接口与 WebSocket 事件都在这把锁下运行（它们跑在服务器线程上）。 */
    final Object lock = new Object();
    final JSONObject seed;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** 邀请码 -> 主人 uid（0 = 后台发的，只能用一次）。 */
    final Map<String, Integer> invites = new HashMap<>();
    int nextUid = 1;
    /** /ws 连接上来的用户 -> 该连接的监听（ChatApi 装上）。 */
    Function<User, WebSocketListener> socket;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Class<?>, Object> parts = new HashMap<>();
    private final MockWebServer server = new MockWebServer();

    private StandIn() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id"); u.username = o.getString("username");
            u.nickname = o.getString("nickname"); u.avatar = o.optString("avatar", "");
            u.createdAt = now();
            users.put(u.id, u);
            nextUid = Math.max(nextUid, u.id + 1);
        }
        invites.put(seed.getString("invite_code"), 0);
        Handler up = r -> {
            r.me();
            if (r.file == null) throw new Fail(400, "没有收到文件");
            String name = UUID.randomUUID().toString().replace("-", "") + ext(r.fileName);
            files.put(name, r.file);
            return new JSONObject().put("url", url() + "files/" + name);
        };
        post("upload/image", up);
        post("upload/voice", up);
        // 模块固定顺序
        AuthApi.install(this);
        UserApi.install(this);
        SocialApi.install(this);
        ChatApi.install(this);
        MomentApi.install(this);
        WalletApi.install(this);
        BossApi.install(this);
        LotteryApi.install(this);
        PeopleApi.install(this);
    }

    /** 在 127.0.0.1:port 启动（0 = 任选空闲端口）。 */
    public static StandIn start(int port) throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        StandIn s = new StandIn();
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest rq) { return s.dispatch(rq); }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getPort() + "/"; }

    public void stop() throws IOException { server.shutdown(); }

    public static void main(String[] args) throws Exception {
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server listening on " + s.url());
        Thread.currentThread().join();
    }

    void get(String path, Handler h) { routes.put("GET " + path, h); }
    void post(String path, Handler h) { routes.put("POST " + path, h); }

    /** 各模块自己的状态，每个替身实例一份。 */
    @SuppressWarnings("unchecked")
    <T> T part(Class<T> type, Supplier<T> make) { return (T) parts.computeIfAbsent(type, k -> make.get()); }

    /** 本机时间 yyyy-MM-dd HH:mm:ss（消息、动态、会话时间用）。 */
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()); }

    private MockResponse dispatch(RecordedRequest rq) {
        HttpUrl url = rq.getRequestUrl();
        String path = url.encodedPath().substring(1);
        if (path.startsWith("files/")) return file(path.substring(6));
        JSONObject out = new JSONObject();
        try {
            synchronized (lock) {
                Integer uid = tokens.get(path.equals("ws") ? url.queryParameter("token") : rq.getHeader("token"));
                User u = uid == null ? null : users.get(uid);
                if (path.equals("ws")) return new MockResponse().withWebSocketUpgrade(u == null || socket == null ? REFUSE : socket.apply(u));
                Handler h = routes.get(rq.getMethod() + " " + path);
                if (h == null) throw new Fail(404, "接口不存在：" + path);
                Req r = read(rq);
                r.user = u;
                JSONObject data = h.handle(r);
                out.put("code", 0).put("msg", "ok").put("data", data == null ? JSONObject.NULL : data);
            }
        } catch (Fail f) {
            put(out, f.code, f.getMessage());
        } catch (Exception e) {
            put(out, 500, e.toString());
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(out.toString());
    }

    private static void put(JSONObject out, int code, String msg) {
        try { out.put("code", code).put("msg", msg).put("data", JSONObject.NULL); } catch (JSONException ignored) {}
    }

    /** 未知 token：连上即关。 */
    private static final WebSocketListener REFUSE = new WebSocketListener() {
        @Override public void onOpen(WebSocket ws, Response r) { ws.close(1008, "token invalid"); }
    };

    /** 参数：查询串 + JSON 体（或 multipart 里带文件名的那一段文件）。 */
    private static Req read(RecordedRequest rq) throws Exception {
        Req r = new Req();
        HttpUrl url = rq.getRequestUrl();
        for (String k : url.queryParameterNames()) r.p.put(k, url.queryParameter(k));
        String ct = rq.getHeader("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            MultipartReader mr = new MultipartReader(rq.getBody(), MediaType.get(ct).parameter("boundary"));
            for (MultipartReader.Part part; (part = mr.nextPart()) != null; ) {
                Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (m.find()) { r.fileName = m.group(1); r.file = part.body().readByteArray(); }
            }
            return r;
        }
        String body = rq.getBody().readUtf8().trim();
        if (!body.isEmpty()) {
            JSONObject b = new JSONObject(body);
            for (String k : iter(b)) r.p.put(k, b.get(k));
        }
        return r;
    }

    private static Iterable<String> iter(JSONObject o) { return o::keys; }

    private static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** 上传过的文件原样返回；种子里写到的 *.png（头像、图标）给一张按名字取色的纯色小图。 */
    private MockResponse file(String name) {
        byte[] b;
        synchronized (lock) { b = files.get(name); }
        if (b == null && name.endsWith(".png") && seed.toString().replace("\\/", "/").contains("files/" + name)) b = png(0xFFFFFF & name.hashCode());
        if (b == null) return new MockResponse().setResponseCode(404);
        String type = URLConnection.guessContentTypeFromName(name);
        return new MockResponse().setHeader("Content-Type", type == null ? "application/octet-stream" : type)
                .setBody(new Buffer().write(b));
    }

    /** 16x16 纯色 PNG（RGB，无滤波）。 */
    private static byte[] png(int rgb) {
        int n = 16, row = 1 + n * 3;
        byte[] raw = new byte[n * row];
        for (int i = 0; i < n * n; i++) {
            int o = (i / n) * row + 1 + (i % n) * 3;
            raw[o] = (byte) (rgb >> 16); raw[o + 1] = (byte) (rgb >> 8); raw[o + 2] = (byte) rgb;
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        out.writeInt(data.length); out.write(t); out.write(data); out.writeInt((int) crc.getValue());
    }
}
