// Stand-in for the shop's PHP backend, used by runs and tests: it answers every call the app makes
// (POSTs of form fields, two of them multipart) from an in-memory state seeded from seed.json beside
// it, and serves generated solid-colour images (or uploaded avatars) under /media/ and /avatars/.
// It listens on 127.0.0.1 on a free port; point Singleton.serverHost at url().
package shopbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopBackend {

    public static class User {
        public int userId;
        public String fullName, email, username, password;
        public boolean representative;
        public String deviceToken = "";
        public Double latitude, longitude;
        public long lastSeen;
    }

    public static class Category {
        public int catId;
        public String catTitle, catDescr, catImageName;
    }

    public static class Post {
        public int postId, catId, userId;
        public String title, descr, price;
        public boolean sale;
        public long posted;
        public final List<String> images = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    public static class Comment {
        public int commentId, postId, userId;
        public String comment;
        public long time;
    }

    public static class Sale {
        public int saleId;
        public String title, descr, imageFile;
    }

    public static class Message {
        public int msgId, fromUserId, toUserId;
        public String message;
        public long timestamp;
        public boolean recd;
        public final Set<Integer> hiddenFor = new HashSet<>();
    }

    // A like or comment on a post of userId, by fromUserId
    public static class Notification {
        public int userId, fromUserId, postId;
        public String type, comment;
        public long time;
        public boolean seen;
    }

    public static class Section {
        public String section, sectionTitle, html;
    }

    public static final int PAGE_SIZE = 10;
    public static final int CHAT_PAGE = 20;

    public static final String EMPTY_FIELD = "נא למלא את כל השדות";
    public static final String WRONG_LOGIN = "האימייל או הסיסמה שגויים";
    public static final String EMAIL_TAKEN = "כתובת האימייל כבר רשומה";
    public static final String USERNAME_TAKEN = "שם המשתמש כבר תפוס";
    public static final String NO_SUCH_EMAIL = "לא נמצא משתמש עם אימייל זה";
    public static final String RESET_SENT = "נשלח אליך אימייל לאיפוס הסיסמה";
    public static final String SAVED = "הפרטים נשמרו";
    public static final String WRONG_PASSWORD = "הסיסמה הנוכחית שגויה";
    public static final String PASSWORD_CHANGED = "הסיסמה שונתה";
    public static final String RELOGIN = "יש להתחבר מחדש";

    // The state; tests may read it, and change it inside synchronized (backend), as the handlers run
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Sale> sales = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final Map<String, Section> moreInfo = new LinkedHashMap<>();
    public final Map<Integer, byte[]> avatars = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    public static ShopBackend start() throws IOException {
        ShopBackend backend = new ShopBackend();
        try (InputStream in = ShopBackend.class.getResourceAsStream("seed.json")) {
            backend.seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("seed.json: " + e, e);
        }
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-backend");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- seed

    private void seed(JSONObject s) throws Exception {
        for (User u : read(s, "users", User.class)) {
            users.put(u.userId, u);
        }
        JSONObject t = s.getJSONObject("tokens");
        for (java.util.Iterator<String> it = t.keys(); it.hasNext(); ) {
            String token = it.next();
            tokens.put(token, t.getInt(token));
        }
        categories.addAll(read(s, "categories", Category.class));
        for (Post post : read(s, "posts", Post.class)) {
            posts.put(post.postId, post);
            for (int userId : post.likes) {
                notify(post, userId, "like", null, Math.min(now(), post.posted + 600));
            }
        }
        for (Comment c : read(s, "comments", Comment.class)) {
            comments.add(c);
            notify(posts.get(c.postId), c.userId, "comment", c.comment, c.time);
        }
        sales.addAll(read(s, "sales", Sale.class));
        messages.addAll(read(s, "messages", Message.class));
        for (Section section : read(s, "moreInfo", Section.class)) {
            moreInfo.put(section.section, section);
        }
    }

    // The objects of s[key] as new Ts, each public field taken from the key of its name; a key
    // "<field>MinutesAgo" gives a time in seconds that many minutes before now
    @SuppressWarnings("unchecked")
    private static <T> List<T> read(JSONObject s, String key, Class<T> type) throws Exception {
        List<T> list = new ArrayList<>();
        JSONArray a = s.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            T t = type.getConstructor().newInstance();
            for (Field f : type.getFields()) {
                String name = f.getName();
                if (o.has(name + "MinutesAgo")) {
                    f.setLong(t, now() - 60L * o.getInt(name + "MinutesAgo"));
                } else if (!o.has(name)) {
                    continue;
                } else if (f.getType() == int.class) {
                    f.setInt(t, o.getInt(name));
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(t, o.getBoolean(name));
                } else if (f.getType() == Double.class) {
                    f.set(t, o.getDouble(name));
                } else if (f.getType() == String.class) {
                    f.set(t, o.getString(name));
                } else {
                    JSONArray values = o.getJSONArray(name);
                    for (int j = 0; j < values.length(); j++) {
                        ((Collection<Object>) f.get(t)).add(values.get(j));
                    }
                }
            }
            list.add(t);
        }
        return list;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET")) {
                byte[] image;
                synchronized (this) {
                    image = image(path);
                }
                send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            String reply;
            synchronized (this) {
                reply = route(path.substring(path.lastIndexOf('/') + 1), p, files);
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
            } else {
                String contentType = reply.startsWith("{") ? "application/json" : reply.startsWith("<") ? "text/html" : "text/plain";
                send(ex, 200, contentType + "; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // Form fields and file parts of a multipart/form-data body
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        // ISO-8859-1 maps bytes to chars one to one, so the parts can be cut as text
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename=\"")) {
                files.put(name, bytes);
            } else {
                p.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- the calls

    private String route(String call, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        User me = caller(p);
        switch (call) {
            case "getAppSettings.php":
                return obj("settings", arr(obj("mediaPath", url() + "/media/", "avatarsPath", url() + "/avatars/")),
                        "categories", categoriesJson(), "moreinfosections", sectionsJson()).toString();
            case "getCategories.php":
                return obj("categories", categoriesJson()).toString();
            case "auth.php":
                return me == null ? "authError" : obj("users", arr(userJson(me, false))).toString();
            case "login.php": {
                String email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty()) {
                    return EMPTY_FIELD;
                }
                User u = byEmail(email);
                if (u == null || !u.password.equals(password)) {
                    return WRONG_LOGIN;
                }
                return loggedIn(u, p.get("deviceToken"));
            }
            case "signup.php": {
                String fullName = p.getOrDefault("fullName", "").trim(), email = p.getOrDefault("email", "").trim();
                String username = p.getOrDefault("username", "").trim(), password = p.getOrDefault("password", "");
                if (fullName.isEmpty() || email.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    return EMPTY_FIELD;
                }
                String taken = taken(null, email, username);
                if (taken != null) {
                    return taken;
                }
                User u = new User();
                u.userId = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
                u.fullName = fullName;
                u.email = email;
                u.username = username;
                u.password = password;
                users.put(u.userId, u);
                if (files.containsKey("avatar")) {
                    avatars.put(u.userId, files.get("avatar"));
                }
                return loggedIn(u, p.get("deviceToken"));
            }
            case "forgotPassword.php": {
                String email = p.getOrDefault("email", "").trim();
                return email.isEmpty() ? EMPTY_FIELD : byEmail(email) == null ? NO_SUCH_EMAIL : RESET_SENT;
            }
            case "getMoreInfo.php": {
                Section s = moreInfo.get(p.get("section"));
                return page(s == null ? "" : s.html);
            }
            case "getPosts.php":
                return getPosts(me, p);
            case "getSales.php": {
                JSONArray list = new JSONArray();
                for (int i = sales.size() - 1; i >= 0; i--) {
                    Sale s = sales.get(i);
                    if (blank(p.get("saleId")) || p.get("saleId").equals(String.valueOf(s.saleId))) {
                        list.put(obj("saleId", s.saleId, "title", s.title, "descr", s.descr, "imageFile", s.imageFile));
                    }
                }
                return obj("sales", list).toString();
            }
            case "getUsers.php":
                return getUsers(me, p);
            case "getUserLastSeen.php": {
                User u = users.get(toInt(p.get("tid")));
                if (u == null || u.lastSeen == 0) {
                    return "";
                }
                return now() - u.lastSeen < 120 ? "מחובר/ת" : "נראה/תה לאחרונה " + ago(u.lastSeen);
            }
        }

        // the calls below need a known token
        if (me == null) {
            switch (call) {
                case "getNumOfNewMessages.php":
                case "getNumOfNewNotifications.php":
                    return "0";
                case "updateUserSettings.php":
                case "changePassword.php":
                case "getNotifications.php":
                    return RELOGIN;
            }
            return "authError";
        }
        switch (call) {
            case "updateDeviceToken.php":
                me.deviceToken = p.getOrDefault("deviceToken", "");
                return "ok";
            case "updateUserLocation.php":
                me.latitude = Double.valueOf(p.get("latitude"));
                me.longitude = Double.valueOf(p.get("longitude"));
                return "ok";
            case "getNumOfNewMessages.php":
                return String.valueOf(messages.stream().filter(m -> m.toUserId == me.userId && !m.recd && !m.hiddenFor.contains(me.userId)).count());
            case "getNumOfNewNotifications.php":
                return String.valueOf(notifications.stream().filter(n -> n.userId == me.userId && !n.seen).count());
            case "getNotifications.php":
                return getNotifications(me);
            case "postLike.php": {
                Post post = posts.get(toInt(p.get("postId")));
                if (post == null) {
                    return "";
                }
                if (post.likes.remove(me.userId)) {
                    notifications.removeIf(n -> n.postId == post.postId && n.fromUserId == me.userId && n.type.equals("like"));
                    return "remove";
                }
                post.likes.add(me.userId);
                notify(post, me.userId, "like", null, now());
                return "add";
            }
            case "commentAdd.php": {
                Post post = posts.get(toInt(p.get("postId")));
                String text = p.getOrDefault("comment", "").trim();
                if (post == null || text.isEmpty()) {
                    return "";
                }
                Comment c = new Comment();
                c.commentId = comments.stream().mapToInt(x -> x.commentId).max().orElse(0) + 1;
                c.postId = post.postId;
                c.userId = me.userId;
                c.comment = text;
                c.time = now();
                comments.add(c);
                notify(post, me.userId, "comment", text, c.time);
                return "ok";
            }
            case "getMessages.php":
                return blank(p.get("tid")) ? conversations(me) : chat(me, toInt(p.get("tid")), p);
            case "messageAdd.php": {
                User to = users.get(toInt(p.get("to")));
                String text = p.getOrDefault("message", "");
                if (to == null || to == me || text.trim().isEmpty()) {
                    return "";
                }
                Message m = new Message();
                m.msgId = messages.stream().mapToInt(x -> x.msgId).max().orElse(0) + 1;
                m.fromUserId = me.userId;
                m.toUserId = to.userId;
                m.message = text;
                m.timestamp = now();
                messages.add(m);
                return "ok";
            }
            case "messageDelete.php": {
                int tid = toInt(p.get("tid"));
                for (Message m : messages) {
                    if (between(m, me.userId, tid)) {
                        m.hiddenFor.add(me.userId);
                    }
                }
                return "ok";
            }
            case "setProfilePhoto.php":
                if (files.containsKey("avatar")) {
                    avatars.put(me.userId, files.get("avatar"));
                }
                return "ok";
            case "getUserSettings.php":
                return obj("settings", arr(obj("fullName", me.fullName, "email", me.email, "username", me.username))).toString();
            case "updateUserSettings.php": {
                String fullName = p.getOrDefault("fullName", "").trim(), email = p.getOrDefault("email", "").trim();
                String username = p.getOrDefault("username", "").trim();
                if (fullName.isEmpty() || email.isEmpty() || username.isEmpty()) {
                    return EMPTY_FIELD;
                }
                String taken = taken(me, email, username);
                if (taken != null) {
                    return taken;
                }
                me.fullName = fullName;
                me.email = email;
                me.username = username;
                return SAVED;
            }
            case "changePassword.php": {
                String oldPassword = p.getOrDefault("oldPassword", ""), newPassword = p.getOrDefault("newPassword", "");
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    return EMPTY_FIELD;
                }
                if (!oldPassword.equals(me.password)) {
                    return WRONG_PASSWORD;
                }
                me.password = newPassword;
                return PASSWORD_CHANGED;
            }
            case "logout.php":
                tokens.remove(p.get("authToken"));
                me.deviceToken = "";
                return "ok";
            case "deleteAccount.php": {
                int id = me.userId;
                users.remove(id);
                tokens.values().removeIf(v -> v == id);
                avatars.remove(id);
                comments.removeIf(c -> c.userId == id);
                messages.removeIf(m -> m.fromUserId == id || m.toUserId == id);
                notifications.removeIf(n -> n.userId == id || n.fromUserId == id);
                for (Post post : posts.values()) {
                    post.likes.remove(id);
                }
                return "ok";
            }
        }
        return null;
    }

    private String loggedIn(User u, String deviceToken) {
        if (!blank(deviceToken)) {
            u.deviceToken = deviceToken;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.userId);
        u.lastSeen = now();
        return obj("users", arr(obj("userId", u.userId, "fullName", u.fullName, "email", u.email, "username", u.username,
                "isRepresentative", flag(u.representative), "authToken", token, "deviceToken", u.deviceToken))).toString();
    }

    // A page of posts (category or qr, after lastId, newest first) or the one post of postId
    private String getPosts(User me, Map<String, String> p) {
        JSONArray list = new JSONArray();
        if (p.containsKey("postId")) {
            Post post = posts.get(toInt(p.get("postId")));
            if (post != null) {
                list.put(postJson(post, me));
            }
            return obj("posts", list).toString();
        }
        String category = p.getOrDefault("category", ""), qr = p.getOrDefault("qr", "").trim().toLowerCase();
        int lastId = blank(p.get("lastId")) ? 0 : toInt(p.get("lastId"));
        posts.values().stream()
                .filter(x -> blank(category) || category.equals(String.valueOf(x.catId)))
                .filter(x -> qr.isEmpty() || x.title.toLowerCase().contains(qr) || x.descr.toLowerCase().contains(qr))
                .filter(x -> lastId == 0 || x.postId < lastId)
                .sorted(Comparator.comparingInt((Post x) -> x.postId).reversed())
                .limit(PAGE_SIZE)
                .forEach(x -> list.put(postJson(x, me)));
        return obj("posts", list).toString();
    }

    private JSONObject postJson(Post post, User me) {
        JSONArray media = new JSONArray();
        for (String image : post.images) {
            media.put(obj("type", "image", "fileName", image, "dominantColor", colorOf(image)));
        }
        JSONArray list = new JSONArray();
        for (Comment c : comments) {
            if (c.postId == post.postId) {
                User u = users.get(c.userId);
                list.put(obj("commentId", c.commentId, "commentUserId", c.userId,
                        "commentUsername", u == null ? "" : u.username, "comment", c.comment, "date", ago(c.time)));
            }
        }
        return obj("postId", post.postId, "title", post.title, "descr", post.descr, "numOfComments", list.length(),
                "numOfLikes", post.likes.size(), "posted", ago(post.posted), "price", post.price,
                "isLiked", flag(me != null && post.likes.contains(me.userId)), "sale", flag(post.sale),
                "media", media, "comments", list);
    }

    private String getUsers(User me, Map<String, String> p) {
        JSONArray list = new JSONArray();
        if (!blank(p.get("userId"))) {
            User u = users.get(toInt(p.get("userId")));
            if (u != null) {
                list.put(userJson(u, false));
            }
        } else if ("representatives".equals(p.get("type"))) {
            for (User u : users.values()) {
                if (u.representative && u != me) {
                    list.put(userJson(u, true));
                }
            }
        } else if ("nearme".equals(p.get("type"))) {
            if (me == null) {
                return "authError";
            }
            if (me.latitude != null) {
                users.values().stream()
                        .filter(u -> u != me && u.latitude != null)
                        .sorted(Comparator.comparingDouble(u -> distance(me, u)))
                        .forEach(u -> list.put(userJson(u, true)));
            }
        }
        return obj("users", list).toString();
    }

    // One row per partner, the latest conversation first
    private String conversations(User me) {
        Map<Integer, List<Message>> byPartner = new LinkedHashMap<>();
        for (Message m : messages) {
            if ((m.fromUserId == me.userId || m.toUserId == me.userId) && !m.hiddenFor.contains(me.userId)) {
                byPartner.computeIfAbsent(m.fromUserId == me.userId ? m.toUserId : m.fromUserId, k -> new ArrayList<>()).add(m);
            }
        }
        List<List<Message>> list = new ArrayList<>(byPartner.values());
        list.sort(Comparator.comparingLong((List<Message> l) -> l.get(l.size() - 1).timestamp).reversed());
        JSONArray rows = new JSONArray();
        for (List<Message> conversation : list) {
            Message last = conversation.get(conversation.size() - 1);
            int partnerId = last.fromUserId == me.userId ? last.toUserId : last.fromUserId;
            User partner = users.get(partnerId);
            long numOfNew = conversation.stream().filter(m -> m.toUserId == me.userId && !m.recd).count();
            rows.put(obj("isNew", flag(numOfNew > 0), "username", partner == null ? "" : partner.username,
                    "userId", partnerId, "message", last.message, "msgDateDiff", ago(last.timestamp), "numOfNew", numOfNew));
        }
        return obj("messages", rows).toString();
    }

    // Messages with tid: after lastMsgId (the newest CHAT_PAGE for "0") or the CHAT_PAGE before firstMsgId
    private String chat(User me, int tid, Map<String, String> p) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (between(m, me.userId, tid) && !m.hiddenFor.contains(me.userId)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingInt(m -> m.msgId));
        if (!blank(p.get("firstMsgId"))) {
            int first = toInt(p.get("firstMsgId"));
            list.removeIf(m -> m.msgId >= first);
            list = list.subList(Math.max(0, list.size() - CHAT_PAGE), list.size());
        } else {
            int last = blank(p.get("lastMsgId")) ? 0 : toInt(p.get("lastMsgId"));
            if (last == 0) {
                list = list.subList(Math.max(0, list.size() - CHAT_PAGE), list.size());
            } else {
                list.removeIf(m -> m.msgId <= last);
            }
        }
        JSONArray out = new JSONArray();
        for (Message m : list) {
            if (m.toUserId == me.userId) {
                m.recd = true;
            }
            out.put(obj("msgId", m.msgId, "fromUserId", m.fromUserId, "toUserId", m.toUserId, "message", m.message,
                    "recd", flag(m.recd), "timestamp", m.timestamp));
        }
        return obj("messages", out).toString();
    }

    // Likes and comments on the caller's posts, newest first, as HTML; they count as seen afterwards
    private String getNotifications(User me) {
        StringBuilder html = new StringBuilder();
        List<Notification> list = new ArrayList<>(notifications);
        list.sort(Comparator.comparingLong((Notification n) -> n.time).reversed());
        for (Notification n : list) {
            Post post = posts.get(n.postId);
            User from = users.get(n.fromUserId);
            if (n.userId != me.userId || post == null || from == null) {
                continue;
            }
            html.append("<p style=\"padding:8px;margin:4px 0;background:").append(n.seen ? "#FFFFFF" : "#FDECEC").append("\"><b>")
                    .append(escape(from.username)).append("</b> ")
                    .append(n.type.equals("like") ? "אהב/ה את " : "הגיב/ה על ")
                    .append("<b>").append(escape(post.title)).append("</b>")
                    .append(n.comment == null ? "" : ": " + escape(n.comment))
                    .append("<br><small style=\"color:#777777\">").append(ago(n.time)).append("</small></p>");
            n.seen = true;
        }
        return page(html.length() == 0 ? "<p>אין התראות</p>" : html.toString());
    }

    private void notify(Post post, int fromUserId, String type, String comment, long time) {
        User owner = post == null ? null : users.get(post.userId);
        if (owner == null || !owner.representative || post.userId == fromUserId) {
            return;
        }
        Notification n = new Notification();
        n.userId = post.userId;
        n.fromUserId = fromUserId;
        n.postId = post.postId;
        n.type = type;
        n.comment = comment;
        n.time = time;
        notifications.add(n);
    }

    // ---- images

    private final Map<String, byte[]> generated = new HashMap<>();

    // /media/<fileName> of a category, post or sale, or /avatars/<userId>.jpg of a user
    private byte[] image(String path) throws IOException {
        if (path.startsWith("/avatars/") && path.endsWith(".jpg")) {
            int id = toInt(path.substring(9, path.length() - 4));
            if (!users.containsKey(id)) {
                return null;
            }
            return avatars.containsKey(id) ? avatars.get(id) : solid("avatar" + id, 200);
        }
        if (path.startsWith("/media/")) {
            String name = path.substring(7);
            boolean known = categories.stream().anyMatch(c -> c.catImageName.equals(name))
                    || posts.values().stream().anyMatch(x -> x.images.contains(name))
                    || sales.stream().anyMatch(s -> s.imageFile.equals(name));
            return known ? solid(name, 480) : null;
        }
        return null;
    }

    private byte[] solid(String name, int size) throws IOException {
        if (!generated.containsKey(name)) {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[size * size];
            Arrays.fill(pixels, Integer.parseInt(colorOf(name).substring(1), 16));
            img.setRGB(0, 0, size, size, pixels, 0, size);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            generated.put(name, out.toByteArray());
        }
        return generated.get(name);
    }

    private static final String[] PALETTE = {"#C0392B", "#2E86C1", "#28B463", "#D68910", "#7D3C98", "#17A589", "#CA6F1E", "#566573"};

    static String colorOf(String name) {
        return PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)];
    }

    // ---- helpers

    private User caller(Map<String, String> p) {
        Integer id = p.get("authToken") == null ? null : tokens.get(p.get("authToken"));
        User u = id == null ? null : users.get(id);
        if (u != null) {
            u.lastSeen = now();
        }
        return u;
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    // The message for an email or username another user (not me) already has, else null
    private String taken(User me, String email, String username) {
        for (User u : users.values()) {
            if (u != me && u.email.equalsIgnoreCase(email)) {
                return EMAIL_TAKEN;
            }
            if (u != me && u.username.equalsIgnoreCase(username)) {
                return USERNAME_TAKEN;
            }
        }
        return null;
    }

    private JSONObject userJson(User u, boolean listEntry) {
        return listEntry ? obj("userId", u.userId, "fullName", u.fullName, "username", u.username)
                : obj("userId", u.userId, "fullName", u.fullName, "email", u.email, "username", u.username,
                        "isRepresentative", flag(u.representative));
    }

    private JSONArray categoriesJson() {
        JSONArray a = new JSONArray();
        for (Category c : categories) {
            a.put(obj("catId", c.catId, "catTitle", c.catTitle, "catDescr", c.catDescr, "catImageName", c.catImageName));
        }
        return a;
    }

    private JSONArray sectionsJson() {
        JSONArray a = new JSONArray();
        for (Section s : moreInfo.values()) {
            a.put(obj("section", s.section, "sectionTitle", s.sectionTitle));
        }
        return a;
    }

    private static boolean between(Message m, int a, int b) {
        return (m.fromUserId == a && m.toUserId == b) || (m.fromUserId == b && m.toUserId == a);
    }

    private static double distance(User a, User b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // How long ago a time in seconds was, in short Hebrew
    static String ago(long time) {
        long s = Math.max(0, now() - time), m = s / 60, h = m / 60, d = h / 24;
        if (s < 60) {
            return "עכשיו";
        } else if (m < 60) {
            return m == 1 ? "לפני דקה" : "לפני " + m + " דקות";
        } else if (h < 24) {
            return h == 1 ? "לפני שעה" : h == 2 ? "לפני שעתיים" : "לפני " + h + " שעות";
        }
        return d == 1 ? "אתמול" : d == 2 ? "לפני יומיים" : "לפני " + d + " ימים";
    }

    private static String page(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body dir=\"rtl\" style=\"font-family:sans-serif\">" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
