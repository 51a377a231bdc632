// Stands in for the school portal server (no such server can be had): a small working server on
// this machine that answers every call the app makes, on in-memory state loaded from seed.json.
// Every API reply is HTTP 200 with the envelope {statusCode, message, data}; the status rules are
// listed in the seed's "_readme".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    // An endpoint is <base>/<school id>; a path without the school id goes to the first school.
    private static final Pattern PRINCIPAL = Pattern.compile("^(?:/([^/]+))?/apis/principal/([A-Za-z]+)$");

    /** One request as received: name is the last path segment (e.g. "login", "getAllSchools.php"). */
    public static final class Request {
        public final String name, fileName;
        public final JsonObject body;
        public final byte[] file;

        Request(String name, JsonObject body, Part file) {
            this.name = name; this.body = body;
            this.fileName = file == null ? null : file.fileName;
            this.file = file == null ? null : file.bytes;
        }
    }

    static final class Part {
        final String fileName, contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName; this.contentType = contentType; this.bytes = bytes;
        }
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer http;
    private final String baseUrl;
    private final JsonObject state;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> forced = new HashMap<>();
    private final Map<String, JsonObject> lastBodies = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Part> files = new HashMap<>();
    private long nextMessageId = 1;
    private int nextUpload = 1;

    private PortalServer(int port, String seedPath) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        state = JsonParser.parseString(seed.replace("{base}", baseUrl)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> f : state.getAsJsonObject("files").entrySet())
            files.put(f.getKey(), new Part(f.getKey(), null, f.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));
        for (JsonObject school : each(state, "schools"))
            for (JsonObject branch : each(school, "branches"))
                for (JsonObject m : each(branch, "messages"))
                    nextMessageId = Math.max(nextMessageId, Long.parseLong(str(m, "id")) + 1);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PortalServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    public static PortalServer start(int port, String seedPath) {
        try {
            return new PortalServer(port, seedPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public void stop() { http.stop(0); }

    // ---- for tests: what was received, and the state to tweak ----

    /** The whole in-memory state (the seed with {base} filled in); change it under synchronized (server). */
    public JsonObject state() { return state; }

    public synchronized JsonObject lastBody(String name) { return lastBodies.get(name); }

    public synchronized List<Request> requests() { return new ArrayList<>(requests); }

    /** Every later call of that endpoint answers this status code, until clearForcedStatus. */
    public synchronized void forceStatus(String name, int code) { forced.put(name, code); }

    public synchronized void clearForcedStatus() { forced.clear(); }

    public synchronized JsonObject school(String id) { return find(state.getAsJsonArray("schools"), id); }

    public synchronized JsonObject branch(String id) {
        for (JsonObject school : each(state, "schools")) if (find(school.getAsJsonArray("branches"), id) != null) return find(school.getAsJsonArray("branches"), id);
        return null;
    }

    /** Opens a session for the user as a login would, and returns its token. */
    public synchronized String openSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    /** Stores a message from userId in the group, as addMessage does; returns its id. */
    public synchronized String postMessage(String branchId, String groupId, String userId, String encodedText) {
        return storeMessage(branch(branchId), groupId, userId, encodedText, "");
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] raw = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                Part f = files.get(path);
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.contentType != null ? f.contentType : contentType(path), f.bytes);
                return;
            }
            JsonObject reply = new JsonObject();
            try {
                JsonObject data = dispatch(ex, path, raw);
                reply.addProperty("statusCode", 200);
                reply.addProperty("message", "");
                reply.add("data", data);
            } catch (Status s) {
                reply.addProperty("statusCode", s.code);
                reply.addProperty("message", s.getMessage());
                reply.add("data", new JsonObject());
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject dispatch(HttpExchange ex, String path, byte[] raw) {
        String version = ex.getRequestHeaders().getFirst("version");
        if (path.endsWith("/apis/getAllSchools.php")) {
            record("getAllSchools.php", new JsonObject(), null);
            checkForcedAndVersion("getAllSchools.php", version);
            JsonArray schools = new JsonArray();
            for (JsonObject s : each(state, "schools")) schools.add(pick(s, "name", "endpoint"));
            return obj("schools", schools);
        }
        Matcher m = PRINCIPAL.matcher(path);
        if (!m.matches()) throw new Status(404, "No such endpoint: " + path);
        String name = m.group(2);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject body;
        Part file = null;
        if (contentType != null && contentType.startsWith("multipart/")) {
            Map<String, Part> parts = multipart(raw, contentType);
            body = parseJson(parts.containsKey("data") ? new String(parts.get("data").bytes, StandardCharsets.UTF_8) : null);
            file = parts.get("attachment_file");
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            body = parseJson(form(new String(raw, StandardCharsets.UTF_8)).get("data"));
        } else {
            body = parseJson(new String(raw, StandardCharsets.UTF_8));
        }
        record(name, body, file);
        checkForcedAndVersion(name, version);
        if (body == null) throw new Status(400, "The request body is not a JSON object");

        JsonObject school = m.group(1) == null ? each(state, "schools").get(0) : find(state.getAsJsonArray("schools"), m.group(1));
        if (school == null) throw new Status(404, "No such school");
        if (bool(school, "maintenance", false)) throw new Status(404, "The school portal is under maintenance");
        if (!bool(school, "active", true)) throw new Status(406, "The school is inactive");
        if (name.equals("login")) return login(school, body);

        String userId = sessions.get(str(body, "sessionToken"));
        if (userId == null || !userId.equals(str(body, "userID"))) throw new Status(401, "The session has expired");
        JsonObject user = find(school.getAsJsonArray("users"), userId);
        if (user == null) throw new Status(401, "The session has expired");
        if (!bool(user, "active", true)) throw new Status(407, "The user is inactive");
        String branchId = str(body, "schoolBranchID");
        if (branchId == null) branchId = user.getAsJsonArray("branches").get(0).getAsString();
        if (!user.getAsJsonArray("branches").contains(new JsonPrimitive(branchId)))
            throw new Status(403, "Not allowed for this school branch");
        JsonObject branch = find(school.getAsJsonArray("branches"), branchId);
        if (branch == null) throw new Status(403, "Not allowed for this school branch");

        switch (name) {
            case "initialize":
                user.addProperty("pushID", str(body, "pushID"));
                return initData(school, user, branch, str(body, "sessionToken"));
            case "logout":
                sessions.remove(str(body, "sessionToken"));
                return new JsonObject();
            case "updateSettings":
                user.addProperty("isPushEnabled", req(body, "isPushEnabled"));
                return new JsonObject();
            case "getClasses":
                return obj("class", pickAll(each(branch, "classes"), "id", "name"));
            case "getStudents": {
                JsonObject c = need(branch, "classes", req(body, "classID"));
                JsonArray students = new JsonArray();
                for (JsonObject s : each(branch, "students"))
                    if (str(c, "id").equals(str(s, "classID"))) students.add(pick(s, "id", "firstName", "lastName"));
                return obj("students", students);
            }
            case "getClassSubjects": {
                JsonArray subjects = new JsonArray();
                for (JsonElement id : need(branch, "classes", req(body, "classID")).getAsJsonArray("subjects"))
                    subjects.add(pick(need(branch, "subjects", id.getAsString()), "id", "name"));
                return obj("subjects", subjects);
            }
            case "getAgenda":
                return agenda(branch, body);
            case "getExams":
                return obj("quarter", need(branch, "students", req(body, "studentID")).get("quarters").deepCopy());
            case "getQuizes":
                return obj("quiz", need(branch, "students", req(body, "studentID")).get("quizzes").deepCopy());
            case "getGroups":
                return obj("groups", pickAll(groupsOf(branch, userId), "id", "name", "type"));
            case "getLastGroupsMessage": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject g : groupsOf(branch, userId)) {
                    List<JsonObject> messages = messagesOf(branch, str(g, "id"));
                    if (messages.isEmpty()) continue;
                    JsonObject row = obj("group", pick(g, "id", "name", "type"));
                    row.add("message", messageJson(school, branch, messages.get(0), userId));
                    rows.add(row);
                }
                rows.sort(Comparator.comparingLong((JsonObject r) -> num(str(r.getAsJsonObject("message"), "created"))).reversed());
                return obj("lastGroupMessages", array(rows));
            }
            case "getGroupMessages":
                return groupMessages(school, branch, body, userId);
            case "addMessage":
                return addMessage(branch, body, file, userId);
            case "deleteMessage": {
                JsonObject message = need(branch, "messages", req(body, "messageID"));
                if (!userId.equals(str(message, "memberId"))) throw new Status(403, "Only the sender can delete a message");
                branch.getAsJsonArray("messages").remove(message);
                return new JsonObject();
            }
            case "updateReadMessage":
                markRead(need(branch, "messages", req(body, "messageID")), userId);
                return new JsonObject();
            case "getGroupMembers": {
                JsonObject g = memberGroup(branch, req(body, "groupID"), userId);
                List<JsonObject> members = new ArrayList<>();
                for (JsonElement id : g.getAsJsonArray("members")) members.add(member(school, branch, id.getAsString()));
                members.sort(Comparator.comparing((JsonObject o) -> str(o, "type")).reversed()
                        .thenComparing(o -> str(o, "firstName") + " " + str(o, "lastName")));
                return obj("members", array(members));
            }
            case "getMessageInfo":
                return messageInfo(school, branch, need(branch, "messages", req(body, "messageID")));
            case "getDirectory":
                return obj("directory", pickAll(each(branch, "directory"), "id", "firstName", "lastName", "email", "photo", "position", "classes", "subjects"));
            case "getDirectoryDetails":
                return obj("directory", need(branch, "directory", req(body, "teacherID")).deepCopy());
            case "getBuses":
                return obj("buses", branch.get("buses").deepCopy());
            case "getBus": {
                String tripId = req(body, "tripID");
                for (JsonObject bus : each(branch, "buses")) {
                    JsonObject trip = bus.getAsJsonObject("trip");
                    if (trip == null || !tripId.equals(str(trip, "id"))) continue;
                    if ("4".equals(str(trip, "tripStatus"))) throw new Status(1008, "The trip is finished");
                    return obj("bus", bus.deepCopy());
                }
                throw new Status(400, "Unknown trip " + tripId);
            }
            default:
                throw new Status(404, "No such endpoint: " + path);
        }
    }

    private void record(String name, JsonObject body, Part file) {
        requests.add(new Request(name, body, file));
        lastBodies.put(name, body);
    }

    private void checkForcedAndVersion(String name, String version) {
        Integer code = forced.get(name);
        if (code != null) throw new Status(code, "Status " + code + " set for " + name);
        if (version != null && older(version, str(state, "minAppVersion"))) throw new Status(405, "Please update the app");
    }

    // ---- endpoints with more to do ----

    private JsonObject login(JsonObject school, JsonObject body) {
        String username = req(body, "username"), password = req(body, "password");
        for (JsonObject user : each(school, "users")) {
            if (!username.equals(str(user, "username")) || !password.equals(str(user, "password"))) continue;
            if (!bool(user, "active", true)) throw new Status(407, "The user is inactive");
            String token = UUID.randomUUID().toString();
            sessions.put(token, str(user, "id"));
            user.addProperty("pushID", str(body, "pushID"));
            JsonObject branch = find(school.getAsJsonArray("branches"), user.getAsJsonArray("branches").get(0).getAsString());
            return initData(school, user, branch, token);
        }
        throw new Status(1001, "Wrong username or password");
    }

    private JsonObject initData(JsonObject school, JsonObject user, JsonObject branch, String token) {
        JsonObject u = pick(user, "id", "firstName", "lastName", "type", "photo");
        u.addProperty("token", token);
        JsonArray branches = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("branches"))
            branches.add(pick(find(school.getAsJsonArray("branches"), id.getAsString()), "id", "name"));
        u.add("schoolBranches", branches);
        boolean unread = false;
        for (JsonObject g : groupsOf(branch, str(user, "id")))
            for (JsonObject m : messagesOf(branch, str(g, "id"))) unread |= !isRead(m, str(user, "id"));
        JsonObject data = obj("user", u);
        data.add("socialMedia", school.get("socialMedia").deepCopy());
        data.add("classes", pickAll(each(branch, "classes"), "id", "name"));
        data.add("subjects", pickAll(each(branch, "subjects"), "id", "name"));
        data.addProperty("hasNewMessages", String.valueOf(unread));
        return data;
    }

    /** Days from fromDate on, of the class, and of the subject when one is given. */
    private JsonObject agenda(JsonObject branch, JsonObject body) {
        String from = req(body, "fromDate"), subjectId = str(body, "subjectID");
        JsonObject c = need(branch, "classes", req(body, "classID"));
        Map<String, JsonArray> days = new TreeMap<>();
        for (JsonObject e : each(branch, "agenda")) {
            if (str(e, "date").compareTo(from) < 0 || !str(c, "id").equals(str(e, "classID"))) continue;
            if (subjectId != null && !subjectId.isEmpty() && !subjectId.equals(str(e, "subjectID"))) continue;
            JsonObject event = pick(e, "date", "type", "details", "attachment");
            event.add("class", pick(c, "id", "name"));
            JsonObject subject = find(branch.getAsJsonArray("subjects"), str(e, "subjectID"));
            if (subject != null) event.add("subject", pick(subject, "id", "name"));
            days.computeIfAbsent(str(e, "date"), d -> new JsonArray()).add(event);
        }
        JsonArray agendas = new JsonArray();
        for (Map.Entry<String, JsonArray> day : days.entrySet()) {
            JsonObject a = new JsonObject();
            a.addProperty("date", day.getKey());
            a.add("events", day.getValue());
            agendas.add(a);
        }
        return obj("agendas", agendas);
    }

    /** A page of the group's messages older than lastMessageID ("0": the newest), newest first; the page is then read. */
    private JsonObject groupMessages(JsonObject school, JsonObject branch, JsonObject body, String userId) {
        JsonObject g = memberGroup(branch, req(body, "groupID"), userId);
        String last = str(body, "lastMessageID");
        long before = last == null || last.isEmpty() || last.equals("0") ? Long.MAX_VALUE : num(last);
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject m : messagesOf(branch, str(g, "id"))) if (num(str(m, "id")) < before) older.add(m);
        int size = state.get("pageSize").getAsInt();
        List<JsonObject> page = older.subList(0, Math.min(size, older.size()));
        JsonArray messages = new JsonArray();
        for (JsonObject m : page) messages.add(messageJson(school, branch, m, userId));
        for (JsonObject m : page) markRead(m, userId);
        JsonObject data = obj("messages", messages);
        data.addProperty("hasNext", String.valueOf(older.size() > size));
        data.addProperty("groupName", str(g, "name"));
        data.addProperty("groupType", str(g, "type"));
        return data;
    }

    private JsonObject addMessage(JsonObject branch, JsonObject body, Part file, String userId) {
        String text = req(body, "message");
        List<String> groupIds = new ArrayList<>();
        for (String id : req(body, "groupID").split(",")) {
            JsonObject g = find(branch.getAsJsonArray("groups"), id.trim());
            if (g == null) throw new Status(1007, "The group or broadcast list no longer exists");
            memberGroup(branch, id.trim(), userId);
            groupIds.add(id.trim());
        }
        String attachment = "";
        if (file != null) {
            String fileName = file.fileName;
            if (fileName == null || fileName.isEmpty()) throw new Status(1005, "Error while uploading the file");
            if (file.bytes.length == 0) throw new Status(1003, "The file is empty");
            if (file.bytes.length > state.get("maxUploadBytes").getAsLong()) throw new Status(1002, "The file is too big");
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
            if (!state.getAsJsonArray("allowedExtensions").contains(new JsonPrimitive(ext)))
                throw new Status(1004, "This file type is not allowed");
            String path;
            try {
                path = "/uploads/" + (nextUpload++) + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            files.put(path, file);
            attachment = baseUrl + path;
        }
        String id = null;
        for (String groupId : groupIds) id = storeMessage(branch, groupId, userId, text, attachment);
        JsonObject data = new JsonObject();
        data.addProperty("messageID", id);
        data.addProperty("attachment", attachment);
        return data;
    }

    private String storeMessage(JsonObject branch, String groupId, String userId, String text, String attachment) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(nextMessageId++));
        m.addProperty("groupID", groupId);
        m.addProperty("text", text);
        m.addProperty("created", String.valueOf(System.currentTimeMillis() / 1000));
        m.addProperty("memberId", userId);
        if (!attachment.isEmpty()) m.addProperty("attachment", attachment);
        m.add("readBy", new JsonObject());
        branch.getAsJsonArray("messages").add(m);
        return str(m, "id");
    }

    /** The group's members but the sender: readers first (by time read), then the rest. */
    private JsonObject messageInfo(JsonObject school, JsonObject branch, JsonObject message) {
        JsonObject g = need(branch, "groups", str(message, "groupID"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement id : g.getAsJsonArray("members")) {
            if (id.getAsString().equals(str(message, "memberId"))) continue;
            JsonObject row = member(school, branch, id.getAsString());
            String date = str(message.getAsJsonObject("readBy"), id.getAsString());
            row.addProperty("isRead", date != null ? "1" : "0");
            if (date != null) row.addProperty("date", date);
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JsonObject o) -> str(o, "isRead")).reversed()
                .thenComparing(o -> str(o, "date") == null ? "" : str(o, "date"))
                .thenComparing(o -> str(o, "firstName")));
        return obj("members", array(rows));
    }

    // ---- state helpers ----

    private List<JsonObject> groupsOf(JsonObject branch, String userId) {
        List<JsonObject> groups = new ArrayList<>();
        for (JsonObject g : each(branch, "groups"))
            if (g.getAsJsonArray("members").contains(new JsonPrimitive(userId))) groups.add(g);
        return groups;
    }

    private JsonObject memberGroup(JsonObject branch, String groupId, String userId) {
        JsonObject g = need(branch, "groups", groupId);
        if (!groupsOf(branch, userId).contains(g)) throw new Status(403, "Not a member of this group");
        return g;
    }

    /** The group's messages, newest first. */
    private List<JsonObject> messagesOf(JsonObject branch, String groupId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject m : each(branch, "messages")) if (groupId.equals(str(m, "groupID"))) messages.add(m);
        messages.sort(Comparator.comparingLong((JsonObject m) -> num(str(m, "id"))).reversed());
        return messages;
    }

    private boolean isRead(JsonObject m, String userId) {
        return userId.equals(str(m, "memberId")) || m.getAsJsonObject("readBy").has(userId);
    }

    private void markRead(JsonObject m, String userId) {
        if (!isRead(m, userId)) m.getAsJsonObject("readBy").addProperty(userId, String.valueOf(System.currentTimeMillis() / 1000));
    }

    private JsonObject messageJson(JsonObject school, JsonObject branch, JsonObject m, String userId) {
        JsonObject o = pick(m, "id", "text", "created", "memberId", "attachment");
        JsonObject sender = member(school, branch, str(m, "memberId"));
        o.addProperty("memberName", str(sender, "firstName") + " " + str(sender, "lastName"));
        if (sender.has("photo")) o.add("memberPhoto", sender.get("photo"));
        o.addProperty("isRead", isRead(m, userId) ? "1" : "0");
        return o;
    }

    /** A staff user (type "teacher") or a student of the branch (type "student"). */
    private JsonObject member(JsonObject school, JsonObject branch, String id) {
        JsonObject person = find(school.getAsJsonArray("users"), id);
        String type = "teacher";
        if (person == null) {
            person = find(branch.getAsJsonArray("students"), id);
            type = "student";
        }
        if (person == null) throw new Status(400, "Unknown member " + id);
        JsonObject o = pick(person, "id", "firstName", "lastName", "photo");
        o.addProperty("type", type);
        return o;
    }

    private static JsonObject need(JsonObject container, String key, String id) {
        JsonObject o = find(container.getAsJsonArray(key), id);
        if (o == null) throw new Status(400, "Unknown " + key + " id " + id);
        return o;
    }

    private static String req(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null) throw new Status(400, "Missing " + key);
        return value;
    }

    // ---- JSON helpers ----

    private static JsonObject find(JsonArray array, String id) {
        if (array == null || id == null) return null;
        for (JsonElement e : array) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private static List<JsonObject> each(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key, boolean otherwise) {
        return o.has(key) ? o.get(key).getAsBoolean() : otherwise;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Status(400, "Not a number: " + s);
        }
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    private static JsonArray pickAll(List<JsonObject> list, String... keys) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(pick(o, keys));
        return a;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject parseJson(String text) {
        try {
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when version is a dotted number lower than minimum; other texts are not checked. */
    private static boolean older(String version, String minimum) {
        if (!version.matches("\\d+(\\.\\d+)*")) return false;
        String[] a = version.split("\\."), b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    // ---- wire helpers ----

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int split = indexOf(body, headerEnd, start);
            if (next < 0 || split < 0 || split > next) break;
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, split + 4, next - 2);
            String name = group(headers, "(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
            if (name != null) parts.put(name, new Part(group(headers, "(?i)filename=\"([^\"]*)\""), group(headers, "(?im)^content-type:\\s*(.+)$"), content));
            pos = next;
        }
        return parts;
    }

    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String contentType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        if (path.endsWith(".pdf")) type = "application/pdf";
        return type != null ? type : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
