/*
 * Runs one SyncML 1.2 session for one source, building each client message as a string with
 * Message and reading each server answer as a DOM element. sync sends the initialization and reads
 * the mode the server sets, then calls sendChanges and then receiveChanges between the source's
 * beginSync and endSync. Every round trip goes through exchange, which checks for cancellation,
 * posts through postMessage, parses the answer and checks the status of its header. url, sessionId
 * and msgId are per-session fields shared by all messages, so one instance can run only one sync
 * at a time; cancel may arrive from another thread through the volatile fields.
 */
package com.gallavio.syncml.spds;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A SyncML 1.2 client (XML over HTTP POST to the sync URL) for one source at a time.
 *
 * The session: the client authenticates (basic credentials), optionally sends its device
 * information and asks for the server's, and alerts the sync mode with its anchors; the server
 * answers with the mode to use (a slow sync 201 when the anchors do not match). The client then
 * sends its changes (all its items in a slow sync or refresh from client, the new, updated and
 * deleted ones otherwise, nothing when syncing from the server) in messages of at most
 * MAX_ITEMS_PER_MESSAGE items; the server's answers go to the source's applyItemsStatus. The
 * server's changes go to the source's applyChanges, and the client answers each of them and maps
 * the server ids of the added items to their local keys. Only when the session ends well the
 * next anchor becomes the last one.
 *
 * Failures end the sync with a SyncException: 5 cancelled, 401 invalid credentials, 406 no
 * connection, 400 any other.
 */
public class SyncManager implements SyncManagerI {

    private static final String TAG_LOG = "SyncManager";

    private static final String CONTENT_TYPE = "application/vnd.syncml+xml";
    private static final String DEVINF_TYPE = "application/vnd.syncml-devinf+xml";
    private static final String DEVINF_URI = "./devinf12";
    /**
     * Inserted right after a tag name, so a Type, Format or Anchor element reads as <Type
     * xmlns='syncml:metinf'>.
     */
    private static final String METINF = " xmlns='syncml:metinf'";
    /**
     * When a message carries exactly this many items, sendChanges treats it as non-final and sends
     * another.
     */
    private static final int MAX_ITEMS_PER_MESSAGE = 50;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SyncConfig syncConfig;
    private final DeviceConfig deviceConfig;

    /**
     * cancel may be called from another thread while sync is blocked, so these two fields are
     * volatile.
     */
    private volatile boolean cancelled = false;
    private volatile SyncSource currentSource = null;

    /**
     * Starts as the configured sync URL and is replaced by any RespURI the server sends; Message
     * also writes it as the header Target.
     */
    private String url;
    private String sessionId;
    /**
     * Incremented by each new Message, so the first message of a session has MsgID 1.
     */
    private int msgId;

