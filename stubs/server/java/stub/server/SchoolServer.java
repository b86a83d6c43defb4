/*
 * Stand-in for the school's backend server (and the fixed web, help, upload and media hosts the app
 * names). Not part of the app: a small loopback HTTP server used by the tests and the start command.
 * Data comes from serverdata/*.json on the class path; POSTed changes are kept in memory.
 * A plain socket server rather than com.sun.net.httpserver: that one cannot route a request line
 * such as "POST //messages" (SERVICE_HOST ends with '/'), which it reads as host "messages".
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchoolServer {

    private static SchoolServer instance;

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "school-server");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new Gson();
    private JsonArray users = load("users.json").getAsJsonArray();
    private JsonArray classes = load("classes.json").getAsJsonArray();
    private final JsonArray courses = load("courses.json").getAsJsonArray();
    /** Course packages: zip path -> {entry name: text content, or "" for a generated image/media file}. */
    private final JsonObject zipCourses = load("zipcourses.json").getAsJsonObject();
    private final List<JsonObject> scoreLines = new ArrayList<>();
    private final List<JsonObject> attendances = new ArrayList<>();
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int forceUpdate;

    private SchoolServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        }, "school-server-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server once per JVM and points the app's hosts (umooc.host and the HTTP proxy) at it. */
    public static synchronized SchoolServer start() {
        return start(Integer.getInteger("umooc.port", 0));
    }

    public static synchronized SchoolServer start(int port) {
        if (instance == null) {
            try {
                instance = new SchoolServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("umooc.host", instance.url());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + instance.port());
        }
        return instance;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Puts users, classes and roll calls back as loaded, for a test that starts from a new application. */
    public synchronized void reset() {
        users = load("users.json").getAsJsonArray();
        classes = load("classes.json").getAsJsonArray();
        attendances.clear();
    }

    /** The roll calls started: attendanceID, classID, startTime and, once ended, endTime. */
    public synchronized List<JsonObject> attendances() {
        return new ArrayList<>(attendances);
    }

    /** A copy of the class as the server holds it, or null. */
    public synchronized JsonObject classData(int classID) {
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsInt() == classID)
                return e.getAsJsonObject().deepCopy();
        return null;
    }

    /** Feedback posted to /feedback: maps with userID and content. */
    public List<Map<String, String>> feedback() {
        return feedback;
    }

    /** JSON bodies posted to /messages. */
    public List<String> messages() {
        return messages;
    }

    /** Files uploaded to the Qiniu stand-in, by key. */
    public Map<String, byte[]> uploads() {
        return uploads;
    }

    /** Whether /app/version asks for a forced update (isForce 1). */
    public void forceUpdate(boolean force) {
        forceUpdate = force ? 1 : 0;
    }

    /** The live entry of a course in the course list, for a test to change (and restore). */
    public synchronized JsonObject course(String id) {
        for (JsonElement e : courses)
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    /** Every request served so far, as "METHOD /path?query": a copy, safe to read while requests go on. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static JsonElement load(String name) {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/serverdata/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    static class Request {
        String method, path, query = "";
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static class Response {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new HashMap<>();

        Response(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }

        Response(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty())
                return;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0];
            String target = parts[1];
            // Proxy requests carry the absolute URL: drop scheme and host, route on the path only
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            if (q >= 0) {
                r.query = target.substring(q + 1);
                target = target.substring(0, q);
            }
            r.path = target.replaceAll("/+", "/");
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                r.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect")))
                c.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // When a request carries both headers, Content-Length decides here, while RFC 9112
            // lets Transfer-Encoding override it.
            if (r.headers.containsKey("content-length")) {
                r.body = in.readNBytes(Integer.parseInt(r.headers.get("content-length")));
            } else if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    out.write(in.readNBytes(n));
                readLine(in);
                r.body = out.toByteArray();
            }
            parseForm(r.query, r.params);
            if (String.valueOf(r.headers.get("content-type")).startsWith("application/x-www-form-urlencoded"))
                parseForm(r.text(), r.params);
            else if (r.text().trim().startsWith("{"))
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(r.text()).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive())
                        r.params.put(e.getKey(), e.getValue().getAsString());
            requests.add(r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query));
            Response resp;
            try {
                resp = route(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = new Response("{\"result\":\"error\",\"message\":\"" + e + "\"}");
                resp.code = 500;
            }
            if (resp == null) {
                resp = new Response("text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                resp.code = 404;
            }
            write(c.getOutputStream(), r, resp);
        } catch (IOException | RuntimeException e) {
            // client went away or sent something unreadable
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n')
            if (ch != '\r')
                b.write(ch);
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void write(OutputStream out, Request r, Response resp) throws IOException {
        byte[] body = resp.body;
        int from = 0, to = body.length;
        String range = r.headers.get("range");
        // Only one bytes=start-[end] range is served. A start at or past the end gives an empty
        // 206 where RFC 9110 calls for 416. A suffix or multi-range value such as bytes=-500
        // throws, so the client gets no reply.
        if (resp.code == 200 && range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            from = Math.min(Integer.parseInt(se[0].trim()), body.length);
            if (!se[1].trim().isEmpty())
                to = Math.min(Integer.parseInt(se[1].trim()) + 1, body.length);
            resp.code = 206;
            resp.headers.put("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + body.length);
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.code + (resp.code < 300 ? " OK" : " Error") + "\r\n");
        head.append("Content-Type: ").append(resp.type).append("\r\n");
        head.append("Content-Length: ").append(to - from).append("\r\n");
        for (Map.Entry<String, String> h : resp.headers.entrySet())
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        // Every connection carries a single request and is closed after the reply, so HTTP/1.1
        // keep-alive is never offered.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(r.method))
            out.write(body, from, to - from);
        out.flush();
    }

    // ---- endpoints ----

    private Response route(Request r) {
        Map<String, String> p = r.params;
        boolean post = "POST".equals(r.method);
        String path = r.path;
        switch (path) {
            case "/user/login":
                return login(p.get("loginName"), p.get("password"));
            case "/user/tags":
                return userTags(p.get("userID"));
            case "/user/update":
                return updateUser(p);
            case "/user/info": {
                JsonObject u = user(p.get("userID"));
                return u == null ? error("用户不存在") : success("user", publicUser(u));
            }
            case "/user/contacts":
                return contacts(p.get("userID"));
            case "/app/version": {
                JsonObject v = new JsonObject();
                v.addProperty("versionCode", 2);
                v.addProperty("versionName", "1.1");
                v.addProperty("Description", "1.1 版本：修复了一些问题。");
                v.addProperty("url", url() + "app/umooc.apk");
                v.addProperty("isForce", forceUpdate);
                return json(v);
            }
            case "/app/umooc.apk":
                return new Response("application/vnd.android.package-archive", "PK stand-in apk".getBytes(StandardCharsets.UTF_8));
            case "/feedback":
                feedback.add(new LinkedHashMap<>(p));
                return success(null, null);
            case "/messages":
                messages.add(r.text());
                return success(null, null);
            case "/class/classDetailList":
                return classDetailList(p.get("userID"));
            case "/class/delete":
            case "/class/archive":
            case "/class/unarchive":
            case "/class/updateDate":
            case "/class/modify":
            case "/class/updateInfo":
                return editClass(path, p);
            case "/class/allApply":
                return allApply(p.get("userID"));
            case "/class/applyList":
                return applyList(p.get("classID"));
            case "/class/handleApply":
                return handleApply(p);
            case "/vote/list":
                return success("votes", classItems(p.get("classID"), "votes"));
            case "/classtest/list":
                return success("tests", classItems(p.get("classID"), "tests"));
            case "/class/students":
                return success("students", students(p.get("classID")));
            case "/attendance/start":
            case "/attendance/end":
            case "/attendance/detail":
                return attendance(path, p);
            case "/scoreline/config":
                return post ? saveScoreLine(r.text()) : scoreLineConfig(p.get("userID"));
            case "/courses/getTimeStamp": {
                JsonObject t = new JsonObject();
                t.addProperty("timestamp", coursesTimestamp());
                return json(t);
            }
            case "/courses/getCourse":
                return json(coursesOf(p.get("userID")));
            case "/courses/coursestruct":
                return courseStruct(p.get("courseID"));
            case "/courses/downloadCount":
                return downloadCount(p.get("userID"), p.get("courseID"));
            case "/study/notesdelete":
            case "/study/bookmarksdelete":
                return studyDelete(r.text());
            case "/token/getToken":
                return uploadToken(p.get("filename"));
        }
        if (path.startsWith("/class/updateGroupchatUser/"))
            return new Response("{\"success\":" + hasGroupChat(path.substring(27)) + "}");
        if (post && path.equals("/") && String.valueOf(r.headers.get("content-type")).startsWith("multipart/form-data"))
            return qiniuUpload(r);
        String key = path.substring(1);
        if (uploads.containsKey(key))
            return new Response("application/octet-stream", uploads.get(key));
        if (path.endsWith(".zip")) {
            JsonObject entries = zipCourses.getAsJsonObject(path);
            return entries == null ? null : Media.zip(path, entries);
        }
        if (path.endsWith(".html") || path.equals("/"))
            return page(path, r.query);
        return Media.file(path);
    }

    private Response json(JsonElement e) {
        return new Response(gson.toJson(e));
    }

    private Response success(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        if (key != null)
            o.add(key, value);
        return json(o);
    }

    private Response error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "error");
        o.addProperty("message", message);
        return json(o);
    }

    /** Whether the class has a chat group whose members the server can update. */
    private synchronized boolean hasGroupChat(String classID) {
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsString().equals(classID))
                return !e.getAsJsonObject().get("groupID").getAsString().isEmpty();
        return false;
    }

    private synchronized JsonObject user(String userID) {
        for (JsonElement e : users)
            if (e.getAsJsonObject().get("userID").getAsString().equals(userID))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        return copy;
    }

    private synchronized Response login(String loginName, String password) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("loginName").getAsString().equals(loginName))
                continue;
            if (!u.get("password").getAsString().equals(password))
                return error("用户名或密码错误");
            JsonObject o = new JsonObject();
            o.addProperty("result", "success");
            o.addProperty("token", "token-" + u.get("userID").getAsString() + "-" + System.currentTimeMillis());
            o.add("user", publicUser(u));
            return json(o);
        }
        return error("用户不存在");
    }

    private synchronized Response updateUser(Map<String, String> p) {
        JsonObject u = user(p.get("userID"));
        if (u == null)
            return error("用户不存在");
        for (String field : new String[]{"name", "email", "telephone"})
            if (p.containsKey(field))
                u.addProperty(field, p.get(field));
        if (p.containsKey("sex"))
            u.addProperty("sex", Integer.parseInt(p.get("sex")));
        return success("user", publicUser(u));
    }

    /** Classes the user teaches or attends. */
    private synchronized List<JsonObject> classesOf(String userID) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : classes) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("teacherID").getAsString().equals(userID)
                    || c.getAsJsonArray("studentIDs").contains(new com.google.gson.JsonPrimitive(userID)))
                list.add(c);
        }
        return list;
    }

    private synchronized Response userTags(String userID) {
        JsonObject u = user(userID);
        if (u == null)
            return error("用户不存在");
        JsonArray tags = new JsonArray();
        for (JsonObject c : classesOf(userID))
            tags.add("class_" + c.get("classID").getAsInt());
        tags.add("org_" + u.getAsJsonObject("org").get("orgID").getAsInt());
        return success("tags", tags);
    }

    private synchronized Response contacts(String userID) {
        JsonArray groups = new JsonArray();
        for (JsonObject c : classesOf(userID)) {
            JsonArray members = new JsonArray();
            List<String> ids = new ArrayList<>();
            ids.add(c.get("teacherID").getAsString());
            for (JsonElement s : c.getAsJsonArray("studentIDs"))
                ids.add(s.getAsString());
            for (String id : ids)
                if (!id.equals(userID) && user(id) != null)
                    members.add(publicUser(user(id)));
            JsonObject g = new JsonObject();
            g.addProperty("groupName", c.get("classname").getAsString());
            g.add("users", members);
            groups.add(g);
        }
        return success("groups", groups);
    }

    private synchronized Response classDetailList(String userID) {
        TreeMap<String, JsonArray> years = new TreeMap<>(Collections.reverseOrder());
        for (JsonObject c : classesOf(userID)) {
            JsonObject out = c.deepCopy();
            out.remove("teacherID");
            out.remove("studentIDs");
            out.remove("applies");
            out.remove("votes");
            out.remove("tests");
            out.addProperty("applycount", c.getAsJsonArray("applies").size());
            out.addProperty("students", c.getAsJsonArray("studentIDs").size());
            years.computeIfAbsent(c.get("year").getAsString(), y -> new JsonArray()).add(out);
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonArray> y : years.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("grade", y.getKey());
            o.add("classes", y.getValue());
            result.add(o);
        }
        return json(result);
    }

    private static final String[] CLASS_OPTIONS = {null, "joinClassApproval", "exitClassApproval", "zzhxl", "inzht",
            "showAnswer", "rePractice"};

    /** Class settings as MyClassManager posts them: delete, archive, unarchive, updateDate, modify (key/value), updateInfo (opt/status). */
    private synchronized Response editClass(String path, Map<String, String> p) {
        JsonObject c = null;
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsString().equals(p.get("classID")))
                c = e.getAsJsonObject();
        if (c == null)
            return error("班级不存在");
        String field = null, value = null;
        switch (path) {
            case "/class/delete":
                classes.remove(c);
                return success(null, null);
            case "/class/archive":
            case "/class/unarchive":
                field = "life";
                value = path.equals("/class/archive") ? "1" : "0";
                break;
            case "/class/updateDate":
                field = "createDate";
                value = p.get("createDate");
                break;
            case "/class/modify":
                field = p.get("key");
                value = p.get("value");
                break;
            case "/class/updateInfo":
                field = CLASS_OPTIONS[Integer.parseInt(p.get("opt"))];
                value = p.get("status");
                break;
        }
        if (field == null || !c.has(field) || value == null)
            return error("参数错误");
        if (c.get(field).getAsJsonPrimitive().isNumber())
            c.addProperty(field, Long.parseLong(value));
        else
            c.addProperty(field, value);
        return success(null, null);
    }

    /** The user's classes with waiting join/exit applications. */
    private synchronized Response allApply(String userID) {
        JsonArray list = new JsonArray();
        for (JsonObject c : classesOf(userID)) {
            if (c.getAsJsonArray("applies").size() == 0)
                continue;
            JsonObject a = new JsonObject();
            a.add("classID", c.get("classID"));
            a.add("className", c.get("classname"));
            a.addProperty("applyCount", c.getAsJsonArray("applies").size());
            list.add(a);
        }
        return success("classes", list);
    }

    private synchronized Response applyList(String classID) {
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsString().equals(classID))
                return success("applies", e.getAsJsonObject().getAsJsonArray("applies"));
        return error("班级不存在");
    }

    /** A class's votes or tests (none if it has no such list). */
    private synchronized JsonArray classItems(String classID, String key) {
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsString().equals(classID) && e.getAsJsonObject().has(key))
                return e.getAsJsonObject().getAsJsonArray(key);
        return new JsonArray();
    }

    /** agree 1: a join application adds the student to the class, an exit application removes it; either way the application goes. */
    private synchronized Response handleApply(Map<String, String> p) {
        for (JsonElement e : classes) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement a : c.getAsJsonArray("applies")) {
                JsonObject apply = a.getAsJsonObject();
                if (!apply.get("applyID").getAsString().equals(p.get("applyID")))
                    continue;
                if ("1".equals(p.get("agree"))) {
                    if (apply.get("type").getAsInt() == 2)
                        c.getAsJsonArray("studentIDs").remove(apply.get("userID"));
                    else
                        c.getAsJsonArray("studentIDs").add(apply.get("userID"));
                }
                c.getAsJsonArray("applies").remove(apply);
                return success(null, null);
            }
        }
        return error("申请不存在");
    }

    private synchronized JsonArray students(String classID) {
        JsonArray list = new JsonArray();
        for (JsonElement e : classes)
            if (e.getAsJsonObject().get("classID").getAsString().equals(classID))
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("studentIDs"))
                    if (user(id.getAsString()) != null)
                        list.add(publicUser(user(id.getAsString())));
        return list;
    }

    /** A roll call: start gives attendanceID and startTime; detail lists the class's students, none signed in (status 0). */
    private synchronized Response attendance(String path, Map<String, String> p) {
        if (path.equals("/attendance/start")) {
            JsonObject a = new JsonObject();
            a.addProperty("result", "success");
            a.addProperty("attendanceID", attendances.size() + 1);
            a.addProperty("classID", p.get("classID"));
            a.addProperty("startTime", System.currentTimeMillis());
            attendances.add(a);
            return json(a);
        }
        int id = Integer.parseInt(p.get("attendanceID"));
        if (id < 1 || id > attendances.size())
            return error("考勤不存在");
        JsonObject a = attendances.get(id - 1);
        if (path.equals("/attendance/end")) {
            a.addProperty("endTime", System.currentTimeMillis());
            return success(null, null);
        }
        JsonArray list = students(a.get("classID").getAsString());
        for (JsonElement e : list)
            e.getAsJsonObject().addProperty("status", 0);
        return success("students", list);
    }

    /** One entry per course of the user's classes: level 1, pass line 60, answers shown; saved values override (without classID: every class). */
    private synchronized Response scoreLineConfig(String userID) {
        Map<Integer, JsonObject> byCourse = new TreeMap<>();
        for (JsonObject c : classesOf(userID)) {
            for (String id : c.get("coursesID").getAsString().split(",")) {
                JsonObject course = byCourse.computeIfAbsent(Integer.valueOf(id.trim()), k -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("courseID", k);
                    o.addProperty("level", 1);
                    o.add("config", new JsonArray());
                    return o;
                });
                JsonObject conf = new JsonObject();
                conf.addProperty("classID", c.get("classID").getAsInt());
                conf.addProperty("scoreLine", 60);
                conf.addProperty("displayAnswer", true);
                course.getAsJsonArray("config").add(conf);
            }
        }
        for (JsonObject saved : scoreLines) {
            JsonObject course = saved.has("courseID") ? byCourse.get(saved.get("courseID").getAsInt()) : null;
            if (course == null)
                continue;
            if (saved.has("level"))
                course.add("level", saved.get("level"));
            for (JsonElement e : course.getAsJsonArray("config")) {
                JsonObject conf = e.getAsJsonObject();
                if (!saved.has("classID") || saved.get("classID").getAsInt() == conf.get("classID").getAsInt()) {
                    if (saved.has("scoreLine"))
                        conf.add("scoreLine", saved.get("scoreLine"));
                    if (saved.has("displayAnswer"))
                        conf.addProperty("displayAnswer", saved.get("displayAnswer").getAsInt() != 0);
                }
            }
        }
        JsonArray result = new JsonArray();
        byCourse.values().forEach(result::add);
        return json(result);
    }

    private synchronized Response saveScoreLine(String body) {
        scoreLines.add(JsonParser.parseString(body).getAsJsonObject());
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return json(o);
    }

    /** The courses of the user's classes (their coursesID), in the course list's order. */
    private synchronized JsonArray coursesOf(String userID) {
        List<String> ids = new ArrayList<>();
        for (JsonObject c : classesOf(userID))
            for (String id : c.get("coursesID").getAsString().split(","))
                ids.add(id.trim());
        JsonArray list = new JsonArray();
        for (JsonElement e : courses)
            if (ids.contains(e.getAsJsonObject().get("id").getAsString()))
                list.add(e);
        return list;
    }

    /** A known user's download of a known course adds one to the course's downloadCount. */
    private synchronized Response downloadCount(String userID, String courseID) {
        JsonObject course = course(courseID);
        if (user(userID) == null || course == null)
            return error("用户或课程不存在");
        course.addProperty("downloadCount", course.has("downloadCount") ? course.get("downloadCount").getAsInt() + 1 : 1);
        return success(null, null);
    }

    /**
     * A notes or bookmarks delete: a JSON list of {courseID, userID, lessonID, sectionID, pageID}. The server keeps
     * no notes or bookmarks, so there is nothing of them to remove: each entry must name a known user and course.
     */
    private synchronized Response studyDelete(String body) {
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (user(o.get("userID").getAsString()) == null || course(o.get("courseID").getAsString()) == null)
                return error("用户或课程不存在");
        }
        return success(null, null);
    }

    private synchronized String coursesTimestamp() {
        String latest = "";
        for (JsonElement e : courses) {
            String d = e.getAsJsonObject().get("structModifyDate").getAsString();
            if (d.compareTo(latest) > 0)
                latest = d;
        }
        return latest;
    }

    private Response courseStruct(String courseID) {
        InputStream in = SchoolServer.class.getResourceAsStream("/serverdata/course-" + courseID + ".json");
        if (in == null)
            return null;
        try (InputStream s = in) {
            return new Response(new String(s.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Qiniu-shaped upload token: "<accessKey>:<sign>:<urlsafe-base64 policy with scope and deadline>"; "-1" refuses. */
    private Response uploadToken(String key) {
        // tokens only for the app's upload folders: <folder>/<userID>/<file>
        if (key == null || !key.matches("(android/record/lei/[a-z]+|lei/vote/pic)/\\d+/[^/]+"))
            return new Response("text/plain; charset=utf-8", "-1".getBytes(StandardCharsets.UTF_8));
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "umooc:" + key);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        // The middle part is the hex SHA-1 of the key alone, whereas in a Qiniu token it is the
        // URL-safe Base64 HMAC-SHA1 of the encoded policy under the secret key.
        String token = "standin:" + sha1(key.getBytes(StandardCharsets.UTF_8)) + ":"
                + Base64.getUrlEncoder().encodeToString(gson.toJson(policy).getBytes(StandardCharsets.UTF_8));
        return new Response("text/plain; charset=utf-8", token.getBytes(StandardCharsets.UTF_8));
    }

    /** The Qiniu form upload: multipart fields token, key, file (crc32 and x: params ignored). */
    private Response qiniuUpload(Request r) {
        String boundary = r.headers.get("content-type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            fields.put(name, value);
        }
        // With no key field the file is stored under the empty key, whereas Qiniu names such a
        // file by its hash.
        String key = new String(fields.getOrDefault("key", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        if (!fields.containsKey("token") || !fields.containsKey("file")) {
            Response bad = error("token and file required");
            bad.code = 400;
            return bad;
        }
        byte[] data = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
        uploads.put(key, data);
        JsonObject o = new JsonObject();
        // This is the hex SHA-1 of the bytes, whereas Qiniu returns its etag, URL-safe Base64 text
        // derived from SHA-1 over 4 MB blocks.
        o.addProperty("hash", sha1(data));
        o.addProperty("key", key);
        Response resp = json(o);
        resp.headers.put("X-Reqid", "standin-" + System.nanoTime());
        return resp;
    }

    private static Response page(String path, String query) {
        String title = path.contains("progress") ? "学习进度与成绩" : path.contains("homework") ? "作业"
                : path.contains("forgotpassword") ? "找回密码" : query.contains("p=2569") ? "常见问题"
                : query.contains("p=2573") ? "功能介绍" : query.contains("p=2591") ? "版本功能" : "优慕课";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + path + (query.isEmpty() ? "" : "?" + query) + "</p></body></html>";
        return new Response("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
