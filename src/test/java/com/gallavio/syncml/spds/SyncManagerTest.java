/*
 * Exercises SyncManager with two in-memory fakes: MemorySource keeps vCards in a map and records
 * the item statuses handed back to it, and ScriptedManager replaces the network call. Each
 * outgoing message is parsed into a DOM, stored in order, and answered with the next scripted body
 * wrapped in a SyncML envelope. Each test builds a source and a script, runs sync once, then
 * asserts on the stored client messages, the source's cards and statuses, and its anchor. Logging
 * is switched off before every test.
 */
package com.gallavio.syncml.spds;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SyncML session against a scripted server: a first sync turns into a slow sync that sends
 * every local card, stores the server's card and maps it; a refused credential stops the sync; a
 * server's message that names its DTD by address is read without fetching it.
 */
public class SyncManagerTest {

    private static final String CARD_A = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Rossi;Anna\r\nEND:VCARD\r\n";
    /**
     * The card the scripted server delivers inside a CDATA section in the first test.
     */
    private static final String CARD_B = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Bianchi;Luca\r\nEND:VCARD\r\n";

    /** Contacts kept in memory, keyed by local id. */
    private static class MemorySource extends BaseSyncSource {
        /**
         * LinkedHashMap keeps insertion order, so initAllItems enumerates keys in the order the
         * cards were put.
         */
        final Map<String, String> cards = new LinkedHashMap<>();
        final List<ItemStatus> statuses = new ArrayList<>();
        /**
         * addItem pre-increments this, so the first test sets it to 7 after putting key "7" and
         * the server's card lands under "8".
         */
        int lastKey = 0;

        MemorySource() {
            super(new SourceConfig("contacts", "text/x-vcard", "card"));
            // A fresh anchor; both tests expect its last value to read 0 before any session
            // completes.
            getConfig().setSyncAnchor(new SyncMLAnchor());
        }

        protected void initAllItems() {
            // Only keys are enumerated; each item's content is filled later through
            // getItemContent.
            allItems = new Vector<>(cards.keySet()).elements();
        }

        /**
         * These three leave their lists untouched, so only initAllItems supplies local items,
         * which the slow sync in the first test reads.
         */
        protected void initNewItems() {
        }

        protected void initUpdItems() {
        }

        protected void initDelItems() {
        }

        protected SyncItem getItemContent(SyncItem item) {
            // A key missing from cards gives null from get and so a NullPointerException here.
            item.setContent(cards.get(item.getKey()).getBytes(StandardCharsets.UTF_8));
            return item;
        }

        protected int addItem(SyncItem item) {
            item.setKey(String.valueOf(++lastKey));
            cards.put(item.getKey(), new String(item.getContent(), StandardCharsets.UTF_8));
            return 0;
        }

        protected int updateItem(SyncItem item) {
            cards.put(item.getKey(), new String(item.getContent(), StandardCharsets.UTF_8));
            return 0;
        }

        public int deleteItem(String key) {
            // 0 when a card was removed, 1 when the key was unknown.
            return cards.remove(key) != null ? 0 : 1;
        }

        public void applyItemsStatus(Vector items) {
            // Raw Vector from the base class; its elements are added unchecked and read back as
            // ItemStatus by the tests.
            statuses.addAll(items);
        }
    }

    /** Answers each client message with the next scripted body and keeps what the client sent. */
    private static class ScriptedManager extends SyncManager {
        /**
         * Message n of the session is at index n-1.
         */
        final List<Document> sent = new ArrayList<>();
        final String[] answers;
        /**
         * Prepended to every answer; empty unless a test sets a DOCTYPE.
         */
        String doctype = "";

        ScriptedManager(String... answers) {
            super(config(), device());
            this.answers = answers;
        }

