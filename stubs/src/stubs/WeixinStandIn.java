/*
 * Answers the plug-in's WeChat calls from memory. The constructor reads stubs/data.json and
 * registers one Route per host and path. handle() looks a route up by Host plus path and runs it,
 * then writes JSON, plain text, or a 302 when the route returns a URI. Unlike WeChat, nothing
 * issued here expires and nothing outlasts the JVM: tokens, codes, tickets, menus and contact
 * changes live only in these maps.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * STAND-IN FOR WECHAT'S SERVERS: not WeChat, and not written from WeChat's code. It answers the
 * calls that this plug-in makes to api.weixin.qq.com, qyapi.weixin.qq.com, api.mch.weixin.qq.com
 * and open.weixin.qq.com, over https on this machine's loopback port 443, for the tests and the
 * example host. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts its
 * certificate through -Djavax.net.ssl.trustStore=stubs/standin.p12 (see pom.xml).
 *
 * Accounts, followers, a corp's agents, first department and members, and merchant keys come from
 * stubs/data.json; tokens, codes, tickets, menus, departments and members created later are state
 * held here. Paths are read from the working directory, which must be the project's root.
 */
public final class WeixinStandIn {

    static final String API = "api.weixin.qq.com", QYAPI = "qyapi.weixin.qq.com",
            MCH = "api.mch.weixin.qq.com", OPEN = "open.weixin.qq.com";

    private static WeixinStandIn running;
    /** Paths whose next call answers -1 "system busy", as WeChat's servers do at times. */
    private static final Set<String> busy = ConcurrentHashMap.newKeySet();

    /** One WeChat account: a service account (followers, menus) or a corp (contacts, agents). */
    private static final class Account {
        final String id;
        final String secret;
        final boolean corp;
        final JsonObject config;
        final Map<String, JsonObject> people = new LinkedHashMap<>();
        final Map<Integer, JsonObject> departments = new TreeMap<>();
        final Map<String, JsonArray> agentMenus = new HashMap<>();
        final Map<Long, JsonObject> conditionalMenus = new LinkedHashMap<>();
        JsonObject menu;
        long nextMenuId = 400;

        Account(JsonObject config, boolean corp) {
            this.config = config;
            this.corp = corp;
            this.id = config.get(corp ? "corpid" : "appid").getAsString();
            this.secret = config.get(corp ? "corpsecret" : "secret").getAsString();
            for (JsonElement p : config.getAsJsonArray(corp ? "members" : "followers")) {
                JsonObject person = p.getAsJsonObject();
                people.put(person.get(corp ? "userid" : "openid").getAsString(), person);
            }
            if (corp) {
                for (JsonElement d : config.getAsJsonArray("departments")) {
                    departments.put(d.getAsJsonObject().get("id").getAsInt(), d.getAsJsonObject());
                }
            }
        }

        boolean hasAgent(String agentid) {
            for (JsonElement a : config.getAsJsonArray("agents")) {
                if (a.getAsJsonObject().get("agentid").getAsString().equals(agentid)) {
                    return true;
                }
            }
            return false;
        }

        /** The department and all below it. */
        Set<Integer> subtree(int id) {
            Set<Integer> ids = new HashSet<>(Arrays.asList(id));
            boolean grown = true;
            while (grown) {
                grown = false;
                for (JsonObject d : departments.values()) {
                    grown |= ids.contains(d.get("parentid").getAsInt()) && ids.add(d.get("id").getAsInt());
                }
            }
            return ids;
        }

        boolean inAny(JsonObject member, Set<Integer> ids) {
            for (JsonElement d : member.getAsJsonArray("department")) {
                if (ids.contains(d.getAsInt())) {
                    return true;
                }
            }
            return false;
        }

        /** A stable openid for a member of this corp. */
        String openidOf(String userid) {
            return "o" + UUID.nameUUIDFromBytes((id + ":" + userid).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }
    }

    /** What one request carries. */
    private static final class Call {
        final Map<String, String> query;
        final String body;
        Account account;

        Call(Map<String, String> query, String body) {
            this.query = query;
            this.body = body;
        }

