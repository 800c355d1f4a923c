// Stand-in for the app's backend: the JSON API, the song files, the csr-token and password-reset
// pages, the artwork and the payment page, all on one local port, with state kept in memory.
// It is a small replacement for development and tests, not the real server.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Started by {@code java -cp target/test-classes stubserver.StubServer [--port 8321] [--data stubs/server/data]},
 * or in-process by {@link #start(int, File)} (port 0 picks a free port).
 */
public final class StubServer {

    private static final Pattern SONG_FILE = Pattern.compile("/data/(\\d{1,8})_(\\d{1,2})\\.song");
    private static final Pattern IMAGE = Pattern.compile("/images/[A-Za-z0-9_-]+\\.png");
    private static final Pattern PRICE = Pattern.compile("prices\\[(.*)\\]");
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*stub_session=([^;]*)");
    // form fields worth a log line; secrets are never logged
    private static final List<String> LOGGED = Arrays.asList("userID", "deviceID", "Filter", "Sorting", "Position",
            "MaxNumber", "SearchPharse", "allowPurchased", "songId", "songs", "purchaseType", "complexity", "level",
            "userProgress", "noteId", "time_played", "update_date", "input", "userEmail", "email", "fullname",
            "subject", "addToSongbook");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue cat;
    private final Api api;
    private final byte[] songKey;
    private final byte[] placeholderPng;

    public static void main(String[] args) throws IOException {
        int port = 8321;
        File data = new File("stubs/server/data");
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--port") && k + 1 < args.length) {
                port = Integer.parseInt(args[++k]);
            } else if (args[k].equals("--data") && k + 1 < args.length) {
                data = new File(args[++k]);
            } else {
                System.err.println("usage: stubserver.StubServer [--port 8321] [--data stubs/server/data]");
                System.exit(2);
            }
        }
        StubServer s = start(port, data);
        System.out.println("stub server listening on http://127.0.0.1:" + s.getPort() + " (data " + data.getPath() + ")");
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, File dataDir) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
            props.load(in);
        }
        songKey = unhex(props.getProperty("songKey", ""));
        if (songKey.length == 0)
            throw new IOException("server.properties: songKey (hex) is required");
        cat = new Catalogue(dataDir);
        placeholderPng = Files.readAllBytes(new File(dataDir, "images/placeholder.png").toPath());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        api = new Api(cat, base, Integer.parseInt(props.getProperty("newUserCredits", "1").trim()),
                Integer.parseInt(props.getProperty("welcomeSongs", "3").trim()),
                Integer.parseInt(props.getProperty("limitMinutes", "30").trim()));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            Matcher song = SONG_FILE.matcher(path);
            if (method.equals("POST") && path.equals("/")) {
                api(ex);
            } else if (method.equals("GET") && song.matches()) {
                byte[] zip = cat.archive(song.group(1), song.group(2), songKey);
                if (zip == null)
                    send(ex, 404, "text/plain; charset=utf-8", bytes("no such song file"));
                else
                    send(ex, 200, "application/octet-stream", zip);
                log("GET " + path + " -> " + (zip == null ? 404 : 200));
            } else if (method.equals("GET") && IMAGE.matcher(path).matches()) {
                // one placeholder serves every picture and its _bg variant
                send(ex, 200, "image/png", placeholderPng);
                log("GET " + path + " -> 200");
            } else if (method.equals("POST") && path.equals("/external/get/csr-token")) {
                ex.getRequestBody().readAllBytes();
                String[] session = api.newCsrfSession();
                ex.getResponseHeaders().add("Set-Cookie", "stub_session=" + session[0] + "; Path=/; HttpOnly");
                send(ex, 200, "text/plain; charset=utf-8", bytes(session[1]));
                log("POST " + path + " -> 200 (new session)");
            } else if (method.equals("POST") && path.equals("/password/email")) {
                passwordEmail(ex);
            } else if (method.equals("GET") && path.equals("/pay")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(payPage(ex.getRequestURI().getRawQuery())));
                log("GET /pay -> 200");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                log(method + " " + path + " -> 404");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(method + " " + path + " -> 500 " + e);
            try {
                send(ex, 500, "text/plain; charset=utf-8", bytes("server error"));
            } catch (IOException ignored) {
                // the reply may already have started
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Api.Form form = Api.Form.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> reply;
        try {
            reply = api.handle(form, ex.getRequestHeaders().getFirst("auth"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Api.error(1, "internal error: " + e);
        }
        StringBuilder line = new StringBuilder("API ").append(form.get("ApiName"));
        for (String k : LOGGED)
            for (String v : form.all(k))
                line.append(' ').append(k).append('=').append(v);
        Map<?, ?> error = (Map<?, ?>) reply.get("error");
        line.append(" -> ").append(error.get("error code"));
        if (error.get("debug error reason") != null)
            line.append(" (").append(error.get("debug error reason")).append(')');
        log(line.toString());
        send(ex, 200, "application/json; charset=utf-8", bytes(Json.write(reply)));
    }

    private void passwordEmail(HttpExchange ex) throws IOException {
        Api.Form form = Api.Form.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String session = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String c : cookies) {
                Matcher m = SESSION.matcher(c);
                if (m.find())
                    session = m.group(1);
            }
        }
        boolean ok = api.passwordReset(session, form.get("_token"), form.get("email"));
        send(ex, ok ? 200 : 419, "text/plain; charset=utf-8", bytes(ok ? "reset link sent" : "page expired"));
        log("POST /password/email email=" + form.get("email") + " -> " + (ok ? 200 : 419));
    }

    /** The subscribe page: one buy button per prices[<sku>] value (bridge btnN), and a close button (bridge exit). */
    private static String payPage(String rawQuery) {
        StringBuilder items = new StringBuilder();
        String country = "";
        String currency = "";
        int n = 0;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                Matcher m = PRICE.matcher(k);
                if (m.matches()) {
                    n++;
                    items.append("<li><span class=\"product\">").append(html(m.group(1)))
                            .append("</span> <span class=\"price\">").append(html(v))
                            .append("</span> <button id=\"buy").append(n).append("\" onclick=\"btn").append(n)
                            .append(".PerformClick()\">Buy</button></li>\n");
                } else if (k.equals("country")) {
                    country = v;
                } else if (k.equals("currency")) {
                    currency = v;
                }
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Subscribe</title></head>\n"
                + "<body>\n<h1>Subscribe</h1>\n<p>Country: " + html(country) + ", currency: " + html(currency) + "</p>\n"
                + (n == 0 ? "<p>No products available.</p>\n" : "<ul>\n" + items + "</ul>\n")
                + "<button id=\"close\" onclick=\"exit.PerformClick()\">Close</button>\n</body></html>\n";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static byte[] unhex(String hex) throws IOException {
        String h = hex.trim();
        if (h.length() % 2 != 0 || !h.matches("[0-9a-fA-F]*"))
            throw new IOException("server.properties: songKey is not hex");
        byte[] b = new byte[h.length() / 2];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
        return b;
    }
}
