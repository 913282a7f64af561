// Stand-in for the app's file server, written for tests and tries.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import standin.DavStandIn.Request;
import standin.DavStandIn.Response;
import standin.Store.Lock;
import standin.Xml.Name;

/** The WebDAV methods, done on the real files below root (the folder of user u is root/u). */
final class Dav {

    /** Ends a request with an HTTP status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }

        Fail header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final String D = Xml.DAV;
    private static final String P = Xml.PS;
    private static final Name READONLY = new Name(P, "readonly");
    private static final Name READONLYOWNER = new Name(P, "readonlyowner");
    private static final Name FOLDERTYPE = new Name(P, "foldertype");
    private static final Name PUBLICADDRESS = new Name(P, "publicaddress");
    private static final Name PUBLICMODE = new Name(P, "publicmode");
    private static final Name PUBLICEXPIRE = new Name(P, "publicexpire");
    private static final Name EXPIRE = new Name(P, "expire");
    private static final Name UPLOADTIME = new Name(P, "uploadtime");
    private static final Name CREATIONDATE = new Name(D, "creationdate");
    private static final Name CREATIONUSER = new Name(D, "creationuser");
    private static final Name MODIFICATIONUSER = new Name(D, "modificationuser");

    /** The DAV: properties of allprop, in order; acl and the protected ones follow. */
    private static final List<String> DAV_PROPS = List.of("displayname", "getcontentlength", "getcontenttype",
            "resourcetype", "getlastmodified", "creationdate", "getetag", "supportedlock", "lockdiscovery",
            "creationuser", "modificationuser");
    private static final Set<String> DAV_PROTECTED = Set.of("displayname", "getcontentlength", "getcontenttype",
            "resourcetype", "getlastmodified", "creationdate", "getetag", "supportedlock", "lockdiscovery", "acl",
            "principal-collection-set");
    /** The server's own properties of allprop (MD5 only when asked for by name). */
    private static final List<String> PS_PROPS = List.of("publicaddress", "expire", "readonly", "foldertype",
            "publictype", "filecomment", "publiccomment", "publicmode", "publicapproval_status", "versioncontrol",
            "report", "thumbnail", "abstractpath", "readonlyowner", "lockowner", "uploadtime");
    /** Web-publication settings: cleared by X-NG-CANCEL-PUBLIC and not copied by COPY. */
    private static final Set<String> PUBLIC_KEYS = Set.of("publicaddress", "publicmode", "publictype", "publicexpire",
            "password", "publiccomment", "deleteafterdownload", "publicfilenotvisible", "publicsubfoldernotvisible",
            "sendmailafterdownload", "public_mailauth", "public_mailauth_anonymous", "publicapproval_status");
    /** Answers to X-NG-QUERY-DEFAULT-PROP; each can be changed with "set <key> <value>". */
    private static final Map<String, String> SYSTEM_DEFAULTS = new LinkedHashMap<>();
    /** Feature headers of OPTIONS and PROPFIND, names in the exact case the app compares. */
    private static final Map<String, String> FEATURES = new LinkedHashMap<>();
    private static final String ALLOW = "OPTIONS, GET, HEAD, PUT, DELETE, MKCOL, COPY, MOVE, PROPFIND, PROPPATCH, "
            + "LOCK, UNLOCK, ACL, SEARCH, REPORT";
    private static final String SUPPORTED_LOCK = "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope>"
            + "<D:locktype><D:write/></D:locktype></D:lockentry>";
    private static final String DENY_WRITE = "<D:ace><D:principal><D:all/></D:principal>"
            + "<D:deny><D:privilege><D:write/></D:privilege></D:deny></D:ace>";
    private static final String THUMBNAILS = ".thumbnails";
    private static final int SMALL = 160;
    private static final int LARGE = 800;
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        String[][] defaults = {
            {"system_webpubpassword_hidden", "0"}, {"system_usewebpubpassword", "1"},
            {"system_webpubexpiredays", "30"}, {"system_publicexpire", "0"},
            {"system_webpubsubfoldernotvisible", "1"}, {"system_deliveryfilenotvisible", "1"},
            {"system_default_public_mailauth_webpub_use", "0"}, {"system_default_public_mailauth_webpub_onymous", "0"},
            {"system_deleteafterdownload", "1"}, {"system_sendmailafterdownload", "1"},
            {"system_default_usewebpubpassword", "0"}, {"system_default_webpubexpireflg", "0"},
            {"system_default_webpubexpiredays", "7"}, {"system_default_webpubsubfoldernotvisible", "0"},
            {"system_default_deliveryfilenotvisible", "0"}, {"system_default_deleteafterdownloadflg", "0"},
            {"system_default_deleteafterdownload", "1"}, {"system_default_sendmailafterdownload", "0"},
        };
        for (String[] d : defaults) {
            SYSTEM_DEFAULTS.put(d[0], d[1]);
        }
        FEATURES.put("X-NG-Proself-Version", "5.0");
        FEATURES.put("X-NG-Publicweb-Enable", "1");
        FEATURES.put("X-NG-Readonly-Enable", "1");
        FEATURES.put("X-NG-Sendmail-Enable", "1");
        FEATURES.put("X-NG-Proself-Enable", "w,wm,wxu,wxa,u,um,uxu,uxa");
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** A file or folder as found on disk. */
    private record Res(String path, Path file, boolean dir, long size, long mtime) {
        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final DavStandIn server;
    private final Path root;
    private final Store store;

    Dav(DavStandIn server, Path root, Store store) {
        this.server = server;
        this.root = root;
        this.store = store;
    }