        String get(String name) {
            return query.get(name);
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private interface Route {
        Object answer(Call call) throws Exception;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> merchantKeys = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** code -> appid, user, scope */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextMessageId = 1;

    /**
     * Starts the stand-in once for this JVM (later calls return the running one).
     */
    public static synchronized WeixinStandIn start() throws Exception {
        if (running == null) {
            WeixinStandIn standIn = new WeixinStandIn();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/standin.p12")) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", standIn::handle);
            server.start();
            running = standIn;
        }
        return running;
    }

    /** The next call to this path (such as /cgi-bin/get_jsapi_ticket) fails with -1, system busy. */
    public static void busyOnce(String path) {
        busy.add(path);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("WeChat stand-in listening on https://" + API + ", " + QYAPI + ", " + MCH + ", " + OPEN);
    }

    private WeixinStandIn() throws Exception {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement a : data.getAsJsonArray("serviceAccounts")) {
            Account account = new Account(a.getAsJsonObject(), false);
            accounts.put(account.id, account);
        }
        for (JsonElement c : data.getAsJsonArray("corps")) {
            Account account = new Account(c.getAsJsonObject(), true);
            accounts.put(account.id, account);
        }
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            merchantKeys.put(m.getAsJsonObject().get("mch_id").getAsString(), m.getAsJsonObject().get("key").getAsString());
        }
        signIn();
        serviceAccount();
        corp();
        pay();
    }

    // ---- frame ----

    private void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Route route = routes.get(host + ex.getRequestURI().getPath());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            try {
                // A path marked busy fails once with -1 on whichever host it is called, and only
                // if a route exists for it; WeChat returns -1 at random instead.
                answer = route == null ? null : busy.remove(ex.getRequestURI().getPath()) ? error(-1, "system busy")
                        : route.answer(new Call(query(ex.getRequestURI().getRawQuery()), body));
            } catch (Exception e) {
                // Any exception a route throws answers errcode 47001 here, including a
                // NumberFormatException from a missing query parameter; WeChat uses 47001 for a
                // malformed body.
                answer = error(47001, "data format error " + e.getMessage());
            }
            if (answer instanceof URI) {
                ex.getResponseHeaders().add("Location", answer.toString());
                ex.sendResponseHeaders(302, -1);
                return;
            }
            byte[] bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", answer instanceof JsonObject ? "application/json; charset=utf-8"
                    : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void on(String host, String path, Route route) {
        routes.put(host + "/cgi-bin/" + path, route);
    }

    /** A call that needs an access_token of the kind of account the host serves. */
    private void withToken(String host, String path, Route route) {
        on(host, path, call -> {
            Account account = tokens.get(call.get("access_token"));
            if (account == null || account.corp != host.equals(QYAPI)) {
                return error(40014, "invalid access_token");
            }
            call.account = account;
            return route.answer(call);
        });
    }

    static JsonObject error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", code);
        json.addProperty("errmsg", message);
        return json;
    }

    static JsonObject ok() {
        return error(0, "ok");
    }

    /** URL-safe base64 without padding, so tokens and codes travel unencoded in a query. */
    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Each call makes a new random token, and every token stays valid for the JVM's life even
     * though the reply says expires_in 7200. On WeChat a token lapses after that many seconds.
     */
    private JsonObject issueToken(Account account) {
        String token = randomToken(32);
        tokens.put(token, account);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("expires_in", 7200);
        return json;
    }

    /** The account of the id when the secret is its own, else null. */
    private Account credentials(String id, String secret, boolean corp) {
        Account account = accounts.get(id);
        return account != null && account.corp == corp && account.secret.equals(secret) ? account : null;
    }

    // ---- tokens and sign-in ----

