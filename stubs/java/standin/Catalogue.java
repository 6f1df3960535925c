// Stand-in for the app's web server: builds its plist content replies from stubs/data/catalogue.xml.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The catalogue is written in the reply's own element names. A request
 * group=G[&event=E[&ctype=T[&conf=C[&module=M[&comptype=K]]]]] selects, level by level, the
 * records below the ones named; slides=S1,S2 lists the named slides of video modules, after their records.
 */
final class Catalogue {
    private final Element root;

    Catalogue(File file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + file, e);
        }
    }

    /** The plist reply, or null when the request names a record the catalogue does not have. */
    String content(Map<String, String> p, int userId, int level, List<Long> favorites) throws Exception {
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element plist = (Element) out.appendChild(out.createElement("plist"));
        int group = num(p, "group"), event = num(p, "event"), ctype = num(p, "ctype");
        int conf = num(p, "conf"), module = num(p, "module");
        String comptype = p.get("comptype");
        if (p.containsKey("slides")) {
            Element slides = indexed(out, p.get("slides"));
            about(plist, slides);
            plist.appendChild(slides);
            return write(out);
        }
        List<Element> groups = select("group-list", null, 0, group);
        if (group <= 0 || groups.isEmpty()) return null;
        List<Element> events = select("event-list", "group-reference", group, event);
        if (event > 0 && events.isEmpty()) return null;
        // An event-list clears the app's caches at the group level, so it comes first.
        append(plist, "event-list", events);
        if (event <= 0) append(plist, "group-list", groups);
        if (event > 0) {
            List<Element> types = select("content-type-list", "event-reference", event, ctype);
            if (ctype > 0 && types.isEmpty()) return null;
            append(plist, "content-type-list", types);
        }
        if (event > 0 && ctype > 0) {
            List<Element> talks = select("presentation-list", "event-reference", event, conf);
            if (conf > 0 && talks.isEmpty()) return null;
            // Authors go before the presentations, which look them up while being read.
            Map<Integer, Element> authors = new LinkedHashMap<Integer, Element>();
            for (Element talk : talks) {
                int author = Integer.parseInt(text(talk, "author-reference", "0"));
                if (author > 0) for (Element a : select("author-list", null, 0, author)) authors.put(author, a);
            }
            append(plist, "author-list", new ArrayList<Element>(authors.values()));
            append(plist, "presentation-list", talks);
            if (conf > 0) {
                List<Element> modules = select("module-list", "presentation-reference", conf, module);
                if (module > 0 && modules.isEmpty()) return null;
                Element list = append(plist, "module-list", modules);
                for (Element m : list == null ? new ArrayList<Element>() : children(list, "module")) {
                    for (Element compositions : children(m, "composition-list")) {
                        for (Element c : children(compositions, "composition")) {
                            if (comptype != null && !comptype.equals(c.getAttribute("type"))) compositions.removeChild(c);
                        }
                        if (module > 0 && children(compositions, "composition").isEmpty()) return null;
                    }
                }
            }
        }
        // The user's favorites go last: the app keeps only presentations it already knows.
        Element user = (Element) plist.appendChild(out.createElement("user-info"));
        user.setAttribute("id", String.valueOf(userId));
        user.setAttribute("level", String.valueOf(level));
        Element favs = (Element) user.appendChild(out.createElement("favorites"));
        for (Long id : favorites) {
            favs.appendChild(out.createElement("presentation-reference")).setTextContent(String.valueOf(id));
        }
        return write(out);
    }

    private Element indexed(Document out, String slideIds) throws UnsupportedEncodingException {
        Element list = out.createElement("indexed-slides-list");
        int index = 0;
        for (String id : slideIds.split(",")) {
            for (Element module : records("module-list")) {
                for (Element compositions : children(module, "composition-list")) {
                    for (Element c : children(compositions, "composition")) {
                        List<Element> slides = children(c, "slide");
                        List<Element> video = children(c, "media");
                        for (int n = 0; n < slides.size(); n++) {
                            if (id.isEmpty() || !id.trim().equals(slides.get(n).getAttribute("id")) || video.isEmpty()) continue;
                            Element slide = (Element) list.appendChild(out.createElement("indexed-slide"));
                            slide.setAttribute("id", id.trim());
                            slide.setAttribute("index", String.valueOf(index++));
                            slide.setAttribute("no", String.valueOf(n + 1));
                            slide.setAttribute("module", module.getAttribute("id"));
                            slide.setAttribute("vidurl", URLEncoder.encode(video.get(0).getAttribute("src"), "UTF-8"));
                            for (Element thumb : children(slides.get(n), "thumbnail")) slide.appendChild(out.importNode(thumb, true));
                        }
                    }
                }
            }
        }
        return list;
    }

    /** What the slide list's About looks up: each slide's module, its presentation with the author, and the event. */
    private void about(Element plist, Element slides) {
        Map<String, Element> events = new LinkedHashMap<String, Element>(), authors = new LinkedHashMap<String, Element>();
        Map<String, Element> talks = new LinkedHashMap<String, Element>(), modules = new LinkedHashMap<String, Element>();
        for (Element slide : children(slides, "indexed-slide")) {
            Element module = record("module-list", slide.getAttribute("module"));
            Element talk = record("presentation-list", text(module, "presentation-reference", ""));
            modules.put(module.getAttribute("id"), module);
            talks.put(talk.getAttribute("id"), talk);
            authors.put(text(talk, "author-reference", ""), record("author-list", text(talk, "author-reference", "")));
            events.put(text(talk, "event-reference", ""), record("event-list", text(talk, "event-reference", "")));
        }
        append(plist, "event-list", new ArrayList<Element>(events.values()));
        append(plist, "author-list", new ArrayList<Element>(authors.values()));
        append(plist, "presentation-list", new ArrayList<Element>(talks.values()));
        append(plist, "module-list", new ArrayList<Element>(modules.values()));
    }

    private Element record(String list, String id) {
        return select(list, null, 0, Integer.parseInt(id)).get(0);
    }

    /** Records of one list whose reference child equals refValue (if refName is given) and whose id is id (if > 0). */
    private List<Element> select(String list, String refName, int refValue, int id) {
        List<Element> found = new ArrayList<Element>();
        for (Element e : records(list)) {
            if (refName != null && !text(e, refName, "").equals(String.valueOf(refValue))) continue;
            if (id > 0 && !e.getAttribute("id").equals(String.valueOf(id))) continue;
            found.add(e);
        }
        return found;
    }

    private List<Element> records(String list) {
        List<Element> found = new ArrayList<Element>();
        for (Element l : children(root, list)) {
            for (Node n = l.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) found.add((Element) n);
            }
        }
        return found;
    }

    private static Element append(Element plist, String name, List<Element> records) {
        if (records.isEmpty()) return null;
        Document out = plist.getOwnerDocument();
        Element list = (Element) plist.appendChild(out.createElement(name));
        for (Element e : records) list.appendChild(out.importNode(e, true));
        return list;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) found.add((Element) n);
        }
        return found;
    }

    private static String text(Element e, String child, String missing) {
        List<Element> found = children(e, child);
        return found.isEmpty() ? missing : found.get(0).getTextContent().trim();
    }

    private static int num(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || !v.matches("\\d{1,9}") ? 0 : Integer.parseInt(v);
    }

    private static String write(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