    Response handle(Request q) throws IOException {
        return switch (q.method) {
            case "OPTIONS" -> features(new Response(200)).header("DAV", "1, 2, access-control")
                    .header("Allow", ALLOW).header("DASL", "<DAV:basicsearch>").header("MS-Author-Via", "DAV");
            case "PROPFIND" -> propfind(q, "infinity");
            case "REPORT" -> propfind(q, "0");
            case "GET", "HEAD" -> get(q);
            case "PUT" -> put(q);
            case "MKCOL" -> mkcol(q);
            case "DELETE" -> delete(q);
            case "COPY", "MOVE" -> copyOrMove(q);
            case "PROPPATCH" -> proppatch(q);
            case "LOCK" -> lock(q);
            case "UNLOCK" -> unlock(q);
            case "ACL" -> acl(q);
            case "SEARCH" -> search(q);
            default -> Response.error(405, q.method + " is not supported").header("Allow", ALLOW);
        };
    }

    // ---- PROPFIND, REPORT ----

    private Response propfind(Request q, String defaultDepth) throws IOException {
        Res self = need(q.path);
        String depth = depth(q, defaultDepth);
        Element body = Xml.parse(q.bytes());
        Element prop = body == null ? null : Xml.find(body, "prop");
        boolean namesOnly = body != null && prop == null && Xml.find(body, "propname") != null;
        Map<Name, String> defaults = new LinkedHashMap<>();
        if (q.has("X-NG-QUERY-DEFAULT-PROP")) {
            defaults.put(EXPIRE, server.setting("expire", ""));
            SYSTEM_DEFAULTS.forEach((k, v) -> defaults.put(new Name(P, k), server.setting(k, v)));
        }
        StringBuilder x = Xml.multistatus();
        for (Res r : scope(self, depth, q)) {
            List<Name> names = prop != null ? propNames(prop) : allNames(r);
            entry(x, r, names, namesOnly, r == self ? defaults : Map.of(), q);
        }
        Response res = features(multistatus(x));
        if (q.has("X-NG-CHECK-WRITABLE")) {
            res.header("X-NG-CHECK-WRITABLE", writable(self, q) ? "true" : "false");
        }
        return res;
    }