    private void signIn() {
        on(API, "token", call -> {
            Account account = credentials(call.get("appid"), call.get("secret"), false);
            return account == null ? error(40013, "invalid appid or secret") : issueToken(account);
        });
        on(QYAPI, "gettoken", call -> {
            Account account = credentials(call.get("corpid"), call.get("corpsecret"), true);
            return account == null ? error(40001, "invalid corpid or corpsecret") : issueToken(account);
        });
        // The user's consent page: the signed-in user is named by the "user" parameter.
        routes.put(OPEN + "/connect/oauth2/authorize", call -> {
            String redirect = call.get("redirect_uri");
            if (!accounts.containsKey(call.get("appid")) || redirect == null || call.get("user") == null) {
                return "authorize needs a known appid, a redirect_uri and the signed-in user (user=openid or userid)";
            }
            // The code stays valid until it is exchanged once, with no time limit; WeChat's codes
            // also lapse after five minutes.
            String code = randomToken(16);
            codes.put(code, new String[] {call.get("appid"), call.get("user"), call.get("scope")});
            return URI.create(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
                    + URLEncoder.encode(String.valueOf(call.get("state")), StandardCharsets.UTF_8));
        });
        routes.put(API + "/sns/oauth2/access_token", call -> {
            Account account = credentials(call.get("appid"), call.get("secret"), false);
            String[] code = codes.remove(String.valueOf(call.get("code")));
            if (account == null || code == null || !code[0].equals(account.id)) {
                return error(40029, "invalid code");
            }
            JsonObject json = issueToken(account);
            json.addProperty("refresh_token", randomToken(32));
            json.addProperty("openid", code[1]);
            json.addProperty("scope", code[2]);
            return json;
        });
        withToken(QYAPI, "user/getuserinfo", call -> {
            String[] code = codes.remove(String.valueOf(call.get("code")));
            if (code == null || !code[0].equals(call.account.id)) {
                return error(40029, "invalid code");
            }
            JsonObject json = ok();
            json.addProperty(call.account.people.containsKey(code[1]) ? "UserId" : "OpenId", code[1]);
            json.addProperty("DeviceId", "");
            return json;
        });
    }

    // ---- service account ----

    private void serviceAccount() {
        // Every listed follower reports subscribe 1, so WeChat's subscribe 0 answer for a user who
        // does not follow the account never comes from here.
        withToken(API, "user/info", call -> {
            JsonObject follower = call.account.people.get(call.get("openid"));
            if (follower == null) {
                return error(40003, "invalid openid");
            }
            JsonObject json = follower.deepCopy();
            json.addProperty("subscribe", 1);
            return json;
        });
        withToken(API, "groups/get", call -> {
            JsonObject json = new JsonObject();
            json.add("groups", call.account.config.get("groups"));
            return json;
        });
        withToken(API, "message/template/send", call -> {
            JsonObject message = call.json();
            if (!message.has("template_id")) {
                return error(40037, "invalid template_id");
            }
            if (!message.has("touser") || !call.account.people.containsKey(message.get("touser").getAsString())) {
                return error(43004, "require subscribe");
            }
            JsonObject json = ok();
            json.addProperty("msgid", nextMessageId++);
            return json;
        });
        withToken(API, "menu/create", call -> {
            JsonObject menu = call.json();
            if (!menu.has("button") || menu.getAsJsonArray("button").size() == 0) {
                return error(40016, "invalid button size");
            }
            menu.addProperty("menuid", call.account.nextMenuId++);
            call.account.menu = menu;
            return ok();
        });
        withToken(API, "menu/get", call -> {
            Account account = call.account;
            if (account.menu == null) {
                return error(46003, "menu no exist");
            }
            JsonObject json = new JsonObject();
            JsonObject menu = account.menu.deepCopy();
            if (account.conditionalMenus.isEmpty()) {
                menu.remove("menuid");
            } else {
                json.add("conditionalmenu", new Gson().toJsonTree(account.conditionalMenus.values()));
            }
            json.add("menu", menu);
            return json;
        });
        withToken(API, "menu/delete", call -> {
            call.account.menu = null;
            call.account.conditionalMenus.clear();
            return ok();
        });
        withToken(API, "menu/addconditional", call -> {
            JsonObject menu = call.json();
            if (call.account.menu == null) {
                return error(65303, "there is no selfmenu, please create selfmenu first");
            }
            if (!menu.has("button") || !menu.has("matchrule")) {
                return error(65305, "conditional menu needs button and matchrule");
            }
            long menuid = call.account.nextMenuId++;
            menu.addProperty("menuid", menuid);
            call.account.conditionalMenus.put(menuid, menu);
            JsonObject json = new JsonObject();
            json.addProperty("menuid", menuid);
            return json;
        });
        withToken(API, "menu/delconditional", call -> {
            JsonElement menuid = call.json().get("menuid");
            if (menuid == null || call.account.conditionalMenus.remove(menuid.getAsLong()) == null) {
                return error(65301, "menuid not exist");
            }
            return ok();
        });
    }

