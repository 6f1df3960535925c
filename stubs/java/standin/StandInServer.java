// Stand-in for the app's web server, which can't be had: answers the app's requests for
// https://app.example/... and https://webapp.example/... from the files under stubs/data, over
// HTTPS on a loopback address that a hosts file (system property jdk.net.hosts.file) maps those
// names to. It never contacts any other host.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes: /mobileapp/webview/groups/ID (group details), /media/FILE (files with Range), the web
 * pages /groups and /g/ID/home|panel|about|login/, /files/FILE (a download), and
 * /g/ID/... (a group's baseUrl and mobileUrl), where the query decides: login=1, logout=1,
 * type=buy (purchase orders), type=log|askforum|... (recorded), or group=... (content plist).
 */
public final class StandInServer {
    public static final String DATA = System.getProperty("standin.data", "stubs/data");
    public static final String MEDIA = System.getProperty("standin.media", "stubs/media");
    static final char[] PASSWORD = "standin".toCharArray();
    static final String COOKIE = "sid";
    static final String NEED_LOGIN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><error code=\"101\">login required</error></plist>";
    static final String BAD_LOGIN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><error code=\"102\">wrong user name or password</error></plist>";
    static final String NOT_MEMBER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><error code=\"103\">not a member of this group</error></plist>";
    static final String DONE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist/>";
    private static final Pattern GROUP_PATH = Pattern.compile("/g/(\\d{1,9})/.*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Kept for the JVM's life: the JDK caches a name's address, so a later start reuses it. */
    private static String chosenAddress;

    private final HttpsServer server;
    private final ExecutorService pool;
    private final String address;
    private final Catalogue catalogue;
    private final List<Map<String, Object>> users;
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, List<Map<String, String>>> recorded = new ConcurrentHashMap<String, List<Map<String, String>>>();
    /** Open purchase orders: token to product. */
    private final Map<String, String> orders = new ConcurrentHashMap<String, String>();
    /** Media files whose next whole answer is cut short (see cutShort). */
    private final Set<String> cut = ConcurrentHashMap.newKeySet();

    /** Binds port 443 on a free 127.X.Y.Z and maps app.example and webapp.example to it in the hosts file. */
    public static synchronized StandInServer start() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) throw new IllegalStateException("-Djdk.net.hosts.file is not set");
        HttpsServer server = null;
        for (int tries = 0; server == null; tries++) {
            String address = chosenAddress != null ? chosenAddress
                    : "127." + (1 + RANDOM.nextInt(254)) + "." + (1 + RANDOM.nextInt(254)) + "." + (1 + RANDOM.nextInt(254));
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
                chosenAddress = address;
            } catch (BindException e) {
                if (chosenAddress != null || tries > 50) throw e;
            }
        }
        File hostsFile = new File(hosts).getAbsoluteFile();
        hostsFile.getParentFile().mkdirs();
        String line = chosenAddress + " app.example\n" + chosenAddress + " webapp.example\n";
        Files.write(hostsFile.toPath(), line.getBytes(StandardCharsets.US_ASCII));
        return new StandInServer(server, chosenAddress);
    }

    private StandInServer(HttpsServer server, String address) throws IOException {
        this.server = server;
        this.address = address;
        this.catalogue = new Catalogue(new File(DATA, "catalogue.xml"));
        this.users = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(
                Files.readString(new File(DATA, "users.json").toPath()), new TypeToken<Map<String, List<Map<String, Object>>>>() {}).get("users");
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(new File(DATA, "standin.jks"));
            try {
                keys.load(in, PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            server.stop(0);
            throw new IOException("TLS set-up failed", e);
        }
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The next whole answer for this media file announces its full length, sends half, and drops the connection. */
    public void cutShort(String name) {
        cut.add(name);
    }

    /** The loopback address app.example and webapp.example point to. */
    public String address() {
        return address;
    }

    /**
     * What the app sent, oldest first, by kind: groups, login, logout, content, media, page, file,
     * buy, other, or the value of another type parameter (log, askforum, fcmtoken, ...). Each map
     * holds the query and form parameters plus @method, @path, @user (user name of the session,
     * or ""), @status, and for media @range.
     */
    public List<Map<String, String>> requests(String kind) {
        List<Map<String, String>> list = recorded.get(kind);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(list);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            Map<String, Object> user = sessions.get(cookie(ex));
            Matcher group = GROUP_PATH.matcher(path);
            String kind;
            int status;
            if (path.startsWith("/mobileapp/webview/groups/")) {
                kind = "groups";
                File f = new File(new File(DATA, "groups"), path.substring(26) + ".json");
                status = path.substring(26).matches("\\d{1,9}") && f.isFile()
                        ? send(ex, 200, "application/json", Files.readAllBytes(f.toPath()))
                        : send(ex, 404, "text/plain", "no such group");
            } else if (path.startsWith("/media/")) {
                kind = "media";
                p.put("@range", String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                status = media(ex, path.substring(7));
            } else if (path.equals("/groups") || path.matches("/g/\\d{1,9}/(home|panel|about|login/?)")) {
                kind = "page";
                String name = path.equals("/groups") ? "groups" : path.replaceAll("/g/\\d+/|/$", "");
                status = send(ex, 200, "text/html", Files.readAllBytes(new File(new File(DATA, "pages"), name + ".html").toPath()));
            } else if (path.startsWith("/files/") && new File(new File(DATA, "files"), path.substring(7)).isFile()) {
                kind = "file";
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(7) + "\"");
                status = send(ex, 200, "application/pdf", Files.readAllBytes(new File(new File(DATA, "files"), path.substring(7)).toPath()));
            } else if (!group.matches()) {
                kind = "other";
                status = send(ex, 404, "text/plain", "not found");
            } else if ("1".equals(p.get("login"))) {
                kind = "login";
                user = login(p, Integer.parseInt(group.group(1)), user);
                if (user == null) {
                    status = send(ex, 403, "text/xml", BAD_LOGIN);
                } else {
                    String sid = new java.math.BigInteger(128, RANDOM).toString(16);
                    sessions.put(sid, user);
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
                    status = send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><user-info id=\""
                            + user.get("id") + "\" level=\"" + user.get("level") + "\"/></plist>");
                }
            } else if ("1".equals(p.get("logout"))) {
                kind = "logout";
                sessions.remove(cookie(ex));
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                status = send(ex, 200, "text/xml", DONE);
            } else if ("buy".equals(p.get("type"))) {
                kind = "buy";
                status = buy(ex, p, user);
            } else if (p.containsKey("type")) {
                kind = p.get("type");
                boolean needsUser = kind.equals("askforum");
                status = needsUser && user == null ? send(ex, 401, "text/xml", NEED_LOGIN) : send(ex, 200, "text/xml", DONE);
            } else if (p.containsKey("group")) {
                kind = "content";
                status = content(ex, p, user);
            } else {
                kind = "other";
                status = send(ex, 404, "text/plain", "not found");
            }
            p.put("@method", ex.getRequestMethod());
            p.put("@path", path);
            p.put("@user", user == null ? "" : String.valueOf(user.get("username")));
            p.put("@status", String.valueOf(status));
            List<Map<String, String>> list = recorded.get(kind);
            if (list == null) {
                recorded.putIfAbsent(kind, new CopyOnWriteArrayList<Map<String, String>>());
                list = recorded.get(kind);
            }
            list.add(Collections.unmodifiableMap(p));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException headersAlreadySent) {
                // the answer was under way; closing the exchange ends it
            }
        } finally {
            ex.close();
        }
    }

    /** The user named by u_username/u_pwd if the password matches and the user is in the group; without a name, the session's user. */
    private Map<String, Object> login(Map<String, String> p, int group, Map<String, Object> session) {
        String name = p.get("u_username");
        Map<String, Object> found = null;
        if (name == null) {
            found = session;
        } else {
            for (Map<String, Object> u : users) {
                if (name.trim().equals(u.get("username")) && String.valueOf(u.get("password")).equals(p.get("u_pwd"))) found = u;
            }
        }
        return found != null && ((List<?>) found.get("groups")).contains((long) group) ? found : null;
    }

    /**
     * init opens an order for a product on sale and answers its token; commit (with the store's
     * receipt) and abort close an open order. Anything else answers errorno 1.
     */
    private int buy(HttpExchange ex, Map<String, String> p, Map<String, Object> user) throws IOException {
        String action = String.valueOf(p.get("action"));
        String token = p.get("token");
        String product = action.equals("init") ? p.get("product") : orders.get(String.valueOf(token));
        boolean ok;
        if (action.equals("init")) {
            token = new java.math.BigInteger(64, RANDOM).toString(16);
            ok = Files.readAllLines(new File(DATA, "products.txt").toPath()).contains(product) && orders.put(token, product) == null;
        } else {
            ok = product != null && (action.equals("abort") || action.equals("commit") && p.get("receipt") != null && !p.get("receipt").isEmpty())
                    && orders.remove(token) != null;
        }
        return send(ex, 200, "application/json", !ok ? "{\"errorno\":1,\"error\":\"no such product or order\"}"
                : "{\"errorno\":0,\"error\":\"\",\"payload\":{\"token\":\"" + token + "\",\"product\":\"" + product
                + "\",\"status\":\"" + action + "\",\"u_id\":" + (user == null ? 0 : user.get("id")) + ",\"action\":\"" + action + "\"}}");
    }

    private int content(HttpExchange ex, Map<String, String> p, Map<String, Object> user) throws Exception {
        if (user == null) return send(ex, 401, "text/xml", NEED_LOGIN);
        String group = p.get("group");
        if (!group.matches("\\d{1,9}") || !((List<?>) user.get("groups")).contains(Long.valueOf(group))) {
            return send(ex, 403, "text/xml", NOT_MEMBER);
        }
        List<Long> favorites = new ArrayList<Long>();
        for (Object f : (List<?>) user.get("favorites")) favorites.add((Long) f);
        String xml = catalogue.content(p, ((Long) user.get("id")).intValue(), ((Long) user.get("level")).intValue(), favorites);
        return xml == null ? send(ex, 404, "text/plain", "not in the catalogue") : send(ex, 200, "text/xml", xml);
    }

    /** A file of stubs/media or stubs/data/media, whole (200) or the asked byte range (206). */
    private int media(HttpExchange ex, String name) throws IOException {
        File file = new File(MEDIA, name);
        if (!file.isFile()) file = new File(new File(DATA, "media"), name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) return send(ex, 404, "text/plain", "no such file");
        byte[] all = Files.readAllBytes(file.toPath());
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String[][] types = {{"mp4", "video/mp4"}, {"png", "image/png"}, {"jpg", "image/jpeg"}, {"wav", "audio/wav"},
                {"mp3", "audio/mpeg"}, {"srt", "text/plain"}};
        String type = "application/octet-stream";
        for (String[] t : types) if (t[0].equals(ext)) type = t[1];
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null && cut.remove(name)) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, all.length);
            ex.getResponseBody().write(all, 0, all.length / 2);
            ex.getResponseBody().flush();
            return 200;   // handle's ex.close() finds bytes missing and closes the connection
        }
        if (range == null) return send(ex, 200, type, all);
        Matcher m = RANGE.matcher(range.split(",")[0].trim());
        long total = all.length, start, end;
        // A Range value that does not parse as bytes=start-end (another unit, or both ends empty)
        // gets 416 here, where HTTP lets a server ignore such a header and send the whole file
        // with 200.
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            start = total;
            end = 0;
        } else if (m.group(1).isEmpty()) {
            start = Math.max(0, total - Long.parseLong(m.group(2)));
            end = total - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
        }
        if (start >= total || end < start) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + total);
            return send(ex, 416, "text/plain", "range not satisfiable");
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + total);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(all, (int) start, part, 0, part.length);
        return send(ex, 206, type, part);
    }

    /** Query and form (application/x-www-form-urlencoded) parameters; the form wins on a clash. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) decode(body.toString("UTF-8"), p);
        return p;
    }

    private static void decode(String text, Map<String, String> into) throws IOException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
                }
            }
        }
        return "";
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        return status;
    }

    /** Runs the stand-in until the process is ended (needs -Djdk.net.hosts.file). */
    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println("stand-in server on https://" + s.address() + ":443 (app.example, webapp.example)");
        Thread.currentThread().join();
    }
}