    public SyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig) {
        this.syncConfig = syncConfig;
        this.deviceConfig = deviceConfig;
    }

    public void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync of " + source.getName() + " in mode " + syncMode);
        }
        if (deviceConfig.isWBXML()) {
            Log.info(TAG_LOG, "WBXML is not supported, XML is used");
        }
        // Session state is reset at the start of each call, so a new sync does not reuse the
        // previous session's URL, ids or cancel flag.
        cancelled = false;
        currentSource = source;
        url = syncConfig.syncUrl;
        // The clock in milliseconds modulo one billion, so at most nine digits; e.g. 1700000123456
        // gives 123456.
        sessionId = String.valueOf(System.currentTimeMillis() % 1000000000L);
        msgId = 0;

        SourceConfig config = source.getConfig();
        String remoteUri = config.getRemoteUri();
        String localUri = source.getName();
        // The source's anchor must be a SyncMLAnchor, or this cast throws ClassCastException.
        SyncMLAnchor anchor = (SyncMLAnchor) source.getSyncAnchor();
        // next is this session's clock time; it becomes last only after both change phases return.
        anchor.setNext(System.currentTimeMillis());

        // Initialization: credentials, device information, alert
        Message msg = new Message(true);
        // With askServerCaps the init message also carries a Put of this device's DevInf and a Get
        // of the server's; the server's answer to the Get is only acknowledged through statuses.
        if (askServerCaps) {
            DevInf devInf = new DevInf(deviceConfig.getDevID(), "phone");
            // Only a SyncMLSourceConfig that has a data store adds a DataStore; otherwise the
            // DevInf lists none.
            if (config instanceof SyncMLSourceConfig && ((SyncMLSourceConfig) config).getDataStore() != null) {
                devInf.addDataStore(((SyncMLSourceConfig) config).getDataStore());
            }
            // CmdIDs follow the writing order, so here the Put is 1, the Get 2 and the Alert 3;
            // without askServerCaps the Alert is 1.
            msg.body.append("<Put><CmdID>").append(msg.nextCmdId()).append("</CmdID><Meta><Type").append(METINF).append('>')
                    .append(DEVINF_TYPE).append("</Type></Meta><Item><Source><LocURI>").append(DEVINF_URI)
                    .append("</LocURI></Source><Data>").append(devInf.toXml()).append("</Data></Item></Put>");
            msg.body.append("<Get><CmdID>").append(msg.nextCmdId()).append("</CmdID><Meta><Type").append(METINF).append('>')
                    .append(DEVINF_TYPE).append("</Type></Meta><Item><Target><LocURI>").append(DEVINF_URI)
                    .append("</LocURI></Target></Item></Get>");
        }
        // The Target is the server's URI for the source and the Source is the local name; the
        // server's own Alert is later matched by its Target against that local name.
        msg.body.append("<Alert><CmdID>").append(msg.nextCmdId()).append("</CmdID><Data>").append(syncMode)
                .append("</Data><Item><Target><LocURI>").append(esc(remoteUri)).append("</LocURI></Target><Source><LocURI>")
                .append(esc(localUri)).append("</LocURI></Source><Meta><Anchor").append(METINF).append("><Last>")
                .append(anchor.getLast()).append("</Last><Next>").append(anchor.getNext()).append("</Next></Anchor></Meta></Item></Alert>");
        Element response = exchange(msg, true);

        // Starts as the requested mode; only a server Alert whose Item Target equals the local
        // name overrides it.
        int mode = syncMode;
        for (Element c : children(child(response, "SyncBody"), null)) {
            if ("Status".equals(name(c)) && "Alert".equals(text(c, "Cmd"))) {
                int code = Integer.parseInt(text(c, "Data"));
                // Any code other than 200 or 508 on the Status of an Alert ends the sync with 400.
                if (code != 200 && code != 508) {
                    throw new SyncException(400, "The server refused the alert of " + remoteUri + ": " + code);
                }
            } else if ("Alert".equals(name(c))) {
                // A missing Item or Target yields null through child and text, which accept null
                // without throwing, so such an Alert is simply ignored.
                Element item = child(c, "Item");
                if (localUri.equals(text(child(item, "Target"), "LocURI"))) {
                    mode = Integer.parseInt(text(c, "Data"));
                }
            }
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "The server set the sync mode to " + mode);
        }

        // resume is always false, so each call starts the source afresh.
        source.beginSync(mode, false);
        // endSync runs whether or not the exchanges succeed, and currentSource is cleared even
        // when endSync throws.
        try {
            response = sendChanges(source, mode, response, remoteUri, localUri);
            receiveChanges(source, response, remoteUri, localUri);
            // Reached only when both phases return; on any exception last keeps its old value, so
            // the next sync alerts with the same last anchor again.
            anchor.setLast(anchor.getNext());
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sync of " + source.getName() + " done, " + anchor);
            }
        } finally {
            try {
                source.endSync();
            } finally {
                currentSource = null;
            }
        }
    }

    /**
     * Only sets the flag and forwards to the source; a post already under way is not interrupted,
     * and exchange throws code 5 before the next one.
     */
    public void cancel() {
        Log.info(TAG_LOG, "Cancelling sync");
        cancelled = true;
        // Read once into a local, because sync may set the field to null between the check and the
        // call.
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    /**
     * Sends the client's changes; returns the server's answer to the last (final) message.
     */
    private Element sendChanges(SyncSource source, int mode, Element response, String remoteUri, String localUri)
            throws SyncException {
        // 201 and 203 send every item through getNextItem, 200 and 202 send the tracked changes,
        // and any other mode sends an empty Sync.
        boolean all = mode == 201 || mode == 203;
        boolean changes = mode == 200 || mode == 202;
        // The loop runs at least once, so even with nothing to send an empty Sync carries the
        // statuses for the server's last message.
        boolean more = true;
        while (more) {
            Message msg = new Message(false);
            msg.statuses(response);
            msg.body.append("<Sync><CmdID>").append(msg.nextCmdId()).append("</CmdID><Target><LocURI>").append(esc(remoteUri))
                    .append("</LocURI></Target><Source><LocURI>").append(esc(localUri)).append("</LocURI></Source>");
            int count = 0;
            while (count < MAX_ITEMS_PER_MESSAGE && (all || changes)) {
                SyncItem item = all ? source.getNextItem()
                        : nextChange(source);
                if (item == null) {
                    break;
                }
                // In the all-items modes every item is a Replace whatever its state; otherwise N
                // is an Add, U a Replace and any other state a Delete.
                String cmd = all || item.getState() == 'U' ? "Replace" : item.getState() == 'N' ? "Add" : "Delete";
                msg.body.append('<').append(cmd).append("><CmdID>").append(msg.nextCmdId()).append("</CmdID>");
                // A Delete carries only the key; Add and Replace also carry the source's type and
                // the content.
                if (!"Delete".equals(cmd)) {
                    msg.body.append("<Meta><Type").append(METINF).append('>').append(esc(source.getType())).append("</Type></Meta>");
                }
                msg.body.append("<Item><Source><LocURI>").append(esc(item.getKey())).append("</LocURI></Source>");
                if (!"Delete".equals(cmd)) {
                    // Null content is sent as empty data, and the bytes are read as UTF-8.
                    String data = item.getContent() == null ? "" : new String(item.getContent(), UTF8);
                    // A ]]> inside the data would close the CDATA section early, so it is split
                    // across two sections: a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>,
                    // which a parser reads back as a]]>b.
                    msg.body.append("<Data><![CDATA[").append(data.replace("]]>", "]]]]><![CDATA[>")).append("]]></Data>");
                }
                msg.body.append("</Item></").append(cmd).append('>');
                count++;
            }
            // A full message means more items may remain, so it is not final; e.g. 120 changes go
            // out as 50, 50 and 20 with Final only on the third, and exactly 50 changes go out as
            // 50 followed by an empty final Sync.
            more = count == MAX_ITEMS_PER_MESSAGE;
            msg.body.append("</Sync>");
            response = exchange(msg, !more);

            Vector<ItemStatus> statuses = new Vector<ItemStatus>();
            // Only the Statuses of Add, Replace and Delete are passed to the source, keyed by
            // their SourceRef, in one call per message; the Status of the Sync itself is skipped.
            for (Element c : children(child(response, "SyncBody"), "Status")) {
                String cmd = text(c, "Cmd");
                if ("Add".equals(cmd) || "Replace".equals(cmd) || "Delete".equals(cmd)) {
                    statuses.addElement(new ItemStatus(text(c, "SourceRef"), Integer.parseInt(text(c, "Data"))));
                }
            }
            if (!statuses.isEmpty()) {
                source.applyItemsStatus(statuses);
            }
        }
        // The answer to the final message may already hold the server's first changes, so
        // receiveChanges starts from it.
        return response;
    }

    /**
     * Drains the new items first, then the updated ones, then the deleted ones, so one message can
     * mix all three kinds in that order.
     */
    private SyncItem nextChange(SyncSource source) throws SyncException {
        SyncItem item = source.getNextNewItem();
        if (item == null) {
            item = source.getNextUpdatedItem();
        }
        if (item == null) {
            item = source.getNextDeletedItem();
        }
        return item;
    }

    /**
     * Applies the server's changes and answers them, until the server's last message.
     */
    private void receiveChanges(SyncSource source, Element response, String remoteUri, String localUri)
            throws SyncException {
        while (true) {
            // Parallel vectors: index i of items, commands and serverIds belongs to the same
            // server Item, so they must grow together.
            Vector<SyncItem> items = new Vector<SyncItem>();
            Vector<Element> commands = new Vector<Element>();
            Vector<String> serverIds = new Vector<String>();
            for (Element sync : children(child(response, "SyncBody"), "Sync")) {
                for (Element c : children(sync, null)) {
                    String cmd = name(c);
                    // 0 marks any other command inside a Sync, which is skipped.
                    char state = "Add".equals(cmd) ? 'N' : "Replace".equals(cmd) ? 'U' : "Delete".equals(cmd) ? 'D' : 0;
                    if (state == 0) {
                        continue;
                    }
                    for (Element item : children(c, "Item")) {
                        String target = text(child(item, "Target"), "LocURI");
                        String serverId = text(child(item, "Source"), "LocURI");
                        // An Add uses the server id as the key, since no local key exists yet;
                        // other commands use the Target and fall back to the server id when it is
                        // absent, and a Replace without a Target becomes a new item, e.g. Source
                        // S7 with no Target gives key S7 in state N.
                        SyncItem syncItem = new SyncItem(state == 'N' || target == null ? serverId : target,
                                source.getType(), state == 'U' && target == null ? 'N' : state, null);
                        Element data = child(item, "Data");
                        if (data != null) {
                            // getTextContent joins adjacent CDATA sections, so data split as in
                            // sendChanges comes back whole.
                            syncItem.setContent(data.getTextContent().getBytes(UTF8));
                        }
                        items.addElement(syncItem);
                        commands.addElement(c);
                        serverIds.addElement(serverId);
                    }
                }
            }
            if (!items.isEmpty()) {
                // The answers below read each item's sync status and key from these same SyncItem
                // objects after this call.
                source.applyChanges(items);
            }

            // One reply per server message: the statuses of its top-level commands, then one per
            // item, then the Map, then the Alert for the next message when needed.
            Message msg = new Message(false);
            msg.statuses(response);
            StringBuilder map = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                SyncItem item = items.elementAt(i);
                Element c = commands.elementAt(i);
                // Sync status 0 means applied; e.g. an applied Add answers 201 with the server id
                // as SourceRef and gets a MapItem, an applied Replace or Delete answers 200 with
                // the key as TargetRef, and a failed item answers 500.
                boolean ok = item.getSyncStatus() == 0;
                String code = !ok ? "500" : item.getState() == 'N' ? "201" : "200";
                msg.status(text(child(response, "SyncHdr"), "MsgID"), text(c, "CmdID"), name(c),
                        item.getState() == 'N' ? serverIds.elementAt(i) : item.getKey(), code);
                // Only items applied as new get a MapItem, which pairs the server id (Target) with
                // the local key (Source).
                if (ok && item.getState() == 'N') {
                    map.append("<MapItem><Target><LocURI>").append(esc(serverIds.elementAt(i)))
                            .append("</LocURI></Target><Source><LocURI>").append(esc(item.getKey()))
                            .append("</LocURI></Source></MapItem>");
                }
            }
            // The Map is sent only when at least one new item was applied.
            if (map.length() > 0) {
                msg.body.append("<Map><CmdID>").append(msg.nextCmdId()).append("</CmdID><Target><LocURI>").append(esc(remoteUri))
                        .append("</LocURI></Target><Source><LocURI>").append(esc(localUri)).append("</LocURI></Source>")
                        .append(map).append("</Map>");
            }
            // Final in the server's body marks its last message.
            boolean last = child(child(response, "SyncBody"), "Final") != null;
            if (!last) {
                // The server has more changes: ask for the next message
                msg.body.append("<Alert><CmdID>").append(msg.nextCmdId()).append("</CmdID><Data>222</Data><Item><Target><LocURI>")
                        .append(esc(remoteUri)).append("</LocURI></Target><Source><LocURI>").append(esc(localUri))
                        .append("</LocURI></Source></Item></Alert>");
            }
            // After the server's last message this reply goes out with Final, and its answer is
            // only checked by exchange, never read for further changes.
            response = exchange(msg, last);
            if (last) {
                return;
            }
        }
    }

    /**
     * Posts the message and checks the server's answer to its header; returns the answer.
     */
    private Element exchange(Message msg, boolean fin) throws SyncException {
        // Checked before each post, so a cancel stops the session at the next message boundary
        // with code 5.
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
        // Final is added after all the other commands, just before the message is serialized.
        if (fin) {
            msg.body.append("<Final/>");
        }
        byte[] request = msg.toXml().getBytes(UTF8);
        Element response;
        try {
            byte[] bytes = postMessage(url, request);
            // The factory is not namespace-aware, so tags keep any prefix such as s:Status, which
            // name() strips before matching.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External DTDs and entities are read as empty, never fetched
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            response = builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reach the server", e);
            throw new SyncException(406, "No connection: " + e.getMessage());
        } catch (SyncException e) {
            throw e;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Invalid server message", e);
            throw new SyncException(400, "Invalid server message: " + e.getMessage());
        }
        Element hdr = child(response, "SyncHdr");
        String respUri = text(hdr, "RespURI");
        // A RespURI redirects every later message of the session; an empty one is ignored.
        if (respUri != null && respUri.length() > 0) {
            url = respUri;
        }
        for (Element c : children(child(response, "SyncBody"), "Status")) {
            // Only the Status for SyncHdr is checked here: 401 and 407 become 401, and any code
            // outside 200 to 299 becomes 400.
            if ("SyncHdr".equals(text(c, "Cmd"))) {
                int code = Integer.parseInt(text(c, "Data"));
                if (code == 401 || code == 407) {
                    throw new SyncException(401, "Invalid credentials");
                } else if (code < 200 || code > 299) {
                    throw new SyncException(400, "The server refused the message: " + code);
                }
            }
        }
        return response;
    }

    /**
     * One HTTP POST of a SyncML message to the server; returns the server's message.
     */
    protected byte[] postMessage(String url, byte[] message) throws IOException {
        // A connection factory set on ConnectionManager takes precedence; otherwise the platform's
        // SyncML adapter is used.
        HttpConnectionAdapter conn = ConnectionManager.getInstance().getHttpConnectionFactory() != null
                ? ConnectionManager.getInstance().getHttpConnectionFactory().createHttpConnectionForSyncML()
                : PlatformFactory.createHttpConnectionAdapterForSyncML();
        try {
            conn.open(url);
            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Type", CONTENT_TYPE);
            conn.execute(new ByteArrayInputStream(message), message.length);
            int code = conn.getResponseCode();
            // Any HTTP status other than 200 fails the exchange with 400, even another 2xx code.
            if (code != 200) {
                throw new SyncException(400, "HTTP error " + code + " from the server");
            }
            InputStream in = conn.openInputStream();
            // The whole answer is read to end of stream into memory; the connection is closed in
            // finally even when reading fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.close();
        }
    }

    /**
     * A client message being built: header, then the commands in body.
     */
    private class Message {
        /**
         * True only for the init message, whose header then carries the basic credentials.
         */
        private final boolean cred;
        private final StringBuilder body = new StringBuilder();
        /**
         * CmdIDs restart at 1 in each message, while msgId keeps counting across the session.
         */
        private int cmdId = 1;

        Message(boolean cred) {
            this.cred = cred;
            // Creating a Message advances the session's msgId, and toXml reads that field, so each
            // message must be sent before the next one is created.
            msgId++;
        }

        int nextCmdId() {
            return cmdId++;
        }

        /**
         * The status of the server's header and of each of its commands (but Status and Final).
         */
        void statuses(Element response) {
            String msgRef = text(child(response, "SyncHdr"), "MsgID");
            // The header gets CmdRef 0 and code 200, and every other command gets 200 whether or
            // not the client acted on it; e.g. a server Sync with CmdID 3 in MsgID 2 is answered
            // with MsgRef 2, CmdRef 3, Cmd Sync, Data 200.
            status(msgRef, "0", "SyncHdr", null, "200");
            for (Element c : children(child(response, "SyncBody"), null)) {
                String cmd = name(c);
                if (!"Status".equals(cmd) && !"Final".equals(cmd)) {
                    status(msgRef, text(c, "CmdID"), cmd, null, "200");
                }
            }
        }

        void status(String msgRef, String cmdRef, String cmd, String ref, String code) {
            body.append("<Status><CmdID>").append(nextCmdId()).append("</CmdID><MsgRef>").append(esc(msgRef))
                    .append("</MsgRef><CmdRef>").append(esc(cmdRef)).append("</CmdRef><Cmd>").append(cmd).append("</Cmd>");
            if (ref != null) {
                // The ref goes in SourceRef for an Add and in TargetRef for every other command.
                body.append("Add".equals(cmd) ? "<SourceRef>" : "<TargetRef>").append(esc(ref))
                        .append("Add".equals(cmd) ? "</SourceRef>" : "</TargetRef>");
            }
            body.append("<Data>").append(code).append("</Data></Status>");
        }

        String toXml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SyncML xmlns='SYNCML:SYNCML1.2'>");
            // Built at send time, so the header uses the current url, after any RespURI, and this
            // session's msgId.
            sb.append("<SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>").append(sessionId)
                    .append("</SessionID><MsgID>").append(msgId).append("</MsgID><Target><LocURI>").append(esc(url))
                    .append("</LocURI></Target><Source><LocURI>").append(esc(deviceConfig.getDevID())).append("</LocURI></Source>");
            if (cred) {
                // user:password is Base64-encoded from its UTF-8 bytes; e.g. user u and password p
                // give dTpw.
                String credentials = syncConfig.userName + ":" + syncConfig.password;
                sb.append("<Cred><Meta><Format").append(METINF).append(">b64</Format><Type").append(METINF)
                        .append(">syncml:auth-basic</Type></Meta><Data>")
                        .append(new String(Base64.encode(credentials.getBytes(UTF8)))).append("</Data></Cred>");
            }
            // body is inserted as is, since every value in it was escaped when it was appended.
            sb.append("</SyncHdr><SyncBody>").append(body).append("</SyncBody></SyncML>");
            return sb.toString();
        }
    }

    private static String esc(String s) {
        return DevInf.escape(s);
    }

    private static String name(Element e) {
        String tag = e.getTagName();
        // Drops a namespace prefix: s:Status gives Status, and Status stays Status because indexOf
        // returns -1.
        return tag.substring(tag.indexOf(':') + 1);
    }

    /**
     * The child elements of e with the given name (all of them when name is null).
     */
    private static Vector<Element> children(Element e, String name) {
        // Direct children only, in document order; a null e gives an empty vector, so callers can
        // chain child and text over missing elements.
        Vector<Element> result = new Vector<Element>();
        if (e != null) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (name == null || name.equals(name((Element) n)))) {
                    result.addElement((Element) n);
                }
            }
        }
        return result;
    }

    private static Element child(Element e, String name) {
        Vector<Element> c = children(e, name);
        // The first matching child, or null when there is none.
        return c.isEmpty() ? null : c.firstElement();
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        // Trimmed text of the first matching child, or null when there is none; e.g. <Data> 200
        // </Data> gives 200.
        return c == null ? null : c.getTextContent().trim();
    }
}