    // ---- corp ----

    private void corp() {
        withToken(QYAPI, "agent/list", call -> {
            JsonObject json = ok();
            json.add("agentlist", call.account.config.get("agents"));
            return json;
        });
        withToken(QYAPI, "menu/create", call -> {
            JsonObject menu = call.json();
            if (!call.account.hasAgent(call.get("agentid"))) {
                return error(40056, "invalid agentid");
            }
            if (!menu.has("button") || menu.getAsJsonArray("button").size() == 0) {
                return error(40016, "invalid button size");
            }
            call.account.agentMenus.put(call.get("agentid"), menu.getAsJsonArray("button"));
            return ok();
        });
        withToken(QYAPI, "menu/get", call -> {
            JsonArray button = call.account.agentMenus.get(call.get("agentid"));
            if (button == null) {
                return error(46003, "menu no exist");
            }
            JsonObject json = ok();
            json.add("button", button);
            return json;
        });
        withToken(QYAPI, "menu/delete", call -> {
            if (!call.account.hasAgent(call.get("agentid"))) {
                return error(40056, "invalid agentid");
            }
            call.account.agentMenus.remove(call.get("agentid"));
            return ok();
        });
        withToken(QYAPI, "get_jsapi_ticket", call -> ticket());
        withToken(QYAPI, "ticket/get", call -> "contact".equals(call.get("type")) ? ticket() : error(40004, "invalid type"));
        withToken(QYAPI, "user/authsucc", call -> {
            JsonObject member = call.account.people.get(call.get("userid"));
            if (member == null) {
                return error(60111, "userid not found");
            }
            member.addProperty("status", 1);
            return ok();
        });
        withToken(QYAPI, "user/convert_to_openid", call -> {
            JsonObject req = call.json();
            String userid = req.has("userid") ? req.get("userid").getAsString() : null;
            if (!call.account.people.containsKey(userid)) {
                return error(60111, "userid not found");
            }
            if (req.has("agentid") && !call.account.hasAgent(req.get("agentid").getAsString())) {
                return error(40056, "invalid agentid");
            }
            JsonObject json = ok();
            json.addProperty("openid", call.account.openidOf(userid));
            return json;
        });
        withToken(QYAPI, "user/convert_to_userid", call -> {
            JsonElement openid = call.json().get("openid");
            for (String userid : call.account.people.keySet()) {
                if (openid != null && call.account.openidOf(userid).equals(openid.getAsString())) {
                    JsonObject json = ok();
                    json.addProperty("userid", userid);
                    return json;
                }
            }
            return error(40003, "invalid openid");
        });
        departments();
        members();
        withToken(QYAPI, "message/send", this::sendMessage);
    }

    /**
     * Every call gives a new ticket that never lapses, despite expires_in 7200; WeChat's tickets
     * expire after that many seconds.
     */
    private JsonObject ticket() {
        JsonObject json = ok();
        json.addProperty("ticket", randomToken(48));
        json.addProperty("expires_in", 7200);
        return json;
    }

