// Stand-in for the app's file server, written for tests and tries.
package standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** XML helpers: safe parsing of request bodies and building of response bodies. */
final class Xml {
    static final String DAV = "DAV:";
    static final String PS = "http://www.northgrid.co.jp/proself/";

    /** A property name: namespace and local name. */
    record Name(String ns, String local) {
        @Override
        public String toString() {
            return ns + local;
        }
    }

    private Xml() {
    }

    /** Parses a request body; returns its root element, or null for an empty body. */
    static Element parse(byte[] body) {
        if (body == null || new String(body, java.nio.charset.StandardCharsets.UTF_8).isBlank()) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            f.setXIncludeAware(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Dav.Fail(400, "bad XML body: " + e.getMessage());
        }
    }

    /** The local name of an element, whatever its namespace. */
    static String local(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }

    static Name name(Element e) {
        return new Name(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), local(e));
    }

    /** The child elements of e. */
    static List<Element> kids(Element e) {
        List<Element> list = new ArrayList<>();
        if (e == null) {
            return list;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The first child element of e with the local name, in any namespace, or null. */
    static Element kid(Element e, String local) {
        for (Element k : kids(e)) {
            if (local.equals(local(k))) {
                return k;
            }
        }
        return null;
    }

    /** The first element below e (at any depth) with the local name, or null. */
    static Element find(Element e, String local) {
        for (Element k : kids(e)) {
            Element hit = local.equals(local(k)) ? k : find(k, local);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** Appends an element holding inner XML; DAV: gets prefix D, the server's namespace P. */
    static void element(StringBuilder b, Name n, String innerXml) {
        String tag;
        String decl = "";
        if (DAV.equals(n.ns())) {
            tag = "D:" + n.local();
        } else if (PS.equals(n.ns())) {
            tag = "P:" + n.local();
        } else if (n.ns().isEmpty()) {
            tag = n.local();
            decl = " xmlns=\"\"";
        } else {
            tag = "X:" + n.local();
            decl = " xmlns:X=\"" + esc(n.ns()) + "\"";
        }
        if (innerXml.isEmpty()) {
            b.append('<').append(tag).append(decl).append("/>");
        } else {
            b.append('<').append(tag).append(decl).append('>').append(innerXml)
                    .append("</").append(tag).append('>');
        }
    }

    /** Opens a multistatus document; the caller appends responses and then MULTISTATUS_END. */
    static StringBuilder multistatus() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\" xmlns:P=\"")
                .append(PS).append("\">\n");
    }

    static final String MULTISTATUS_END = "</D:multistatus>\n";
}