    /** Appends one response element; extra values replace or add to the asked properties. */
    private void entry(StringBuilder x, Res r, List<Name> names, boolean namesOnly, Map<Name, String> extra, Request q)
            throws IOException {
        StringBuilder p = new StringBuilder();
        for (Name n : names) {
            String v = namesOnly ? "" : extra.containsKey(n) ? Xml.esc(extra.get(n)) : xml(r, n, q);
            if (v != null) {
                Xml.element(p, n, v);
            }
        }
        extra.forEach((n, v) -> {
            if (!names.contains(n)) {
                Xml.element(p, n, Xml.esc(v));
            }
        });
        x.append("<D:response><D:href>").append(href(r)).append("</D:href><D:propstat><D:prop>").append(p)
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    /** The resources a request of this depth covers: r first, then its members by name. */
    private List<Res> scope(Res r, String depth, Request q) throws IOException {
        List<Res> list = new ArrayList<>();
        list.add(r);
        if (!depth.equals("0") && r.dir) {
            for (Res k : kids(r, q)) {
                if (depth.equals("1")) {
                    list.add(k);
                } else {
                    list.addAll(scope(k, depth, q));
                }
            }
        }
        return list;
    }

    /** The members of a folder, without the .thumbnails cache; "/" shows only the user's home. */
    private List<Res> kids(Res r, Request q) throws IOException {
        List<Res> list = new ArrayList<>();
        if (r.path.equals("/")) {
            Res home = res("/" + q.user.name);
            if (home != null) {
                list.add(home);
            }
            return list;
        }
        try (Stream<Path> s = Files.list(r.file)) {
            for (Path f : s.sorted().toList()) {
                String name = f.getFileName().toString();
                Res k = name.equals(THUMBNAILS) ? null : res(child(r.path, name));
                if (k != null) {
                    list.add(k);
                }
            }
        }
        return list;
    }

    private List<Name> propNames(Element prop) {
        List<Name> list = new ArrayList<>();
        for (Element e : Xml.kids(prop)) {
            Name n = Xml.name(e);
            if (n.ns().isEmpty()) {
                n = new Name(DAV_PROPS.contains(n.local()) || DAV_PROTECTED.contains(n.local()) ? D : P, n.local());
            }
            list.add(n);
        }
        return list;
    }

    private List<Name> allNames(Res r) {
        List<Name> list = new ArrayList<>();
        DAV_PROPS.forEach(k -> list.add(new Name(D, k)));
        PS_PROPS.forEach(k -> list.add(new Name(P, k)));
        for (Name n : store.all(r.path).keySet()) {
            if (!list.contains(n)) {
                list.add(n);
            }
        }
        return list;
    }

    /** A property as inner XML: "" when it has no value, null when it is left out. */
    private String xml(Res r, Name n, Request q) throws IOException {
        if (D.equals(n.ns())) {
            switch (n.local()) {
                case "resourcetype":
                    return r.dir ? "<D:collection/>" : "";
                case "supportedlock":
                    return SUPPORTED_LOCK;
                case "lockdiscovery":
                    StringBuilder b = new StringBuilder();
                    store.locksOn(r.path).forEach(l -> b.append(activeLock(l)));
                    return b.length() == 0 ? null : b.toString();
                case "acl":
                    return "1".equals(store.get(r.path, READONLY)) ? DENY_WRITE : "";
                case "principal-collection-set":
                    return "";
                default:
                    break;
            }
        }
        return Xml.esc(text(r, n, q));
    }

    /** A property as plain text, "" when it has no value. */
    private String text(Res r, Name n, Request q) throws IOException {
        if (D.equals(n.ns())) {
            switch (n.local()) {
                case "displayname":
                    return r.name();
                case "getcontentlength":
                    return r.dir ? "0" : Long.toString(r.size);
                case "getcontenttype":
                    return r.dir ? "httpd/unix-directory" : mime(r.name());
                case "getlastmodified":
                    return httpDate(r.mtime);
                case "creationdate":
                    return isoDate(creationTime(r));
                case "getetag":
                    return etag(r);
                default:
                    break;
            }
        } else if (P.equals(n.ns())) {
            Lock own = ownLock(r.path);
            switch (n.local()) {
                case "readonly":
                    return own != null ? "2" : orEmpty(store.get(r.path, READONLY));
                case "lockowner":
                    return own != null ? own.owner : "";
                case "foldertype":
                    String type = store.get(r.path, FOLDERTYPE);
                    return type != null ? type : r.path.equals("/") ? "root" : r.path.lastIndexOf('/') == 0 ? "user" : "";
                case "thumbnail":
                    return thumbnailState(r);
                case "MD5":
                    return r.dir ? "" : md5(r.file);
                case "expire":
                    String e = store.get(r.path, EXPIRE);
                    return orEmpty(e != null ? e : store.get(r.path, PUBLICEXPIRE));
                default:
                    break;
            }
        }
        return orEmpty(store.get(r.path, n));
    }

    private Lock ownLock(String path) {
        for (Lock l : store.locksOn(path)) {
            if (l.path.equals(path)) {
                return l;
            }
        }
        return null;
    }

    private static String activeLock(Lock l) {
        String timeout = l.expires == 0 ? "Infinite"
                : "Second-" + Math.max(0, (l.expires - System.currentTimeMillis()) / 1000);
        return "<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:depth>" + (l.deep ? "infinity" : "0") + "</D:depth><D:owner>" + Xml.esc(l.owner)
                + "</D:owner><D:timeout>" + timeout + "</D:timeout><D:locktoken><D:href>" + l.token
                + "</D:href></D:locktoken></D:activelock>";
    }

    private Response features(Response r) {
        FEATURES.forEach((k, v) -> {
            String value = server.setting(k, v);
            if (!value.equals("off")) {
                r.header(k, value);
            }
        });
        return r;
    }

    // ---- GET, HEAD, thumbnails ----

    private Response get(Request q) throws IOException {
        String[] s = segments(q.path);
        if (q.has("X-NG-GET-THUMBNAIL") && s.length >= 4 && s[1].equals("sakura_pocket") && s[2].equals(THUMBNAILS)) {
            return thumbnail(q, s);
        }
        Res r = need(q.path);
        if (r.dir) {
            return Response.error(405, q.path + " is a folder; use PROPFIND").header("Allow", ALLOW);
        }
        return serve(q, r, mime(r.name()));
    }

    private Response serve(Request q, Res r, String type) throws IOException {
        String etag = etag(r);
        if (etag.equals(q.header("If-None-Match"))) {
            return new Response(304).header("ETag", etag);
        }
        long[] range = range(q.header("Range"), r.size);
        Response res;
        if (range == null) {
            res = new Response(200);
            res.count = r.size;
        } else {
            res = new Response(206).header("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + r.size);
            res.offset = range[0];
            res.count = range[1] - range[0] + 1;
        }
        res.file = r.file;
        return res.header("Content-Type", type).header("Last-Modified", httpDate(r.mtime))
                .header("X-NG-CreationDate", isoDate(creationTime(r))).header("ETag", etag)
                .header("Accept-Ranges", "bytes");
    }

    /** One "bytes=" range as {first, last}; null for the whole file; 416 when it cannot be met. */
    private static long[] range(String header, long size) {
        if (header == null || !header.trim().startsWith("bytes=") || header.contains(",")) {
            return null;
        }
        String spec = header.trim().substring(6).trim();
        int dash = spec.indexOf('-');
        long first;
        long last;
        try {
            if (dash < 0) {
                return null;
            } else if (dash == 0) {
                long n = Long.parseLong(spec.substring(1));
                first = Math.max(0, size - n);
                last = n == 0 ? -1 : size - 1;
            } else {
                first = Long.parseLong(spec.substring(0, dash));
                last = dash == spec.length() - 1 ? size - 1 : Math.min(size - 1, Long.parseLong(spec.substring(dash + 1)));
                if (last < first && last != size - 1) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (first >= size || last < first) {
            throw new Fail(416, "range " + spec + " is outside 0-" + (size - 1)).header("Content-Range", "bytes */" + size);
        }
        return new long[] {first, last};
    }

    /**
     * GET /u/sakura_pocket/.thumbnails/<folder below /u>/<s|l><name> with X-NG-GET-THUMBNAIL: the
     * small or large thumbnail of /u/<folder>/<name>, made on demand and kept at that path.
     */
    private Response thumbnail(Request q, String[] s) throws IOException {
        String last = s[s.length - 1];
        char kind = last.charAt(0);
        if (last.length() < 2 || (kind != 's' && kind != 'l')) {
            throw new Fail(404, "a thumbnail name starts with s or l: " + q.path);
        }
        StringBuilder source = new StringBuilder("/" + s[0]);
        for (int i = 3; i < s.length - 1; i++) {
            source.append('/').append(s[i]);
        }
        source.append('/').append(last.substring(1));
        Res image = res(source.toString());
        if (image == null || image.dir) {
            throw new Fail(404, "no image for thumbnail " + q.path);
        }
        Path cache = fileOf(q.path);
        boolean png = pngThumbnail(image.name());
        if (!Files.isRegularFile(cache) || Files.getLastModifiedTime(cache).toMillis() != image.mtime) {
            BufferedImage in = ImageIO.read(image.file.toFile());
            if (in == null) {
                throw new Fail(404, image.path + " is not an image the server can read");
            }
            double scale = Math.min(1.0, (double) (kind == 's' ? SMALL : LARGE) / Math.max(in.getWidth(), in.getHeight()));
            int w = Math.max(1, (int) Math.round(in.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(in.getHeight() * scale));
            BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (!png) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, w, h);
            }
            g.drawImage(in, 0, 0, w, h, null);
            g.dispose();
            Files.createDirectories(cache.getParent());
            Path tmp = cache.resolveSibling(cache.getFileName() + ".tmp");
            ImageIO.write(out, png ? "png" : "jpg", tmp.toFile());
            Files.move(tmp, cache, StandardCopyOption.REPLACE_EXISTING);
            Files.setLastModifiedTime(cache, FileTime.fromMillis(image.mtime));
        }
        return serve(q, need(q.path), png ? "image/png" : "image/jpeg");
    }

    private static boolean pngThumbnail(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".gif");
    }

    /** "1" when a thumbnail is kept, "0" when one can be made, "-1" for anything else. */
    private String thumbnailState(Res r) {
        String[] s = segments(r.path);
        String ext = r.name().substring(r.name().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (r.dir || s.length < 2 || r.path.contains("/" + THUMBNAILS + "/") || !r.name().contains(".")
                || !Set.of(ImageIO.getReaderFileSuffixes()).contains(ext)) {
            return "-1";
        }
        String small = "/" + s[0] + "/sakura_pocket/" + THUMBNAILS + r.path.substring(s[0].length() + 1,
                r.path.length() - r.name().length()) + "s" + r.name();
        return Files.isRegularFile(fileOf(small)) ? "1" : "0";
    }

    // ---- PUT, MKCOL, DELETE, COPY, MOVE ----

    private Response put(Request q) throws IOException {
        String path = q.path;
        Path f = fileOf(path);
        if (segments(path).length < 2 || Files.isDirectory(f)) {
            throw new Fail(405, path + " is a folder");
        }
        if (!Files.isDirectory(f.getParent())) {
            throw new Fail(409, "no folder " + parent(path));
        }
        guard(path, q);
        long[] cr = contentRange(q.header("Content-Range"));
        long total = cr != null && cr[2] >= 0 ? cr[2] : q.length;
        DavStandIn.User u = q.user;
        if (u.maxUpload >= 0 && total > u.maxUpload) {
            throw new Fail(413, total + " bytes is over the upload limit of " + u.maxUpload);
        }
        long existing = Files.isRegularFile(f) ? Files.size(f) : 0;
        if (u.quota >= 0 && total >= 0 && used(u) - existing + total > u.quota) {
            throw new Fail(507, "an upload of " + total + " bytes would exceed the quota of " + u.quota);
        }
        if (total > root.toFile().getUsableSpace()) {
            throw new Fail(507, "no room on the disk for " + total + " bytes");
        }
        Path part = root.resolve(".standin/parts/" + u.name + "-" + hex("SHA-1", path.getBytes(StandardCharsets.UTF_8)));
        Files.createDirectories(part.getParent());
        long from = cr == null ? 0 : cr[0];
        if (from > 0 && (!Files.exists(part) || Files.size(part) != from)) {
            long have = Files.exists(part) ? Files.size(part) : 0;
            throw new Fail(416, "the upload holds " + have + " bytes, not " + from).header("Content-Range", "bytes */" + have);
        }
        long written = 0;
        try (FileChannel ch = FileChannel.open(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            ch.truncate(from);
            ch.position(from);
            byte[] buf = new byte[65536];
            for (int n = q.body.read(buf); n >= 0; n = q.body.read(buf)) {
                ch.write(ByteBuffer.wrap(buf, 0, n));
                written += n;
            }
        }
        long end = from + written;
        if (cr != null && cr[1] >= 0 && cr[1] + 1 != end) {
            throw new Fail(400, "Content-Range " + q.header("Content-Range") + " does not match the " + written + " bytes sent");
        }
        if (cr != null && cr[2] >= 0 && end < cr[2]) {
            return new Response(202).header("Range", "bytes=0-" + (end - 1));
        }
        if ((u.maxUpload >= 0 && end > u.maxUpload) || (u.quota >= 0 && used(u) - existing + end > u.quota)) {
            Files.delete(part);
            throw u.maxUpload >= 0 && end > u.maxUpload ? new Fail(413, "over the upload limit") : new Fail(507, "over the quota");
        }
        boolean existed = Files.exists(f);
        if (!existed) {
            store.removeTree(path);
        }
        Files.move(part, f, StandardCopyOption.REPLACE_EXISTING);
        long now = System.currentTimeMillis();
        Long modified = parseDate(q.header("X-NG-LastModified"));
        if (modified != null) {
            Files.setLastModifiedTime(f, FileTime.fromMillis(modified));
        }
        Long created = parseDate(q.header("X-NG-CreationDate"));
        if (created != null || !existed) {
            store.put(path, CREATIONDATE, Long.toString(created != null ? created : now));
        }
        if (!existed) {
            store.put(path, CREATIONUSER, u.name);
        }
        store.put(path, MODIFICATIONUSER, u.name);
        store.put(path, UPLOADTIME, Long.toString(now));
        return new Response(existed ? 204 : 201);
    }

    /** "bytes a-b/total" as {a, b, total}; b and total are -1 when "*"; null without the header. */
    private static long[] contentRange(String header) {
        if (header == null) {
            return null;
        }
        String h = header.trim();
        try {
            if (h.startsWith("bytes ")) {
                String[] r = h.substring(6).trim().split("/");
                long total = r[1].trim().equals("*") ? -1 : Long.parseLong(r[1].trim());
                if (r[0].trim().equals("*")) {
                    return new long[] {0, -1, total};
                }
                String[] ab = r[0].trim().split("-");
                return new long[] {Long.parseLong(ab[0]), Long.parseLong(ab[1]), total};
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw new Fail(400, "bad Content-Range " + header);
    }

    private long used(DavStandIn.User u) throws IOException {
        long[] sum = {0};
        Files.walkFileTree(root.resolve(u.name), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                return dir.getFileName().toString().equals(THUMBNAILS) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) {
                sum[0] += a.size();
                return FileVisitResult.CONTINUE;
            }
        });
        return sum[0];
    }

    private Response mkcol(Request q) throws IOException {
        Path f = fileOf(q.path);
        if (segments(q.path).length < 2 || Files.exists(f)) {
            throw new Fail(405, q.path + " already exists");
        }
        if (!Files.isDirectory(f.getParent())) {
            throw new Fail(409, "no folder " + parent(q.path));
        }
        if (new String(q.bytes(), StandardCharsets.UTF_8).strip().length() > 0) {
            throw new Fail(415, "MKCOL takes no body");
        }
        guard(q.path, q);
        store.removeTree(q.path);
        Files.createDirectory(f);
        store.put(q.path, CREATIONUSER, q.user.name);
        return new Response(201);
    }

    private Response delete(Request q) throws IOException {
        Res r = need(q.path);
        if (segments(q.path).length < 2) {
            throw new Fail(403, "a home folder cannot be deleted");
        }
        guardTree(q.path, q);
        deleteTree(r.file);
        store.removeTree(q.path);
        return new Response(204);
    }

    private Response copyOrMove(Request q) throws IOException {
        boolean move = q.method.equals("MOVE");
        Res src = need(q.path);
        String d = q.header("Destination");
        if (d == null || d.isBlank()) {
            throw new Fail(400, "no Destination");
        }
        String to = cleanPath(d.trim());
        if (segments(to).length < 2 || !to.startsWith("/" + q.user.name + "/")) {
            throw new Fail(403, "cannot " + q.method + " to " + to);
        }
        if (Store.within(to, src.path) || (move && segments(src.path).length < 2)) {
            throw new Fail(403, "cannot " + q.method + " " + src.path + " to " + to);
        }
        Path dst = fileOf(to);
        if (!Files.isDirectory(dst.getParent())) {
            throw new Fail(409, "no folder " + parent(to));
        }
        boolean exists = Files.exists(dst);
        String overwrite = q.header("Overwrite");
        if (exists && overwrite != null && overwrite.trim().equalsIgnoreCase("F")) {
            throw new Fail(412, to + " exists and Overwrite is F");
        }
        if (move) {
            guardTree(src.path, q);
        }
        guard(to, q);
        if (exists) {
            guardTree(to, q);
            deleteTree(dst);
            store.removeTree(to);
        }
        if (move) {
            Files.move(src.file, dst);
            store.moveTree(src.path, to);
        } else {
            boolean deep = !depth(q, "infinity").equals("0");
            copyTree(src.file, dst, deep);
            store.copyTree(src.path, to, deep, n -> !(P.equals(n.ns()) && (PUBLIC_KEYS.contains(n.local())
                    || n.equals(READONLY) || n.equals(READONLYOWNER))));
        }
        return new Response(exists ? 204 : 201);
    }

    private static void copyTree(Path from, Path to, boolean deep) throws IOException {
        if (!Files.isDirectory(from)) {
            Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
            return;
        }
        Files.createDirectory(to);
        if (deep) {
            try (Stream<Path> s = Files.list(from)) {
                for (Path k : s.toList()) {
                    copyTree(k, to.resolve(k.getFileName().toString()), true);
                }
            }
        }
        Files.setLastModifiedTime(to, Files.getLastModifiedTime(from));
    }

    private static void deleteTree(Path p) throws IOException {
        if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.list(p)) {
                for (Path k : s.toList()) {
                    deleteTree(k);
                }
            }
        }
        Files.delete(p);
    }

    // ---- PROPPATCH ----

    private Response proppatch(Request q) throws IOException {
        Res r = need(q.path);
        guardLocks(r.path, q);
        Element body = Xml.parse(q.bytes());
        if (body == null || !Xml.local(body).equals("propertyupdate")) {
            throw new Fail(400, "PROPPATCH needs a propertyupdate body");
        }
        boolean cancelPublic = q.has("X-NG-CANCEL-PUBLIC");
        Map<Name, Integer> result = new LinkedHashMap<>();
        for (Element op : Xml.kids(body)) {
            boolean set = Xml.local(op).equals("set");
            if (!set && !Xml.local(op).equals("remove")) {
                continue;
            }
            for (Element e : Xml.kids(Xml.kid(op, "prop"))) {
                Name n = Xml.name(e);
                if (D.equals(n.ns()) && DAV_PROTECTED.contains(n.local())) {
                    result.put(n, 403);
                    continue;
                }
                if (!(cancelPublic && n.equals(PUBLICADDRESS))) {
                    store.put(r.path, n, set ? e.getTextContent() : null);
                }
                result.put(n, 200);
            }
        }
        Response res = new Response(207);
        if (q.has("X-NG-SET-PUBLIC")) {
            String key = publicKey();
            store.put(r.path, PUBLICADDRESS, key);
            if (!result.containsKey(PUBLICMODE)) {
                store.put(r.path, PUBLICMODE, null);
            }
            res.header("X-NG-SET-PUBLIC", key);
        }
        if (cancelPublic) {
            store.all(r.path).keySet().stream()
                    .filter(n -> P.equals(n.ns()) && (PUBLIC_KEYS.contains(n.local()) || n.local().startsWith("public_mailauth")))
                    .forEach(n -> store.put(r.path, n, null));
        }
        StringBuilder x = Xml.multistatus().append("<D:response><D:href>").append(href(r)).append("</D:href>");
        for (int status : new int[] {200, 403}) {
            StringBuilder p = new StringBuilder();
            result.forEach((n, s) -> {
                if (s == status) {
                    Xml.element(p, n, "");
                }
            });
            if (p.length() > 0) {
                x.append("<D:propstat><D:prop>").append(p).append("</D:prop><D:status>HTTP/1.1 ").append(status)
                        .append(' ').append(DavStandIn.reason(status)).append("</D:status></D:propstat>");
            }
        }
        x.append("</D:response>\n");
        Response m = multistatus(x);
        res.headers.putAll(m.headers);
        res.body = m.body;
        return res;
    }

    private static String publicKey() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }

    // ---- LOCK, UNLOCK, ACL ----

    private Response lock(Request q) throws IOException {
        Element body = Xml.parse(q.bytes());
        long expires = expiry(q.header("Timeout"));
        if (body == null) {
            String ifHeader = q.header("If");
            Lock l = ifHeader == null ? null : store.byToken(ifHeader.replaceAll(".*<(opaquelocktoken:[^>]*)>.*", "$1"));
            if (l == null || !store.locksOn(q.path).contains(l)) {
                throw new Fail(412, "no lock to refresh on " + q.path);
            }
            l.expires = expires;
            return lockAnswer(l, 200);
        }
        if (!Xml.local(body).equals("lockinfo")) {
            throw new Fail(400, "LOCK needs a lockinfo body");
        }
        Element ownerElement = Xml.kid(body, "owner");
        Element href = Xml.kid(ownerElement, "href");
        String owner = Xml.text(href != null ? href : ownerElement).strip();
        boolean deep = depth(q, "infinity").equals("infinity");
        int status = 200;
        if (res(q.path) == null) {
            Path f = fileOf(q.path);
            if (segments(q.path).length < 2 || !Files.isDirectory(f.getParent())) {
                throw new Fail(409, "no folder " + parent(q.path));
            }
            guard(q.path, q);
            store.removeTree(q.path);
            Files.createFile(f);
            store.put(q.path, CREATIONUSER, q.user.name);
            status = 201;
        }
        if (!store.locksOn(q.path).isEmpty() || (deep && !store.locksUnder(q.path).isEmpty())) {
            throw new Fail(423, q.path + " is locked already");
        }
        return lockAnswer(store.lock(q.path, owner, deep, expires), status);
    }

    private static Response lockAnswer(Lock l, int status) {
        String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>"
                + activeLock(l) + "</D:lockdiscovery></D:prop>\n";
        return new Response(status).header("Lock-Token", "<" + l.token + ">").body("text/xml; charset=utf-8", x);
    }

    /** The time a Timeout header asks for, 0 for Infinite. */
    private static long expiry(String header) {
        for (String t : header == null ? new String[0] : header.split(",")) {
            t = t.trim();
            if (t.equalsIgnoreCase("Infinite")) {
                return 0;
            }
            if (t.regionMatches(true, 0, "Second-", 0, 7)) {
                try {
                    long s = Long.parseLong(t.substring(7));
                    return s >= Integer.MAX_VALUE ? 0 : System.currentTimeMillis() + s * 1000;
                } catch (NumberFormatException e) {
                    // try the next one
                }
            }
        }
        return 0;
    }

    private Response unlock(Request q) {
        need(q.path);
        String token = q.header("Lock-Token");
        if (token == null || token.isBlank()) {
            throw new Fail(400, "no Lock-Token");
        }
        token = token.trim().replaceAll("^<|>$", "");
        Lock l = store.byToken(token);
        if (l == null || !store.locksOn(q.path).contains(l)) {
            throw new Fail(409, q.path + " holds no lock " + token);
        }
        store.unlock(l);
        return new Response(204);
    }

    /** X-NG-SET-READONLY sets readonly=1, X-NG-CANCEL-READONLY clears it; else a deny of write in the body sets it. */
    private Response acl(Request q) throws IOException {
        Res r = need(q.path);
        guardLocks(r.path, q);
        boolean readonly;
        if (q.has("X-NG-SET-READONLY")) {
            readonly = true;
        } else if (q.has("X-NG-CANCEL-READONLY")) {
            readonly = false;
        } else {
            Element body = Xml.parse(q.bytes());
            if (body == null || !Xml.local(body).equals("acl")) {
                throw new Fail(400, "ACL needs an acl body");
            }
            readonly = false;
            for (Element ace : Xml.kids(body)) {
                Element deny = Xml.kid(ace, "deny");
                readonly |= deny != null && (Xml.find(deny, "write") != null || Xml.find(deny, "all") != null);
            }
        }
        store.put(r.path, READONLY, readonly ? "1" : null);
        store.put(r.path, READONLYOWNER, readonly ? q.user.name : null);
        return new Response(200);
    }

    // ---- SEARCH ----

    /** DASL basicsearch: select, from/scope, where, orderby, limit; X-NG-RESULT-COUNT gives the total. */
    private Response search(Request q) throws IOException {
        Element body = Xml.parse(q.bytes());
        Element basic = body == null ? null : Xml.find(body, "basicsearch");
        if (basic == null) {
            throw new Fail(400, "SEARCH needs a basicsearch body");
        }
        Element select = Xml.find(Xml.kid(basic, "select"), "prop");
        Element scopeElement = Xml.find(Xml.kid(basic, "from"), "scope");
        String href = Xml.text(Xml.kid(scopeElement, "href")).strip();
        if (!href.startsWith("/") && !href.contains("://")) {
            href = q.path + "/" + href;
        }
        String base = cleanPath(href);
        if (!Store.within(base, "/" + q.user.name)) {
            throw new Fail(403, "cannot search " + base);
        }
        String depth = Xml.text(Xml.kid(scopeElement, "depth")).strip().toLowerCase(Locale.ROOT);
        List<Res> found = new ArrayList<>();
        Element where = Xml.kids(Xml.kid(basic, "where")).stream().findFirst().orElse(null);
        for (Res r : scope(need(base), depth.equals("0") || depth.equals("1") ? depth : "infinity", q)) {
            if (where == null || matches(where, r, q)) {
                found.add(r);
            }
        }
        Comparator<Res> order = Comparator.comparing(Res::path);
        List<Element> orders = Xml.kids(Xml.kid(basic, "orderby"));
        for (int i = orders.size() - 1; i >= 0; i--) {
            Element o = orders.get(i);
            Name n = propNames(Xml.kid(o, "prop")).get(0);
            Comparator<Res> c = (a, b) -> compare(textOf(a, n, q), textOf(b, n, q));
            order = (Xml.kid(o, "descending") != null ? c.reversed() : c).thenComparing(order);
        }
        found.sort(order);
        Element limit = Xml.kid(basic, "limit");
        int start = number(limit == null ? null : Xml.find(limit, "start"), limit == null ? "" : limit.getAttribute("start"), 0);
        int count = number(limit == null ? null : Xml.find(limit, "nresults"), "", Integer.MAX_VALUE);
        StringBuilder x = Xml.multistatus();
        for (Res r : found.subList(Math.min(start, found.size()), (int) Math.min(found.size(), (long) start + count))) {
            entry(x, r, select != null ? propNames(select) : allNames(r), false, Map.of(), q);
        }
        return multistatus(x).header("X-NG-RESULT-COUNT", Integer.toString(found.size()));
    }

    private boolean matches(Element e, Res r, Request q) {
        String op = Xml.local(e);
        List<Element> kids = Xml.kids(e);
        switch (op) {
            case "and":
                return kids.stream().allMatch(k -> matches(k, r, q));
            case "or":
                return kids.stream().anyMatch(k -> matches(k, r, q));
            case "not":
                return !kids.isEmpty() && !matches(kids.get(0), r, q);
            case "is-collection":
                return r.dir;
            default:
                break;
        }
        Element prop = Xml.kid(e, "prop");
        if (prop == null || Xml.kids(prop).isEmpty()) {
            return false;
        }
        String value = textOf(r, propNames(prop).get(0), q);
        if (op.equals("is-defined")) {
            return !value.isEmpty();
        }
        String literal = Xml.text(Xml.kid(e, "literal"));
        boolean caseless = !"no".equals(e.getAttribute("caseless"));
        if (caseless) {
            value = value.toLowerCase(Locale.ROOT);
            literal = literal.toLowerCase(Locale.ROOT);
        }
        int c = compare(value, literal);
        return switch (op) {
            case "eq" -> value.equals(literal);
            case "lt" -> c < 0;
            case "lte" -> c <= 0;
            case "gt" -> c > 0;
            case "gte" -> c >= 0;
            case "like" -> like(literal).matcher(value).matches();
            default -> false;
        };
    }

    private String textOf(Res r, Name n, Request q) {
        try {
            return text(r, n, q);
        } catch (IOException e) {
            return "";
        }
    }

    /** A LIKE pattern: % or * for any text, _ for one character, \ before a literal one. */
    private static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%' || c == '*') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static int compare(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static int number(Element e, String attribute, int fallback) {
        String s = e != null ? Xml.text(e).strip() : attribute;
        try {
            return s.isEmpty() ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException x) {
            throw new Fail(400, "bad number " + s);
        }
    }