    private void departments() {
        withToken(QYAPI, "department/create", call -> {
            JsonObject req = call.json();
            Map<Integer, JsonObject> departments = call.account.departments;
            if (!req.has("name") || req.get("name").getAsString().isEmpty()) {
                return error(60001, "department name missing");
            }
            if (!req.has("parentid") || !departments.containsKey(req.get("parentid").getAsInt())) {
                return error(60004, "parent department not found");
            }
            int id = req.has("id") ? req.get("id").getAsInt() : ((TreeMap<Integer, JsonObject>) departments).lastKey() + 1;
            if (departments.containsKey(id)) {
                return error(60008, "department existed");
            }
            req.addProperty("id", id);
            if (!req.has("order")) {
                req.addProperty("order", 0);
            }
            departments.put(id, req);
            JsonObject json = error(0, "created");
            json.addProperty("id", id);
            return json;
        });
        withToken(QYAPI, "department/update", call -> {
            JsonObject req = call.json();
            JsonObject department = req.has("id") ? call.account.departments.get(req.get("id").getAsInt()) : null;
            if (department == null) {
                return error(60003, "department not found");
            }
            if (req.has("parentid") && !call.account.departments.containsKey(req.get("parentid").getAsInt())) {
                return error(60004, "parent department not found");
            }
            req.entrySet().forEach(field -> department.add(field.getKey(), field.getValue()));
            return error(0, "updated");
        });
        withToken(QYAPI, "department/delete", call -> {
            Account account = call.account;
            int id = Integer.parseInt(call.get("id"));
            if (!account.departments.containsKey(id)) {
                return error(60003, "department not found");
            }
            if (account.subtree(id).size() > 1) {
                return error(60006, "department has sub departments");
            }
            for (JsonObject member : account.people.values()) {
                if (account.inAny(member, Set.of(id))) {
                    return error(60005, "department has members");
                }
            }
            account.departments.remove(id);
            return error(0, "deleted");
        });
        withToken(QYAPI, "department/list", call -> {
            JsonArray list = new JsonArray();
            Set<Integer> ids = call.get("id") == null ? call.account.departments.keySet()
                    : call.account.subtree(Integer.parseInt(call.get("id")));
            for (Integer id : ids) {
                if (call.account.departments.containsKey(id)) {
                    list.add(call.account.departments.get(id));
                }
            }
            if (list.size() == 0) {
                return error(60003, "department not found");
            }
            JsonObject json = ok();
            json.add("department", list);
            return json;
        });
    }

    /** Null when every department of the member exists, else the error. */
    private static JsonObject checkDepartments(Account account, JsonObject member) {
        JsonElement departments = member.get("department");
        if (departments == null || !departments.isJsonArray() || departments.getAsJsonArray().size() == 0) {
            return error(60011, "department missing");
        }
        for (JsonElement id : departments.getAsJsonArray()) {
            if (!account.departments.containsKey(id.getAsInt())) {
                return error(60003, "department not found");
            }
        }
        return null;
    }

    private void members() {
        withToken(QYAPI, "user/create", call -> {
            JsonObject member = call.json();
            if (!member.has("userid") || !member.has("name")) {
                return error(60111, "userid and name are required");
            }
            JsonObject wrong = checkDepartments(call.account, member);
            if (wrong != null) {
                return wrong;
            }
            if (call.account.people.containsKey(member.get("userid").getAsString())) {
                return error(60102, "userid existed");
            }
            member.addProperty("status", 4);
            call.account.people.put(member.get("userid").getAsString(), member);
            return error(0, "created");
        });
        withToken(QYAPI, "user/update", call -> {
            JsonObject req = call.json();
            JsonObject member = req.has("userid") ? call.account.people.get(req.get("userid").getAsString()) : null;
            if (member == null) {
                return error(60111, "userid not found");
            }
            JsonObject wrong = req.has("department") ? checkDepartments(call.account, req) : null;
            if (wrong != null) {
                return wrong;
            }
            JsonElement enable = req.remove("enable");
            req.entrySet().forEach(field -> member.add(field.getKey(), field.getValue()));
            if (enable != null) {
                member.addProperty("status", enable.getAsInt() == 1 ? 1 : 2);
            }
            return error(0, "updated");
        });
        withToken(QYAPI, "user/get", call -> {
            JsonObject member = call.account.people.get(call.get("userid"));
            if (member == null) {
                return error(60111, "userid not found");
            }
            JsonObject json = ok();
            member.entrySet().forEach(field -> json.add(field.getKey(), field.getValue()));
            return json;
        });
        withToken(QYAPI, "user/list", call -> {
            Account account = call.account;
            int department = Integer.parseInt(call.get("department_id"));
            if (!account.departments.containsKey(department)) {
                return error(60003, "department not found");
            }
            Set<Integer> ids = "1".equals(call.get("fetch_child")) ? account.subtree(department)
                    : Set.of(department);
            int status = call.get("status") == null ? 0 : Integer.parseInt(call.get("status"));
            JsonArray list = new JsonArray();
            for (JsonObject member : account.people.values()) {
                if (account.inAny(member, ids) && (status == 0 || member.get("status").getAsInt() == status)) {
                    list.add(member);
                }
            }
            JsonObject json = ok();
            json.add("userlist", list);
            return json;
        });
        withToken(QYAPI, "user/delete", call -> call.account.people.remove(String.valueOf(call.get("userid"))) == null
                ? error(60111, "userid not found") : error(0, "deleted"));
        withToken(QYAPI, "user/batchdelete", call -> {
            List<String> userids = new ArrayList<>();
            for (JsonElement userid : call.json().getAsJsonArray("useridlist")) {
                if (!call.account.people.containsKey(userid.getAsString())) {
                    return error(60111, "userid not found: " + userid.getAsString());
                }
                userids.add(userid.getAsString());
            }
            call.account.people.keySet().removeAll(userids);
            return error(0, "deleted");
        });
    }