        protected byte[] postMessage(String url, byte[] message) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(message));
                sent.add(doc);
                // The sent count picks the answer: the first post gets answers[0] and MsgID 1.
                // Posting more messages than scripted throws ArrayIndexOutOfBoundsException, which
                // the catch below turns into IllegalStateException.
                String body = answers[sent.size() - 1];
                return (doctype + "<SyncML><SyncHdr><MsgID>" + sent.size() + "</MsgID></SyncHdr><SyncBody>" + body
                        + "</SyncBody></SyncML>").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Parse failures and running past the script both leave as unchecked exceptions.
                throw new IllegalStateException(e);
            }
        }

        String sentText(int i, String tag) {
            // Text of the first element with this tag anywhere in message i; a missing tag gives a
            // NullPointerException.
            return sent.get(i).getElementsByTagName(tag).item(0).getTextContent();
        }
    }

    private static SyncConfig config() {
        SyncConfig c = new SyncConfig();
        c.syncUrl = "http://server/sync";
        c.userName = "anna";
        c.password = "pw";
        return c;
    }

    private static DeviceConfig device() {
        DeviceConfig d = new DeviceConfig();
        d.setDevID("dev-1");
        return d;
    }

    /**
     * Builds one Status command with CmdID and MsgRef fixed at 1. For example, status("SyncHdr",
     * "0", "212") answers the header, which has CmdRef 0, with code 212 in Data.
     */
    private static String status(String cmd, String cmdRef, String code) {
        return "<Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>" + cmdRef + "</CmdRef><Cmd>" + cmd + "</Cmd><Data>"
                + code + "</Data></Status>";
    }

    private static String first(Document doc, String command, String tag) {
        // Takes the first element named command, then the first element named tag inside it, so a
        // LocURI is read from that command and not from the header.
        return ((Element) doc.getElementsByTagName(command).item(0)).getElementsByTagName(tag).item(0).getTextContent();
    }

    @Before
    public void quietLog() {
        Log.setLogLevel(Log.DISABLED);
    }

    @Test
    public void firstSyncIsSlowSendsAllCardsAndMapsTheServerCards() {
        MemorySource source = new MemorySource();
        source.cards.put("7", CARD_A);
        source.lastKey = 7;
        // Three answers for the three client messages. The first answers the header and the
        // client's Alert (CmdRef 1) and sends an Alert back. The second gives 201 for the Replace
        // of local item 7 and adds the server item s9. The third only acknowledges the header.
        ScriptedManager manager = new ScriptedManager(
                status("SyncHdr", "0", "212") + status("Alert", "1", "508")
                        + "<Alert><CmdID>2</CmdID><Data>201</Data><Item><Target><LocURI>contacts</LocURI></Target>"
                        + "<Source><LocURI>card</LocURI></Source></Item></Alert><Final/>",
                status("SyncHdr", "0", "200") + "<Status><CmdID>2</CmdID><MsgRef>2</MsgRef><CmdRef>3</CmdRef>"
                        + "<Cmd>Replace</Cmd><SourceRef>7</SourceRef><Data>201</Data></Status>"
                        + "<Sync><CmdID>3</CmdID><Add><CmdID>4</CmdID><Item><Source><LocURI>s9</LocURI></Source>"
                        + "<Data><![CDATA[" + CARD_B + "]]></Data></Item></Add></Sync><Final/>",
                status("SyncHdr", "0", "200") + "<Final/>");

        // The alert code passed here is the one the first assertion finds in the client's Alert
        // Data.
        manager.sync(source, 200, false);

        // The alert carried the anchors of a never synced source; the server asked for a slow sync
        assertEquals("200", first(manager.sent.get(0), "Alert", "Data"));
        assertEquals("0", manager.sentText(0, "Last"));
        // The slow sync sent the local card as a Replace, and the server's answer reached the source
        assertEquals("7", first(manager.sent.get(1), "Replace", "LocURI"));
        assertEquals(1, source.statuses.size());
        assertEquals("7", source.statuses.get(0).getKey());
        assertEquals(201, source.statuses.get(0).getStatus());
        // The server's card was stored under a new local key (XML turns its CRLF into LF),
        // answered 201 and mapped
        assertEquals(CARD_B.replace("\r\n", "\n"), source.cards.get("8"));
        // contains is used because the MapItem's text joins both the server id s9 and the local
        // key 8.
        assertTrue(manager.sentText(2, "MapItem").contains("s9"));
        assertTrue(manager.sentText(2, "MapItem").contains("8"));
        // The session ended well: the next anchor became the last one
        SyncMLAnchor anchor = (SyncMLAnchor) source.getSyncAnchor();
        assertTrue(anchor.getLast() > 0);
        assertEquals(anchor.getNext(), anchor.getLast());
    }

    @Test
    public void refusedCredentialsStopTheSyncAndKeepTheAnchor() {
        MemorySource source = new MemorySource();
        // A single scripted answer, a 401 on the header, so any second post would run past the
        // script.
        ScriptedManager manager = new ScriptedManager(status("SyncHdr", "0", "401") + "<Final/>");
        try {
            manager.sync(source, 200, false);
            fail();
        } catch (SyncException e) {
            assertEquals(401, e.getCode());
        }
        // No session completed, so last stays at its initial 0.
        assertEquals(0, ((SyncMLAnchor) source.getSyncAnchor()).getLast());
        // The sync stopped after the first reply.
        assertEquals(1, manager.sent.size());
    }

    @Test
    public void serverMessageNamingItsDtdIsReadWithoutFetchingTheDtd() throws Exception {
        MemorySource source = new MemorySource();
        ScriptedManager manager = new ScriptedManager(status("SyncHdr", "0", "401") + "<Final/>");
        // Port 0 binds a free port; closing it leaves a port nothing listens on, so any attempt to
        // fetch the DTD from it fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        manager.doctype = "<!DOCTYPE SyncML PUBLIC \"-//SYNCML//DTD SyncML 1.2//EN\" \"http://localhost:"
                + closed.getLocalPort() + "/SyncML12.dtd\">";
        try {
            manager.sync(source, 200, false);
            fail();
        } catch (SyncException e) {
            // The server's answer was read, not taken for a lost connection
            assertEquals(401, e.getCode());
        }
    }
}