    // ---- refusals ----

    /**
     * Refuses a change to path: 403 for a read-only user, for readonly=1 on the item or a folder
     * above, or for a root/primary folder above; 423 for a lock of another owner on the item or
     * its folder, unless the If header names the lock's token.
     */
    private void guard(String path, Request q) {
        if (q.user.readonly) {
            throw new Fail(403, q.user.name + " may not change anything");
        }
        for (String p = path; !p.equals("/"); p = parent(p)) {
            if ("1".equals(store.get(p, READONLY))) {
                throw new Fail(403, p + " is read-only");
            }
            String type = store.get(p, FOLDERTYPE);
            if (!p.equals(path) && ("root".equals(type) || "primary".equals(type))) {
                throw new Fail(403, "the " + type + " folder " + p + " takes no changes");
            }
        }
        guardLocks(path, q);
        guardLocks(parent(path), q);
    }

    /** guard, and also refuses when something below path is read-only or locked by another owner. */
    private void guardTree(String path, Request q) {
        guard(path, q);
        if (store.anyUnder(path, READONLY, "1")) {
            throw new Fail(403, "something in " + path + " is read-only");
        }
        for (Lock l : store.locksUnder(path)) {
            if (!held(l, q)) {
                throw new Fail(423, l.path + " is locked by " + l.owner);
            }
        }
    }