    /** The payload field each message type must carry. */
    private static final Map<String, String> PAYLOAD = Map.of("text", "content", "image", "media_id", "voice",
            "media_id", "video", "media_id", "file", "media_id", "textcard", "url", "news", "articles");

    private JsonObject sendMessage(Call call) {
        JsonObject message = call.json();
        Account account = call.account;
        if (!message.has("agentid") || message.get("agentid").isJsonNull()
                || !account.hasAgent(message.get("agentid").getAsString())) {
            return error(40056, "invalid agentid");
        }
        String type = message.has("msgtype") ? message.get("msgtype").getAsString() : "";
        if (!PAYLOAD.containsKey(type)) {
            return error(40008, "invalid message type");
        }
        JsonElement payload = message.has(type) ? message.getAsJsonObject(type).get(PAYLOAD.get(type)) : null;
        if (payload == null || payload.isJsonNull() || (payload.isJsonArray() && payload.getAsJsonArray().size() == 0)) {
            return error(44004, "empty " + type + " content");
        }
        Set<String> recipients = new HashSet<>();
        List<String> invalidUsers = new ArrayList<>();
        List<String> invalidParties = new ArrayList<>();
        String touser = message.has("touser") ? message.get("touser").getAsString() : "";
        for (String userid : touser.isEmpty() ? new String[0] : touser.split("\\|")) {
            if (userid.equals("@all")) {
                recipients.addAll(account.people.keySet());
            } else if (account.people.containsKey(userid)) {
                recipients.add(userid);
            } else {
                invalidUsers.add(userid);
            }
        }
        String toparty = message.has("toparty") ? message.get("toparty").getAsString() : "";
        for (String party : toparty.isEmpty() ? new String[0] : toparty.split("\\|")) {
            if (!party.matches("\\d+") || !account.departments.containsKey(Integer.parseInt(party))) {
                invalidParties.add(party);
                continue;
            }
            for (Map.Entry<String, JsonObject> member : account.people.entrySet()) {
                if (account.inAny(member.getValue(), Set.of(Integer.parseInt(party)))) {
                    recipients.add(member.getKey());
                }
            }
        }
        JsonObject json = recipients.isEmpty() ? error(81013, "user & party & tag all invalid") : ok();
        json.addProperty("invaliduser", String.join("|", invalidUsers));
        json.addProperty("invalidparty", String.join("|", invalidParties));
        // This corp has no tags, so every tag is invalid.
        json.addProperty("invalidtag", message.has("totag") ? message.get("totag").getAsString() : "");
        return json;
    }

    // ---- pay (a billing service: a plain stand-in) ----

    private static final List<String> REDPACK_FIELDS = Arrays.asList("mch_billno", "mch_id", "wxappid", "send_name",
            "re_openid", "total_amount", "total_num", "wishing", "client_ip", "act_name", "remark", "nonce_str");
    private static final List<String> TRANSFER_FIELDS = Arrays.asList("mch_appid", "mchid", "nonce_str",
            "partner_trade_no", "openid", "check_name", "amount", "desc", "spbill_create_ip");

