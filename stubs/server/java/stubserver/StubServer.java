/*
 * Stand-in for the app's backend, for runs and tests. It answers every endpoint of
 * com.solvimex.cwdb.network.ApiService (the app's HTTP client sends the /v1/... paths here) from
 * an in-memory store seeded from stubs/server/seed.json, and serves media under /files/: the seed
 * files from stubs/server/files/ and uploads kept in a temporary directory. The endpoint logic is
 * in Api; this class is the HTTP side: parsing queries, forms and multipart uploads, the bearer
 * token, and serving files (with HTTP Range support).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    private final Path filesDir;
    private final String root;

    private StubServer(int port, Path seedFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        filesDir = seedFile.toAbsolutePath().getParent().resolve("files");
        JsonObject seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, JsonObject.class);
        }
        api = new Api(seed, root, Files.createTempDirectory("cwdb-stub-uploads"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port (0 = a free one) with the seed in stubs/server (or -Dcwdb.stub.dir). */
    public static StubServer start(int port) {
        return start(port, Paths.get(System.getProperty("cwdb.stub.dir", "stubs/server"), "seed.json"));
    }

    /** Starts with another seed file; media is served from the "files" directory beside it. */
    public static StubServer start(int port, Path seedFile) {
        try {
            return new StubServer(port, seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server root, e.g. "http://127.0.0.1:8080/", to give the app as its server address. */
    public String root() {
        return root;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> files = Files.walk(api.uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp dir left behind is harmless
        }
    }

    /** The last 4-digit verification code "sent" to this phone or email, or null. */
    public String lastCode(String phoneOrEmail) {
        synchronized (api) {
            return api.outbox.get(phoneOrEmail);
        }
    }

    /** The bearer token of a user (the same one sign-in returns), or null for an unknown uid. */
    public String tokenOf(int uid) {
        synchronized (api) {
            return api.tokenOf(uid);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.root());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Api.Req r = new Api.Req();
            r.method = ex.getRequestMethod();
            r.seg = path.startsWith("/v1/") ? path.substring(4).split("/") : new String[] {"-"};
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                r.token = auth.substring(7).trim();
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(api.handle(r)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Reads the text parts into r.params and the part named "file" into r.file / r.fileName. */
    private static void parseMultipart(byte[] b, String boundary, Api.Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // skip the CRLF after the delimiter
            int next = indexOf(b, delimiter, start);
            int headersEnd = indexOf(b, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = PART_NAME.matcher(headers);
            Matcher fileName = PART_FILENAME.matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                r.file = content;
                r.fileName = fileName.find() ? fileName.group(1) : "";
            } else if (name.find(0) && !fileName.find()) {
                r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Uploads first, then the seed media; honours a single "Range: bytes=a-b" request. */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = api.uploads.resolve(name);
        if (!Files.isRegularFile(file)) file = filesDir.resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.lookingAt() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, contentType(name), data);
            return;
        }
        long len = data.length;
        long from = m.group(1).isEmpty() ? Math.max(0, len - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, contentType(name), new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(ex, 206, contentType(name), Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