    private void guardLocks(String path, Request q) {
        for (Lock l : store.locksOn(path)) {
            if (!held(l, q)) {
                throw new Fail(423, path + " is locked by " + l.owner);
            }
        }
    }

    /** A lock is the requester's when its owner is the user's name or the If header names its token. */
    private static boolean held(Lock l, Request q) {
        String ifHeader = q.header("If");
        return l.owner.equals(q.user.name) || (ifHeader != null && ifHeader.contains(l.token));
    }

    private boolean writable(Res r, Request q) {
        try {
            if (r.path.equals("/")) {
                return false;
            }
            guard(r.dir ? child(r.path, "x") : r.path, q);
            return true;
        } catch (Fail f) {
            return false;
        }
    }

    // ---- paths, names, values ----

    /** The decoded, normalized path of a request target or Destination ("/" or "/a/b"). */
    static String cleanPath(String target) {
        String t = target;
        if (t.equals("*")) {
            return "/";
        }
        if (!t.startsWith("/")) {
            int scheme = t.indexOf("://");
            if (scheme < 0) {
                throw new Fail(400, "bad target " + target);
            }
            int slash = t.indexOf('/', scheme + 3);
            t = slash < 0 ? "/" : t.substring(slash);
        }
        for (char c : new char[] {'?', '#'}) {
            if (t.indexOf(c) >= 0) {
                t = t.substring(0, t.indexOf(c));
            }
        }
        StringBuilder path = new StringBuilder();
        for (String raw : t.split("/")) {
            String s = decode(raw);
            if (s.isEmpty()) {
                continue;
            }
            if (s.equals(".") || s.equals("..") || s.contains("/") || s.contains("\\") || s.contains("\0")) {
                throw new Fail(400, "bad path segment " + raw);
            }
            path.append('/').append(s);
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 2 >= s.length()) {
                    throw new Fail(400, "bad escape in " + s);
                }
                try {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new Fail(400, "bad escape in " + s);
                }
                i += 2;
            } else {
                b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** The href of a resource: each segment percent-encoded as UTF-8, folders ending in "/". */
    private static String href(Res r) {
        StringBuilder b = new StringBuilder();
        for (String s : segments(r.path)) {
            b.append('/');
            for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                        || c == '.' || c == '~') {
                    b.append((char) c);
                } else {
                    b.append('%').append(String.format("%02X", c & 0xff));
                }
            }
        }
        return r.dir ? b + "/" : b.toString();
    }

