// Stand-in for the app's file server (WebDAV plus its X-NG extensions), written for tests and tries.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small stand-in for the WebDAV file server the app talks to, for tests and tries. It serves a
 * folder of real files: the tree of user u is the folder root/u, seen at the URL /u/. It speaks
 * plain HTTP/1.1 on 127.0.0.1 only (written here on sockets, because the JDK's HttpServer changes
 * the case of response header names, which the app compares case-sensitively).
 *
 * <p>Start: {@code java -cp out standin.DavStandIn <port|0> <rootDir> <usersFile>}, or in-process
 * {@code DavStandIn.start(port, root, usersFile)}; {@code port()}, {@code url()}, {@code stop()}.
 *
 * <p>Users file, one entry a line ("#" starts a comment line; re-read when it changes):
 * <pre>
 *   alice secret                      a user and password
 *   bob pw quota=100000               507 when an upload would make bob's files exceed 100000 bytes
 *   bob2 pw maxupload=5000            413 for an upload larger than 5000 bytes
 *   carol pw proxy                    407 unless Proxy-Authorization carries carol:pw
 *   dave pw proxy=puser:ppass         407 unless Proxy-Authorization carries puser:ppass
 *   erin pw readonly                  403 for every change erin makes
 *   set X-NG-Proself-Version 3.2      a server setting: a feature header value ("off" drops it),
 *   set system_default_webpubexpiredays 14   a system_* default, or "expire" (the ceiling)
 * </pre>
 * Other refusals follow the state of the tree: readonly=1 set by ACL (403 inside, and on the item),
 * foldertype root or primary (403 inside), a lock held by another owner (423).
 */
public final class DavStandIn {

    /** A user line of the users file; quota and maxUpload are -1 when unlimited. */
    static final class User {
        final String name;
        final String password;
        final String proxyUser;
        final String proxyPassword;
        final long quota;
        final long maxUpload;
        final boolean readonly;

        User(String name, String password, String proxyUser, String proxyPassword, long quota, long maxUpload,
                boolean readonly) {
            this.name = name;
            this.password = password;
            this.proxyUser = proxyUser;
            this.proxyPassword = proxyPassword;
            this.quota = quota;
            this.maxUpload = maxUpload;
            this.readonly = readonly;
        }
    }

    /** One parsed request; the body is left on the connection until read. */
    static final class Request {
        String method;
        String target;
        String version;
        String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        InputStream body = InputStream.nullInputStream();
        long length;
        User user;

        String header(String name) {
            return headers.get(name);
        }

        boolean has(String name) {
            return headers.containsKey(name);
        }

        byte[] bytes() throws IOException {
            return body.readNBytes(16 << 20);
        }
    }

    /** A response: a byte body, or a region of a file. */
    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Path file;
        long offset;
        long count;
        boolean close;

