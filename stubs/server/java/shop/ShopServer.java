// Stand-in for the shop's backend (stubs/server): the HTTP side on 127.0.0.1:18080, /api/<action> and /uploads/...
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    public static final int PORT = 18080;
    static final Path BASE = Path.of("stubs", "server");

    /** The shop's state, for tests to set up and inspect. */
    public final Shop shop;
    private final Api api;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Path uploads;
    private int lastUpload;

    /** One request: method, action (first path segment after /api/), the rest of the path, params and uploaded files. */
    static class Req {
        final String method, action, arg;
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> files = new LinkedHashMap<>();
        Req(String method, String action, String arg) { this.method = method; this.action = action; this.arg = arg; }
        String p(String key) { String v = params.get(key); return v == null ? "" : v; }
        int i(String key) {
            try { return Integer.parseInt(p(key).trim()); }
            catch (NumberFormatException e) { throw new Shop.Refused(-1, "参数错误"); }
        }
        int i(String key, int otherwise) { return p(key).isBlank() ? otherwise : i(key); }
        int argId() {
            try { return Integer.parseInt(arg); } catch (NumberFormatException e) { return -1; }
        }
    }

    private ShopServer() throws IOException {
        shop = new Shop(BASE.resolve("seed.json"));
        api = new Api(shop);
        uploads = Files.createTempDirectory("shop-uploads");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a fresh shop, seeded from stubs/server/seed.json (paths relative to the project root). */
    public static ShopServer start() {
        try {
            return new ShopServer();
        } catch (IOException e) {
            throw new IllegalStateException("shop server did not start", e);
        }
    }

    /** Stops the server and frees the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        shop.close();
        try (var files = Files.walk(uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public void setDrawWait(int seconds) { shop.drawWait = seconds; }
    public int getDrawWait() { return shop.drawWait; }
    /** The last SMS code sent to a phone (null if none). */
    public String smsCode(String phone) { return shop.smsCodes.get(phone); }
    public Shop.User user(String phone) { return shop.byPhone(phone); }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase();
            if (method.equals("OPTIONS")) {
                ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
                ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, X-Requested-With, Accept, Authorization");
                ex.getResponseHeaders().set("Access-Control-Max-Age", "86400");
                send(ex, 204, null, new byte[0]);
            } else if (path.startsWith("/api/")) {
                String[] parts = decode(path.substring(5)).split("/", 2);
                Req r = new Req(method, parts[0], parts.length > 1 ? parts[1] : "");
                parse(ex, r);
                Api.Reply reply = api.call(r);
                send(ex, reply.status(), reply.type(), reply.body().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/uploads/") && !path.contains("..")) {
                String rest = decode(path.substring("/uploads/".length()));
                Path f = uploads.resolve(rest);
                if (!Files.isRegularFile(f)) f = BASE.resolve("uploads").resolve(rest);
                if (Files.isRegularFile(f)) send(ex, 200, contentType(rest), Files.readAllBytes(f));
                else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            String body = Api.obj("code", -1, "result", "服务器错误").toString();
            send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Params from the query string and from a form-urlencoded or multipart body. */
    private void parse(HttpExchange ex, Req r) throws IOException {
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && b.find()) multipart(body, b.group(1), r);
        else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.params);
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(formDecode(k), formDecode(v));
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\""), FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts become params, file parts are saved and listed by field name. */
    private void multipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = Math.max(from, next - 2);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (n.find()) {
                if (!f.find()) r.params.put(n.group(1), new String(body, from, to - from, StandardCharsets.UTF_8));
                else if (to > from) r.files.computeIfAbsent(n.group(1), k -> new ArrayList<>()).add(save(f.group(1), body, from, to));
            }
            pos = next;
        }
    }

    /** Saves an upload in the temp dir; answers its path as the app uses it ("uploads/up/<n>.<ext>"). */
    private synchronized String save(String fileName, byte[] body, int from, int to) throws IOException {
        String ext = fileName.toLowerCase().matches(".*\\.(png|gif|jpe?g)$") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String rel = "up/" + (++lastUpload) + ext;
        Path f = uploads.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.write(f, Arrays.copyOfRange(body, from, to));
        return "uploads/" + rel;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