    private static String[] segments(String path) {
        return path.equals("/") ? new String[0] : path.substring(1).split("/");
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String child(String path, String name) {
        return path.equals("/") ? "/" + name : path + "/" + name;
    }

    private Path fileOf(String path) {
        return path.equals("/") ? root : root.resolve(path.substring(1));
    }

    private Res res(String path) throws IOException {
        Path f = fileOf(path);
        if (!Files.exists(f)) {
            return null;
        }
        BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
        return new Res(path, f, a.isDirectory(), a.size(), a.lastModifiedTime().toMillis());
    }

    private Res need(String path) {
        try {
            Res r = res(path);
            if (r == null) {
                throw new Fail(404, path + " not found");
            }
            return r;
        } catch (IOException e) {
            throw new Fail(500, e.toString());
        }
    }

    private static String depth(Request q, String fallback) {
        String d = q.header("Depth");
        if (d == null) {
            return fallback;
        }
        d = d.split(",")[0].trim().toLowerCase(Locale.ROOT);
        if (d.equals("0") || d.equals("1") || d.equals("infinity")) {
            return d;
        }
        throw new Fail(400, "bad Depth " + d);
    }

    private static Response multistatus(StringBuilder x) {
        return new Response(207).body("text/xml; charset=utf-8", x.append(Xml.MULTISTATUS_END).toString());
    }

    private long creationTime(Res r) throws IOException {
        String stored = store.get(r.path, CREATIONDATE);
        if (stored != null) {
            return Long.parseLong(stored);
        }
        return Files.readAttributes(r.file, BasicFileAttributes.class).creationTime().toMillis();
    }

    private static String etag(Res r) {
        return "\"" + Long.toHexString(r.size) + "-" + Long.toHexString(r.mtime) + "\"";
    }

    private static String md5(Path f) throws IOException {
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String httpDate(long millis) {
        return HTTP_DATE.format(Instant.ofEpochMilli(millis));
    }

    static String isoDate(long millis) {
        return ISO_DATE.format(Instant.ofEpochMilli(millis));
    }

    /** An RFC 1123 or ISO 8601 date as epoch milliseconds; null when missing or unreadable. */
    static Long parseDate(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return Instant.parse(s.trim()).toEpochMilli();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "webp" -> "image/webp";
            case "heic" -> "image/heic";
            case "mp4", "m4v" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "3gp" -> "video/3gpp";
            case "webm" -> "video/webm";
            case "mp3" -> "audio/mpeg";
            case "m4a" -> "audio/mp4";
            case "wav" -> "audio/wav";
            case "ogg" -> "audio/ogg";
            case "txt", "log" -> "text/plain";
            case "csv" -> "text/csv";
            case "htm", "html" -> "text/html";
            case "xml" -> "text/xml";
            case "json" -> "application/json";
            case "pdf" -> "application/pdf";
            case "zip" -> "application/zip";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default -> null;
        };
        return type != null ? type : "application/octet-stream";
    }
}