        Response(int status) {
            this.status = status;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Response body(String contentType, String text) {
            headers.put("Content-Type", contentType);
            body = text.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        static Response error(int status, String message) {
            return new Response(status).body("text/plain; charset=utf-8", status + " " + reason(status) + ": " + message + "\n");
        }
    }

    private final Path root;
    private final Path usersFile;
    private final ServerSocket listener;
    private final Dav dav;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-connection");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final boolean log = Boolean.getBoolean("standin.log");
    private volatile Map<String, User> users = Map.of();
    private volatile Map<String, String> settings = Map.of();
    private long usersStamp = -1;

    private DavStandIn(int port, Path root, Path usersFile) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.usersFile = usersFile.toAbsolutePath();
        Files.createDirectories(this.root);
        this.dav = new Dav(this, this.root, new Store(this.root.resolve(".standin/props.properties")));
        reloadUsers(true);
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        Thread accept = new Thread(this::acceptLoop, "standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static DavStandIn start(int port, File root, File usersFile) throws IOException {
        return new DavStandIn(port, root.toPath(), usersFile.toPath());
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** The server URL to log in with, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public File root() {
        return root.toFile();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 3) {
            System.err.println("usage: java -cp <classes> standin.DavStandIn <port|0> <rootDir> <usersFile>");
            System.exit(2);
        }
        DavStandIn s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("DavStandIn listening on " + s.url() + " serving " + s.root + " (users from " + s.usersFile + ")");
        Thread.currentThread().join();
    }

    String setting(String key, String fallback) {
        return settings.getOrDefault(key, fallback);
    }

    // ---- users file ----

    /** Re-reads the users file when it changed; a broken file fails the start, later it is kept. */
    private synchronized void reloadUsers(boolean first) throws IOException {
        try {
            long stamp = Files.getLastModifiedTime(usersFile).toMillis() * 31 + Files.size(usersFile);
            if (stamp == usersStamp) {
                return;
            }
            Map<String, User> u = new LinkedHashMap<>();
            Map<String, String> s = new LinkedHashMap<>();
            readUsers(u, s);
            for (String name : u.keySet()) {
                Files.createDirectories(root.resolve(name).resolve("sakura_pocket"));
            }
            users = u;
            settings = s;
            usersStamp = stamp;
        } catch (IOException | IllegalArgumentException e) {
            if (first) {
                throw e;
            }
            System.err.println("standin: users file not reloaded: " + e.getMessage());
        }
    }

    private void readUsers(Map<String, User> u, Map<String, String> s) throws IOException {
        List<String> lines = Files.readAllLines(usersFile, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] t = line.split("\\s+");
            String where = usersFile + " line " + (i + 1) + ": ";
            if (t[0].equals("set")) {
                if (t.length < 2) {
                    throw new IllegalArgumentException(where + "expected: set <key> [value]");
                }
                s.put(t[1], line.substring(line.indexOf(t[1]) + t[1].length()).trim());
                continue;
            }
            if (t.length < 2 || t[0].startsWith(".") || t[0].contains("/") || t[0].contains(":")) {
                throw new IllegalArgumentException(where + "expected: <user> <password> [options]");
            }
            String proxyUser = null;
            String proxyPassword = null;
            long quota = -1;
            long maxUpload = -1;
            boolean readonly = false;
            for (int k = 2; k < t.length; k++) {
                String o = t[k];
                if (o.equals("proxy")) {
                    proxyUser = t[0];
                    proxyPassword = t[1];
                } else if (o.startsWith("proxy=") && o.indexOf(':') > 6) {
                    proxyUser = o.substring(6, o.indexOf(':'));
                    proxyPassword = o.substring(o.indexOf(':') + 1);
                } else if (o.startsWith("quota=")) {
                    quota = Long.parseLong(o.substring(6));
                } else if (o.startsWith("maxupload=")) {
                    maxUpload = Long.parseLong(o.substring(10));
                } else if (o.equals("readonly")) {
                    readonly = true;
                } else {
                    throw new IllegalArgumentException(where + "unknown option " + o);
                }
            }
            u.put(t[0], new User(t[0], t[1], proxyUser, proxyPassword, quota, maxUpload, readonly));
        }
    }

