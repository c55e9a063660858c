/*
 * Stand-in for the Gallavio server: the SyncML (OMA DS 1.2, XML) contacts sync. vCard 2.1 cards are
 * kept per user in users/<userid>/contacts/cards.json, and per device the LUID map and anchors in
 * users/<userid>/contacts/device-<id>.json. Supports two-way (200), slow (201), one-way (202, 204)
 * and refresh (203, 205) syncs; basic and MD5 credentials.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

class SyncMl {
    static final String SERVER_URI = "card";
    static final String CONTENT_TYPE = "application/vnd.syncml+xml";

    /** One sync session (from the first message to the Map). */
    private static final class Session {
        String userid;
        String deviceId;
        String mode;
        String clientNext;
        String sessionId;
        long startTime;
        int serverMsgId;
        boolean serverChangesSent;
        /** The server's commands sent, by CmdID: guid, for the Map that follows. */
        final Map<String, String> sentAdds = new LinkedHashMap<>();
        /** Cards the client sent in this session (slow sync: those it has). */
        final List<String> touched = new ArrayList<>();
    }

    private final StubServer s;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    SyncMl(StubServer s) {
        this.s = s;
    }

    static boolean isSyncMl(Req r) {
        String ct = r.header("Content-Type");
        if (ct != null && ct.toLowerCase().contains("syncml")) {
            return true;
        }
        String start = new String(r.body, 0, Math.min(r.body.length, 200), StandardCharsets.UTF_8);
        return start.contains("<SyncML");
    }

    // ---- storage ----

    private File contactsDir(String userid) {
        return s.db.userDir(userid, "contacts");
    }

    private JsonObject load(File f) throws Exception {
        return f.exists() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
    }

    private void store(File f, JsonObject o) throws Exception {
        Files.write(f.toPath(), Db.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private File cardsFile(Session ss) {
        return new File(contactsDir(ss.userid), "cards.json");
    }

    private File deviceFile(Session ss) {
        return new File(contactsDir(ss.userid), "device-" + ss.deviceId.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    // ---- messages ----

    Object handle(Req r) throws Exception {
        if (!isSyncMl(r) || (r.header("Content-Type") != null && r.header("Content-Type").contains("wbxml"))) {
            return new StubServer.Raw(415, "text/plain", "Only SyncML XML is served here".getBytes(StandardCharsets.UTF_8));
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
        Element hdr = child(doc.getDocumentElement(), "SyncHdr");
        Element body = child(doc.getDocumentElement(), "SyncBody");
        String sessionId = text(hdr, "SessionID");
        String msgId = text(hdr, "MsgID");
        String device = text(child(hdr, "Source"), "LocURI");
        String serverUri = text(child(hdr, "Target"), "LocURI");
        String key = device + "/" + sessionId;

        StringBuilder out = new StringBuilder();
        int[] cmd = {1};
        Session ss = sessions.get(key);
        String hdrStatus = "200";
        String chal = null;
        Element cred = child(hdr, "Cred");
        if (cred != null || ss == null) {
            String userid = authenticate(cred, device);
            if (userid == null) {
                hdrStatus = "401";
                chal = "<Chal><Meta><Format xmlns='syncml:metinf'>b64</Format><Type xmlns='syncml:metinf'>syncml:auth-basic</Type></Meta></Chal>";
                sessions.remove(key);
                ss = null;
            } else {
                if (ss == null) {
                    ss = new Session();
                    ss.userid = userid;
                    ss.deviceId = device;
                    ss.sessionId = sessionId;
                    ss.startTime = now();
                    sessions.put(key, ss);
                }
                hdrStatus = "212";
            }
        }
        ss = ss == null ? new Session() : ss;
        ss.serverMsgId++;
        status(out, cmd, msgId, "0", "SyncHdr", device, serverUri, hdrStatus, chal);
        boolean authed = !"401".equals(hdrStatus);
        boolean fin = child(body, "Final") != null;
        boolean sawSync = false;

        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            String name = c.getTagName();
            String cmdId = text(c, "CmdID");
            if (!authed) {
                if (!"Status".equals(name) && !"Final".equals(name)) {
                    status(out, cmd, msgId, cmdId, name, null, null, "407", null);
                }
                continue;
            }
            switch (name) {
                case "Alert":
                    alert(out, cmd, msgId, c, ss);
                    break;
                case "Put":
                    status(out, cmd, msgId, cmdId, "Put", null, "./devinf12", "200", null);
                    break;
                case "Get":
                    status(out, cmd, msgId, cmdId, "Get", null, "./devinf12", "200", null);
                    results(out, cmd, msgId, cmdId);
                    break;
                case "Sync":
                    sawSync = true;
                    sync(out, cmd, msgId, c, ss);
                    break;
                case "Map":
                    map(out, cmd, msgId, c, ss);
                    break;
                default:
                    break;
            }
        }
        if (authed && fin && sawSync && !ss.serverChangesSent) {
            serverSync(out, cmd, ss);
            ss.serverChangesSent = true;
        } else if (authed && fin && ss.serverChangesSent && !sawSync) {
            finish(ss, key);
        }
        StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr>")
                .append("<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>").append(esc(sessionId)).append("</SessionID>")
                .append("<MsgID>").append(ss.serverMsgId).append("</MsgID><Target><LocURI>").append(esc(device)).append("</LocURI></Target>")
                .append("<Source><LocURI>").append(esc(serverUri)).append("</LocURI></Source></SyncHdr><SyncBody>")
                .append(out);
        if (fin || !authed) {
            msg.append("<Final/>");
        } else {
            msg.append("<Alert><CmdID>").append(cmd[0]++).append("</CmdID><Data>222</Data><Item><Target><LocURI>")
                    .append(esc(device)).append("</LocURI></Target><Source><LocURI>").append(esc(serverUri))
                    .append("</LocURI></Source></Item></Alert>");
        }
        msg.append("</SyncBody></SyncML>");
        StubServer.log(r, "SyncML msg " + msgId + " of " + device + " -> " + hdrStatus);
        return new StubServer.Raw(200, CONTENT_TYPE, msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Basic: b64(user:password); MD5: b64(md5(b64(md5(user:password)):nonce)) with the device's last nonce. */
    private String authenticate(Element cred, String device) throws Exception {
        if (cred == null) {
            return null;
        }
        String type = text(child(cred, "Meta"), "Type");
        String data = text(cred, "Data");
        if (data == null) {
            return null;
        }
        if (type == null || type.contains("basic")) {
            String[] up = new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8).split(":", 2);
            return up.length == 2 ? s.accounts.checkPassword(up[0], up[1]) : null;
        }
        synchronized (s.db) {
            for (Map.Entry<String, JsonElement> e : s.db.table("users").entrySet()) {
                JsonObject u = e.getValue().getAsJsonObject();
                String nonce = Db.str(Db.obj(u, "syncnonces"), device);
                String inner = Base64.getEncoder().encodeToString(md5((Db.str(u, "userid") + ":" + Db.str(u, "password")).getBytes(StandardCharsets.UTF_8)));
                String expect = Base64.getEncoder().encodeToString(md5((inner + ":" + (nonce == null ? "" : new String(Base64.getDecoder().decode(nonce), StandardCharsets.ISO_8859_1))).getBytes(StandardCharsets.ISO_8859_1)));
                if (expect.equals(data.trim())) {
                    return Db.str(u, "userid");
                }
            }
        }
        return null;
    }

    private static byte[] md5(byte[] b) throws Exception {
        return MessageDigest.getInstance("MD5").digest(b);
    }

    private void alert(StringBuilder out, int[] cmd, String msgId, Element c, Session ss) throws Exception {
        String code = text(c, "Data");
        Element item = child(c, "Item");
        String target = text(child(item, "Target"), "LocURI");
        String source = text(child(item, "Source"), "LocURI");
        Element anchor = child(child(item, "Meta"), "Anchor");
        String last = text(anchor, "Last");
        String next = text(anchor, "Next");
        if (target == null || !target.endsWith(SERVER_URI)) {
            status(out, cmd, msgId, text(c, "CmdID"), "Alert", source, target, "404", null);
            return;
        }
        JsonObject dev = load(deviceFile(ss));
        String mode = code;
        String st = "200";
        if ("200".equals(code) || "202".equals(code) || "204".equals(code)) {
            if (!dev.has("next") || !String.valueOf(Db.str(dev, "next")).equals(last)) {
                mode = "201";
                st = "508";
            }
        } else if (!"201".equals(code) && !"203".equals(code) && !"205".equals(code)) {
            status(out, cmd, msgId, text(c, "CmdID"), "Alert", source, target, "406", null);
            return;
        }
        ss.mode = mode;
        ss.clientNext = next;
        String anchorXml = "<Item><Data><Anchor xmlns='syncml:metinf'><Next>" + esc(next) + "</Next></Anchor></Data></Item>";
        status(out, cmd, msgId, text(c, "CmdID"), "Alert", source, target, st, anchorXml);
        out.append("<Alert><CmdID>").append(cmd[0]++).append("</CmdID><Data>").append(mode).append("</Data><Item><Target><LocURI>")
                .append(esc(source)).append("</LocURI></Target><Source><LocURI>").append(SERVER_URI).append("</LocURI></Source>")
                .append("<Meta><Anchor xmlns='syncml:metinf'><Last>").append(Db.num(dev, "servernext", 0)).append("</Last><Next>")
                .append(ss.startTime).append("</Next></Anchor></Meta></Item></Alert>");
        if ("203".equals(mode)) {
            // refresh from the client: the server's cards are replaced by what the client sends
            JsonObject cards = load(cardsFile(ss));
            for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
                markDeleted(e.getValue().getAsJsonObject(), ss);
            }
            store(cardsFile(ss), cards);
        }
        if ("201".equals(mode) || "203".equals(mode) || "205".equals(mode)) {
            dev.add("map", new JsonObject());
            store(deviceFile(ss), dev);
        }
    }

    private void markDeleted(JsonObject card, Session ss) {
        card.addProperty("deleted", true);
        card.addProperty("modified", now());
        card.addProperty("session", ss.deviceId + "/" + ss.sessionId);
    }

    /** The client's changes: Add, Replace, Delete of vCards. */
    private void sync(StringBuilder out, int[] cmd, String msgId, Element c, Session ss) throws Exception {
        status(out, cmd, msgId, text(c, "CmdID"), "Sync", text(child(c, "Source"), "LocURI"), text(child(c, "Target"), "LocURI"), "200", null);
        JsonObject cards = load(cardsFile(ss));
        JsonObject dev = load(deviceFile(ss));
        JsonObject map = Db.obj(dev, "map") == null ? new JsonObject() : Db.obj(dev, "map");
        String tag = ss.deviceId + "/" + ss.sessionId;
        for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element op = (Element) n;
            String name = op.getTagName();
            if (!"Add".equals(name) && !"Replace".equals(name) && !"Delete".equals(name)) {
                continue;
            }
            for (Element item : children(op, "Item")) {
                String luid = text(child(item, "Source"), "LocURI");
                String data = text(item, "Data");
                String guid = guidOf(map, luid);
                String st;
                if ("Delete".equals(name)) {
                    JsonObject card = guid == null ? null : Db.obj(cards, guid);
                    if (card == null || card.has("deleted")) {
                        st = "211";
                    } else {
                        markDeleted(card, ss);
                        st = "200";
                    }
                    if (guid != null) {
                        map.remove(guid);
                    }
                } else {
                    JsonObject card = guid == null ? null : Db.obj(cards, guid);
                    if (card == null && "201".equals(ss.mode)) {
                        guid = match(cards, map, data);
                        card = guid == null ? null : Db.obj(cards, guid);
                    }
                    if (card == null) {
                        guid = String.valueOf(s.db.nextId());
                        card = new JsonObject();
                        cards.add(guid, card);
                        st = "201";
                    } else {
                        st = "200";
                    }
                    card.addProperty("vcard", data == null ? "" : data);
                    card.remove("deleted");
                    card.addProperty("modified", now());
                    card.addProperty("session", tag);
                    map.addProperty(guid, luid);
                    ss.touched.add(guid);
                }
                status(out, cmd, msgId, text(op, "CmdID"), name, luid, null, st, null);
            }
        }
        dev.add("map", map);
        store(cardsFile(ss), cards);
        store(deviceFile(ss), dev);
    }

    private static String guidOf(JsonObject map, String luid) {
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            if (e.getValue().getAsString().equals(luid)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Slow sync: the server card that is the client's card (same content, else same N), not yet mapped. */
    private static String match(JsonObject cards, JsonObject map, String vcard) {
        String norm = normalize(vcard);
        String n = field(vcard, "N");
        String byName = null;
        for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
            JsonObject card = e.getValue().getAsJsonObject();
            if (card.has("deleted") || map.has(e.getKey())) {
                continue;
            }
            if (normalize(Db.str(card, "vcard")).equals(norm)) {
                return e.getKey();
            }
            if (byName == null && n != null && n.equals(field(Db.str(card, "vcard"), "N"))) {
                byName = e.getKey();
            }
        }
        return byName;
    }

    private static String normalize(String vcard) {
        StringBuilder sb = new StringBuilder();
        for (String line : String.valueOf(vcard).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("REV")) {
                sb.append(line.trim()).append('\n');
            }
        }
        return sb.toString();
    }

    private static String field(String vcard, String name) {
        for (String line : String.valueOf(vcard).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).split(";")[0].equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The server's changes for this device: all it lacks after a slow sync or refresh, else what changed since its last sync. */
    private void serverSync(StringBuilder out, int[] cmd, Session ss) throws Exception {
        if ("202".equals(ss.mode) || "203".equals(ss.mode)) {
            return;
        }
        JsonObject cards = load(cardsFile(ss));
        JsonObject dev = load(deviceFile(ss));
        JsonObject map = Db.obj(dev, "map") == null ? new JsonObject() : Db.obj(dev, "map");
        long since = Db.num(dev, "lastsync", 0);
        boolean full = "201".equals(ss.mode) || "205".equals(ss.mode);
        String tag = ss.deviceId + "/" + ss.sessionId;
        StringBuilder ops = new StringBuilder();
        List<String> forget = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
            String guid = e.getKey();
            JsonObject card = e.getValue().getAsJsonObject();
            boolean mine = tag.equals(Db.str(card, "session"));
            boolean changed = full || (Db.num(card, "modified", 0) >= since && !mine);
            if (!changed || ss.touched.contains(guid)) {
                continue;
            }
            String luid = Db.str(map, guid);
            int id = cmd[0]++;
            if (card.has("deleted")) {
                if (luid != null && !full) {
                    ops.append("<Delete><CmdID>").append(id).append("</CmdID><Item><Target><LocURI>").append(esc(luid))
                            .append("</LocURI></Target></Item></Delete>");
                    forget.add(guid);
                }
                continue;
            }
            String what = luid == null ? "Add" : "Replace";
            ops.append('<').append(what).append("><CmdID>").append(id).append("</CmdID><Meta><Type xmlns='syncml:metinf'>text/x-vcard</Type></Meta><Item>");
            if (luid == null) {
                ops.append("<Source><LocURI>").append(guid).append("</LocURI></Source>");
                ss.sentAdds.put(String.valueOf(id), guid);
            } else {
                ops.append("<Target><LocURI>").append(esc(luid)).append("</LocURI></Target><Source><LocURI>").append(guid).append("</LocURI></Source>");
            }
            ops.append("<Data><![CDATA[").append(Db.str(card, "vcard").replace("]]>", "]]]]><![CDATA[>")).append("]]></Data></Item></").append(what).append('>');
        }
        for (String guid : forget) {
            map.remove(guid);
        }
        dev.add("map", map);
        store(deviceFile(ss), dev);
        out.append("<Sync><CmdID>").append(cmd[0]++).append("</CmdID><Target><LocURI>contacts</LocURI></Target><Source><LocURI>")
                .append(SERVER_URI).append("</LocURI></Source>").append(ops).append("</Sync>");
    }

    /** The client's LUIDs for the cards the server added. */
    private void map(StringBuilder out, int[] cmd, String msgId, Element c, Session ss) throws Exception {
        JsonObject dev = load(deviceFile(ss));
        JsonObject map = Db.obj(dev, "map") == null ? new JsonObject() : Db.obj(dev, "map");
        for (Element mi : children(c, "MapItem")) {
            String guid = text(child(mi, "Target"), "LocURI");
            String luid = text(child(mi, "Source"), "LocURI");
            if (guid != null && luid != null) {
                map.addProperty(guid, luid);
            }
        }
        dev.add("map", map);
        store(deviceFile(ss), dev);
        status(out, cmd, msgId, text(c, "CmdID"), "Map", text(child(c, "Source"), "LocURI"), text(child(c, "Target"), "LocURI"), "200", null);
    }

    /** The session ended well: the anchors move on and it becomes the device's last contacts sync. */
    private void finish(Session ss, String key) throws Exception {
        JsonObject dev = load(deviceFile(ss));
        dev.addProperty("next", ss.clientNext);
        dev.addProperty("servernext", ss.startTime);
        dev.addProperty("lastsync", ss.startTime);
        store(deviceFile(ss), dev);
        s.accounts.lastSync(ss.userid, ss.deviceId, "contacts", SERVER_URI);
        sessions.remove(key);
    }

    private void results(StringBuilder out, int[] cmd, String msgId, String cmdRef) {
        out.append("<Results><CmdID>").append(cmd[0]++).append("</CmdID><MsgRef>").append(esc(msgId)).append("</MsgRef><CmdRef>")
                .append(esc(cmdRef)).append("</CmdRef><Meta><Type xmlns='syncml:metinf'>application/vnd.syncml-devinf+xml</Type></Meta>")
                .append("<Item><Source><LocURI>./devinf12</LocURI></Source><Data><DevInf xmlns='syncml:devinf'><VerDTD>1.2</VerDTD>")
                .append("<Man>Gallavio</Man><Mod>stub server</Mod><DevID>gallavio-stub</DevID><DevTyp>server</DevTyp>")
                .append("<DataStore><SourceRef>").append(SERVER_URI).append("</SourceRef><Rx-Pref><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT></Rx-Pref>")
                .append("<Tx-Pref><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT></Tx-Pref><SyncCap><SyncType>1</SyncType><SyncType>2</SyncType>")
                .append("<SyncType>3</SyncType><SyncType>4</SyncType><SyncType>5</SyncType><SyncType>6</SyncType></SyncCap></DataStore>")
                .append("</DevInf></Data></Item></Results>");
    }

    private static void status(StringBuilder out, int[] cmd, String msgId, String cmdRef, String cmdName, String sourceRef,
                               String targetRef, String code, String extra) {
        out.append("<Status><CmdID>").append(cmd[0]++).append("</CmdID><MsgRef>").append(esc(msgId)).append("</MsgRef><CmdRef>")
                .append(esc(cmdRef)).append("</CmdRef><Cmd>").append(cmdName).append("</Cmd>");
        if (targetRef != null) {
            out.append("<TargetRef>").append(esc(targetRef)).append("</TargetRef>");
        }
        if (sourceRef != null) {
            out.append("<SourceRef>").append(esc(sourceRef)).append("</SourceRef>");
        }
        if (extra != null && extra.startsWith("<Chal>")) {
            out.append(extra);
        }
        out.append("<Data>").append(code).append("</Data>");
        if (extra != null && !extra.startsWith("<Chal>")) {
            out.append(extra);
        }
        out.append("</Status>");
    }

    // ---- DOM helpers ----

    static Element child(Element e, String name) {
        if (e == null) {
            return null;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName((Element) n))) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element && name.equals(localName((Element) list.item(i)))) {
                out.add((Element) list.item(i));
            }
        }
        return out;
    }

    private static String localName(Element e) {
        String t = e.getTagName();
        return t.contains(":") ? t.substring(t.indexOf(':') + 1) : t;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