    private void pay() {
        // The server asks for no client certificate, so these pay calls succeed over server-side
        // TLS alone. WeChat Pay's red-packet and transfer APIs require the merchant's API
        // certificate.
        routes.put(MCH + "/mmpaymkttransfers/sendredpack", call -> {
            Map<String, String> req = xmlFields(call.body);
            String refused = refuse(req, req.get("mch_id"), REDPACK_FIELDS);
            if (refused != null) {
                return refused;
            }
            int fen = Integer.parseInt(req.get("total_amount"));
            if (fen < 100 || fen > 20000 || !"1".equals(req.get("total_num"))) {
                return xml("return_code", "SUCCESS", "result_code", "FAIL", "err_code", "MONEY_LIMIT",
                        "err_code_des", "amount_must_be_1_to_200_yuan_in_one_packet");
            }
            return xml("return_code", "SUCCESS", "return_msg", "OK", "result_code", "SUCCESS",
                    "mch_billno", req.get("mch_billno"), "mch_id", req.get("mch_id"), "wxappid", req.get("wxappid"),
                    "re_openid", req.get("re_openid"), "total_amount", req.get("total_amount"),
                    "send_listid", String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE)));
        });
        routes.put(MCH + "/mmpaymkttransfers/promotion/transfers", call -> {
            Map<String, String> req = xmlFields(call.body);
            String refused = refuse(req, req.get("mchid"), TRANSFER_FIELDS);
            if (refused != null) {
                return refused;
            }
            if (!"NO_CHECK".equals(req.get("check_name")) && req.getOrDefault("re_user_name", "").isEmpty()) {
                return xml("return_code", "SUCCESS", "result_code", "FAIL", "err_code", "PARAM_ERROR",
                        "err_code_des", "re_user_name_required_by_check_name");
            }
            if (Integer.parseInt(req.get("amount")) < 30) {
                return xml("return_code", "SUCCESS", "result_code", "FAIL", "err_code", "AMOUNT_LIMIT",
                        "err_code_des", "amount_below_minimum");
            }
            return xml("return_code", "SUCCESS", "return_msg", "", "mch_appid", req.get("mch_appid"),
                    "mchid", req.get("mchid"), "device_info", req.getOrDefault("device_info", ""),
                    "nonce_str", req.get("nonce_str"), "result_code", "SUCCESS",
                    "partner_trade_no", req.get("partner_trade_no"),
                    "payment_no", String.valueOf(100000000000L + random.nextInt(Integer.MAX_VALUE)),
                    "payment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        });
    }

    /** The reply for an unknown merchant, a wrong sign or a missing field; null when none is wrong. */
    private String refuse(Map<String, String> req, String mchId, List<String> required) {
        String key = merchantKeys.get(mchId);
        if (key == null) {
            return xml("return_code", "FAIL", "return_msg", "mch_id_not_found");
        }
        if (!sign(req, key).equals(req.get("sign"))) {
            return xml("return_code", "FAIL", "return_msg", "SIGN_ERROR");
        }
        for (String field : required) {
            if (req.getOrDefault(field, "").isEmpty()) {
                return xml("return_code", "SUCCESS", "result_code", "FAIL", "err_code", "PARAM_ERROR",
                        "err_code_des", field + "_missing");
            }
        }
        return null;
    }

    /** Sorted key=value pairs, empty values and sign left out, then key=the merchant's key; MD5, upper case. */
    static String sign(Map<String, String> fields, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!field.getValue().isEmpty() && !field.getKey().equals("sign")) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        return DigestUtils.md5Hex(text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static Map<String, String> xmlFields(String body) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element element : DocumentHelper.parseText(body).getRootElement().elements()) {
            fields.put(element.getName(), element.getTextTrim());
        }
        return fields;
    }

    private static String xml(String... pairs) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append('<').append(pairs[i]).append("><![CDATA[").append(pairs[i + 1]).append("]]></").append(pairs[i])
                    .append('>');
        }
        return xml.append("</xml>").toString();
    }
}