    // ---- connections ----

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serve(Socket s) {
        open.add(s);
        try (s) {
            s.setSoTimeout(120_000);
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            while (true) {
                Request q = new Request();
                Response r;
                try {
                    if (!readRequest(in, q)) {
                        return;
                    }
                    r = answer(q, out);
                } catch (Dav.Fail f) {
                    r = Response.error(f.status, f.getMessage());
                    r.close = true;
                }
                if (log) {
                    System.err.println("standin: " + q.method + " " + q.target + " -> " + r.status);
                }
                if (!r.close) {
                    q.body.transferTo(OutputStream.nullOutputStream());
                }
                boolean close = r.close || "close".equalsIgnoreCase(q.header("Connection"))
                        || ("HTTP/1.0".equals(q.version) && !"keep-alive".equalsIgnoreCase(q.header("Connection")));
                write(r, q, out, close);
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away or timed out
        } finally {
            open.remove(s);
        }
    }

    private Response answer(Request q, OutputStream out) throws IOException {
        reloadUsers(false);
        q.path = Dav.cleanPath(q.target);
        Response refused = authenticate(q);
        if (refused != null) {
            refused.close = "100-continue".equalsIgnoreCase(q.header("Expect"));
            return refused;
        }
        if ("100-continue".equalsIgnoreCase(q.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        if (!q.path.equals("/") && !q.path.equals("/" + q.user.name) && !q.path.startsWith("/" + q.user.name + "/")) {
            return Response.error(403, q.user.name + " may not use " + q.path);
        }
        try {
            return dav.handle(q);
        } catch (Dav.Fail f) {
            Response r = Response.error(f.status, f.getMessage());
            f.headers.forEach(r::header);
            return r;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return Response.error(500, String.valueOf(e));
        }
    }

    /** Basic auth; a user flagged proxy first needs Proxy-Authorization. Null when let in. */
    private Response authenticate(Request q) {
        String[] cred = basic(q.header("Authorization"));
        User u = cred == null ? null : users.get(cred[0]);
        if (u != null && u.proxyUser != null) {
            String[] pc = basic(q.header("Proxy-Authorization"));
            if (pc == null || !pc[0].equals(u.proxyUser) || !pc[1].equals(u.proxyPassword)) {
                return Response.error(407, "proxy authentication required")
                        .header("Proxy-Authenticate", "Basic realm=\"SakuraPocket stand-in proxy\"");
            }
        }
        if (u == null || !u.password.equals(cred[1])) {
            return Response.error(401, cred == null ? "authentication required" : "wrong user or password")
                    .header("WWW-Authenticate", "Basic realm=\"SakuraPocket stand-in\"");
        }
        q.user = u;
        return null;
    }

    private static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- HTTP/1.1 reading and writing ----

    /** Reads the request line and headers; false at the end of the connection. */
    private static boolean readRequest(InputStream in, Request q) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return false;
        }
        String[] part = line.split(" ");
        if (part.length != 3 || !part[2].startsWith("HTTP/1.")) {
            throw new Dav.Fail(400, "bad request line");
        }
        q.method = part[0].toUpperCase();
        q.target = part[1];
        q.version = part[2];
        int size = 0;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int c = h.indexOf(':');
            if (c <= 0 || (size += h.length()) > 65536) {
                throw new Dav.Fail(400, "bad header line");
            }
            q.headers.merge(h.substring(0, c).trim(), h.substring(c + 1).trim(), (a, b) -> a + ", " + b);
        }
        if ("chunked".equalsIgnoreCase(q.header("Transfer-Encoding"))) {
            q.length = -1;
            q.body = new Chunked(in);
        } else if (q.has("Content-Length")) {
            try {
                q.length = Long.parseLong(q.header("Content-Length"));
            } catch (NumberFormatException e) {
                throw new Dav.Fail(400, "bad Content-Length");
            }
            q.body = new Bounded(in, q.length);
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            }
            if (c != '\r') {
                b.write(c);
            }
            if (b.size() > 16384) {
                throw new Dav.Fail(400, "line too long");
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static void write(Response r, Request q, OutputStream out, boolean close) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        h.append("Date: ").append(Dav.httpDate(System.currentTimeMillis())).append("\r\n");
        h.append("Server: DavStandIn\r\n");
        r.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        boolean bodyless = r.status == 204 || r.status == 304;
        long length = r.file != null ? r.count : r.body.length;
        if (!bodyless) {
            h.append("Content-Length: ").append(length).append("\r\n");
        }
        if (close) {
            h.append("Connection: close\r\n");
        }
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!bodyless && !"HEAD".equals(q.method)) {
            if (r.file != null) {
                try (InputStream f = Files.newInputStream(r.file)) {
                    f.skipNBytes(r.offset);
                    byte[] buf = new byte[65536];
                    for (long left = r.count; left > 0;) {
                        int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            throw new IOException("file shrank while sending");
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            } else {
                out.write(r.body);
            }
        }
        out.flush();
    }

    static String reason(int status) {
        return switch (status) {
            case 100 -> "Continue";
            case 200 -> "OK";
            case 201 -> "Created";
            case 202 -> "Accepted";
            case 204 -> "No Content";
            case 206 -> "Partial Content";
            case 207 -> "Multi-Status";
            case 304 -> "Not Modified";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 407 -> "Proxy Authentication Required";
            case 409 -> "Conflict";
            case 412 -> "Precondition Failed";
            case 413 -> "Request Entity Too Large";
            case 415 -> "Unsupported Media Type";
            case 416 -> "Requested Range Not Satisfiable";
            case 423 -> "Locked";
            case 500 -> "Internal Server Error";
            case 501 -> "Not Implemented";
            case 507 -> "Insufficient Storage";
            default -> "Status";
        };
    }

    /** A body of Content-Length bytes. */
    private static final class Bounded extends InputStream {
        private final InputStream in;
        private long left;

        Bounded(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) {
                throw new IOException("connection closed inside the body");
            }
            left -= n;
            return n;
        }
    }

    /** A chunked body. */
    private static final class Chunked extends InputStream {
        private final InputStream in;
        private long left;
        private boolean done;

        Chunked(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (done) {
                return -1;
            }
            if (left == 0) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("connection closed inside the body");
                }
                int semi = size.indexOf(';');
                left = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (left == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    done = true;
                    return -1;
                }
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) {
                throw new IOException("connection closed inside the body");
            }
            left -= n;
            if (left == 0) {
                readLine(in);
            }
            return n;
        }
    }
}
