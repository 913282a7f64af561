// Stand-in for the app's file server, written for tests and tries.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import standin.Xml.Name;

/**
 * The server's own state beside the files: dead properties per resource path (comment,
 * publicaddress, readonly, ...), kept in memory and mirrored to a properties file, and the
 * active locks, kept in memory only. Paths look like "/alice/sakura_pocket/a.jpg".
 */
final class Store {

    /** One active lock; expires is 0 for an infinite timeout. */
    static final class Lock {
        final String token = "opaquelocktoken:" + UUID.randomUUID();
        final String path;
        final String owner;
        final boolean deep;
        volatile long expires;

        Lock(String path, String owner, boolean deep, long expires) {
            this.path = path;
            this.owner = owner;
            this.deep = deep;
            this.expires = expires;
        }

        boolean expired() {
            return expires > 0 && System.currentTimeMillis() > expires;
        }
    }

    private final Path file;
    private final Map<String, Map<Name, String>> props = new TreeMap<>();
    private final Map<String, Lock> locks = new HashMap<>();

    Store(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            }
            for (String key : p.stringPropertyNames()) {
                String[] k = key.split("\t", 3);
                if (k.length == 3) {
                    props.computeIfAbsent(k[0], x -> new LinkedHashMap<>()).put(new Name(k[1], k[2]), p.getProperty(key));
                }
            }
        }
    }

    /** True when path is tree or lies below it. */
    static boolean within(String path, String tree) {
        return path.equals(tree) || tree.equals("/") || path.startsWith(tree + "/");
    }

    synchronized String get(String path, Name n) {
        Map<Name, String> m = props.get(path);
        return m == null ? null : m.get(n);
    }

    synchronized Map<Name, String> all(String path) {
        Map<Name, String> m = props.get(path);
        return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
    }

    /** Sets a property; a null value removes it. */
    synchronized void put(String path, Name n, String value) {
        if (value == null) {
            Map<Name, String> m = props.get(path);
            if (m != null && m.remove(n) != null) {
                if (m.isEmpty()) {
                    props.remove(path);
                }
                save();
            }
        } else {
            props.computeIfAbsent(path, x -> new LinkedHashMap<>()).put(n, value);
            save();
        }
    }

    /** Forgets the properties and locks of path and everything below it. */
    synchronized void removeTree(String path) {
        props.keySet().removeIf(p -> within(p, path));
        locks.values().removeIf(l -> within(l.path, path));
        save();
    }

    /** Moves the properties of a tree to a new place; locks stay behind and are dropped. */
    synchronized void moveTree(String from, String to) {
        for (String p : new ArrayList<>(props.keySet())) {
            if (within(p, from)) {
                props.put(to + p.substring(from.length()), props.remove(p));
            }
        }
        locks.values().removeIf(l -> within(l.path, from));
        save();
    }

    /** Copies the properties that pass keep, of from alone or (deep) of its whole tree. */
    synchronized void copyTree(String from, String to, boolean deep, Predicate<Name> keep) {
        for (String p : new ArrayList<>(props.keySet())) {
            if (deep ? within(p, from) : p.equals(from)) {
                Map<Name, String> copy = new LinkedHashMap<>();
                props.get(p).forEach((n, v) -> {
                    if (keep.test(n)) {
                        copy.put(n, v);
                    }
                });
                if (!copy.isEmpty()) {
                    props.put(to + p.substring(from.length()), copy);
                }
            }
        }
        save();
    }

    /** True when path or anything below it has the property n set to value. */
    synchronized boolean anyUnder(String path, Name n, String value) {
        for (Map.Entry<String, Map<Name, String>> e : props.entrySet()) {
            if (within(e.getKey(), path) && value.equals(e.getValue().get(n))) {
                return true;
            }
        }
        return false;
    }

    /** The active locks that cover path: its own, and the depth-infinity locks above it. */
    synchronized List<Lock> locksOn(String path) {
        List<Lock> list = new ArrayList<>();
        for (Lock l : active()) {
            if (l.path.equals(path) || (l.deep && within(path, l.path))) {
                list.add(l);
            }
        }
        return list;
    }

    /** The active locks held on path itself or anywhere below it. */
    synchronized List<Lock> locksUnder(String path) {
        List<Lock> list = new ArrayList<>();
        for (Lock l : active()) {
            if (within(l.path, path)) {
                list.add(l);
            }
        }
        return list;
    }

    synchronized Lock lock(String path, String owner, boolean deep, long expires) {
        Lock l = new Lock(path, owner, deep, expires);
        locks.put(path, l);
        return l;
    }

    synchronized Lock byToken(String token) {
        for (Lock l : active()) {
            if (l.token.equals(token)) {
                return l;
            }
        }
        return null;
    }

    synchronized void unlock(Lock l) {
        locks.remove(l.path, l);
    }

    private List<Lock> active() {
        locks.values().removeIf(Lock::expired);
        return new ArrayList<>(locks.values());
    }

    private void save() {
        Properties p = new Properties();
        props.forEach((path, m) -> m.forEach((n, v) -> p.setProperty(path + "\t" + n.ns() + "\t" + n.local(), v)));
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "properties kept by the stand-in server: path<TAB>namespace<TAB>name=value");
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("standin: cannot save properties: " + e);
        }
    }
}
