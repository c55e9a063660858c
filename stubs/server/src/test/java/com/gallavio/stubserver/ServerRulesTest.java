package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server rules the app's jobs rest on, through the HTTP interface. */
public class ServerRulesTest {
    private StubServer server;
    private String base;
    private String cookie;
    private int status;

    @Before
    public void start() throws Exception {
        server = new StubServer(0, Files.createTempDirectory("stubserver").toFile());
        server.start();
        base = "http://127.0.0.1:" + server.port();
        call("POST", "/sapi/mobile?action=signup", null, "{\"data\":{\"user\":{\"username\":\"ann\",\"password\":\"pw\"}}}".getBytes());
        cookie = null;
    }

    @After
    public void stop() {
        server.stop();
    }

    private byte[] call(String method, String path, String basic, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (basic != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        }
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        status = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private JsonObject json(String method, String path, String body) throws Exception {
        return JsonParser.parseString(new String(call(method, path, null, body == null ? null : body.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void login() throws Exception {
        call("POST", "/sapi/login?action=login", "ann:pw", new byte[0]);
        assertEquals(200, status);
    }

    private String upload(byte[] bytes, String name) throws Exception {
        byte[] r = call("POST", "/sapi/upload/picture?action=save&name=" + name, null, bytes);
        return JsonParser.parseString(new String(r, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
    }

    @Test
    public void uploadedItemIsListedAndDownloadedWithTheSameBytes() throws Exception {
        login();
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        String id = upload(bytes, "beach.jpg");

        JsonObject changes = json("GET", "/sapi/media?action=get-changes&from=0&type=picture,video", null);
        assertEquals(id, changes.getAsJsonObject("data").getAsJsonObject("picture").getAsJsonArray("N").get(0).getAsString());
        JsonArray listed = json("GET", "/sapi/media/picture?action=get", null).getAsJsonObject("data").getAsJsonArray("pictures");
        assertEquals(1, listed.size());
        JsonObject item = listed.get(0).getAsJsonObject();
        assertEquals("beach.jpg", item.get("name").getAsString());

        cookie = null; // content URLs are signed: no session needed
        assertArrayEquals(bytes, call("GET", new URL(item.get("url").getAsString()).getFile(), null, null));
    }

    @Test
    public void labelItemsFollowAddAndRemove() throws Exception {
        login();
        String a = upload(new byte[]{1}, "a.jpg");
        String b = upload(new byte[]{2}, "b.jpg");
        String labelId = json("POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Trip\",\"collaborative\":\"true\",\"items\":[\"" + a + "\"]}}")
                .getAsJsonObject("data").get("labelid").getAsString();
        json("POST", "/sapi/label?action=add-item", "{\"data\":{\"labelid\":\"" + labelId + "\",\"items\":[\"" + b + "\"]}}");
        json("POST", "/sapi/label?action=remove-item", "{\"data\":{\"labelid\":\"" + labelId + "\",\"items\":[\"" + a + "\"]}}");

        JsonObject label = json("POST", "/sapi/label?action=get", "{\"data\":{\"labelids\":[\"" + labelId + "\"]}}")
                .getAsJsonObject("data").getAsJsonArray("labels").get(0).getAsJsonObject();
        assertEquals("[\"" + b + "\"]", label.getAsJsonArray("items").toString());
        assertEquals(Long.parseLong(b), label.get("coverid").getAsLong());
        assertEquals("created collaborative", "true", label.get("collaborative").getAsString());
    }

    @Test
    public void labelShareLinkCarriesItsNameAndMediaTypes() throws Exception {
        login();
        String a = upload(new byte[]{1}, "a.jpg");
        String labelId = json("POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Our trip\",\"items\":[\"" + a + "\"]}}")
                .getAsJsonObject("data").get("labelid").getAsString();
        String url = json("POST", "/sapi/set?action=create", "{\"data\":{\"set\":{\"labelid\":\"" + labelId + "\"}}}")
                .getAsJsonObject("data").get("url").getAsString();
        assertTrue(url, url.matches(".*/client-action/label/join/\\?token=[\\w-]+&sourceName=Our\\+trip&sourceTypes=picture"));
    }

    @Test
    public void mergedLabelsBecomeTheMasterWithAllTheirItems() throws Exception {
        login();
        String a = upload(new byte[]{1}, "a.jpg");
        String b = upload(new byte[]{2}, "b.jpg");
        String master = json("POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Ann\",\"items\":[\"" + a + "\"]}}")
                .getAsJsonObject("data").get("labelid").getAsString();
        String other = json("POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Ann 2\",\"items\":[\"" + b + "\"]}}")
                .getAsJsonObject("data").get("labelid").getAsString();

        json("POST", "/sapi/label?action=merge", "{\"data\":{\"labelid\":\"" + master + "\",\"labelids\":[\"" + other + "\"]}}");

        JsonArray labels = json("POST", "/sapi/label?action=get", "{\"data\":{\"origin\":\"omh\"}}").getAsJsonObject("data").getAsJsonArray("labels");
        assertEquals(1, labels.size());
        assertEquals(master, labels.get(0).getAsJsonObject().get("labelid").getAsString());
        assertEquals("[\"" + a + "\",\"" + b + "\"]", labels.get(0).getAsJsonObject().getAsJsonArray("items").toString());
    }

    @Test
    public void invitedUserJoinsTheFamilyByTokenOnce() throws Exception {
        login();
        json("POST", "/sapi/family?action=create", "{\"data\":{\"name\":\"Home\"}}");
        String token = json("POST", "/sapi/family?action=invite", "{\"data\":{\"email\":\"bob@example.com\"}}")
                .getAsJsonObject("data").get("token").getAsString();
        call("POST", "/sapi/mobile?action=signup", null, "{\"data\":{\"user\":{\"username\":\"bob\",\"password\":\"pw\"}}}".getBytes());

        assertEquals(2, json("POST", "/sapi/family?action=join&token=" + token, null).getAsJsonObject("data")
                .getAsJsonObject("family").getAsJsonArray("members").size());
        assertEquals("bob", json("GET", "/sapi/family?action=get", null).getAsJsonObject("data").getAsJsonObject("family")
                .getAsJsonArray("members").get(1).getAsJsonObject().get("userid").getAsString());
        assertEquals("FAM-1002", json("POST", "/sapi/family?action=join&token=" + token, null).getAsJsonObject("error").get("code").getAsString());
    }

    private String featureStatus(String name) throws Exception {
        for (com.google.gson.JsonElement f : json("GET", "/sapi/features", null).getAsJsonObject("data").getAsJsonArray("features")) {
            if (name.equals(f.getAsJsonObject().get("name").getAsString())) {
                return f.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    @Test
    public void featuresFollowThePlanAndPaidOnesAreRefusedWith402() throws Exception {
        login();
        assertEquals("NOTACTIVATABLE", featureStatus("phonebackup"));
        assertEquals("NOTACTIVATABLE", featureStatus("editpicture"));
        call("POST", "/sapi/features/montages?action=activate", null, null);
        assertEquals(402, status);
        assertEquals("ACTIVATABLE", featureStatus("facerecognition"));
        call("POST", "/sapi/features/facerecognition?action=activate", null, null);
        assertEquals("ACTIVE", featureStatus("facerecognition"));
        call("GET", "/morphcast/?labelid=1", null, null);
        assertEquals("the montage page", 402, status);

        server.db.table("users").getAsJsonObject("ann").add("subscription", StubServer.o("plan", "premium"));
        assertEquals("ACTIVE", featureStatus("phonebackup"));
        call("GET", "/morphcast/?labelid=1", null, null);
        assertEquals(200, status);
    }

    @Test
    public void sharedAddressesOpenWithoutSessionWhereThePageIsPublic() throws Exception {
        login();
        String a = upload(new byte[]{1}, "sea.jpg");
        String set = json("POST", "/sapi/set?action=save", "{\"data\":{\"set\":{\"items\":[\"" + a + "\"]}}}").getAsJsonObject("data").get("url").getAsString();
        json("POST", "/sapi/blog?action=save", "{\"data\":{\"blog\":{\"name\":\"Ann's days\",\"public\":false}}}");
        cookie = null;

        assertTrue(new String(call("GET", new URL(set).getFile(), null, null), StandardCharsets.UTF_8).contains("<title>sea.jpg</title>"));
        call("GET", "/sapi/blog?action=get&userid=ann", null, null);
        assertEquals("a private blog", 401, status);
        login();
        json("POST", "/sapi/blog?action=save", "{\"data\":{\"blog\":{\"public\":true}}}");
        cookie = null;
        assertTrue(new String(call("GET", "/sapi/blog?action=get&userid=ann", null, null), StandardCharsets.UTF_8).contains("Ann's days"));
        assertEquals(200, status);
    }

    @Test
    public void connectedServiceAccountIsImportedOnceAndForgottenOnRevoke() throws Exception {
        java.io.File account = new java.io.File(server.db.dir, "services/dropbox/ann.d");
        account.mkdirs();
        Files.write(new java.io.File(account, "beach.jpg").toPath(), new byte[]{1, 2, 3});
        login();
        assertEquals(5, json("GET", "/sapi/externalservice?action=get", null).getAsJsonObject("data").getAsJsonArray("services").size());
        String page = new String(call("GET", "/service-authorization/dropbox?accountname=ann.d", null, null), StandardCharsets.UTF_8);
        String token = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        JsonObject saved = JsonParser.parseString(token).getAsJsonObject();
        saved.addProperty("servicename", "dropbox");
        json("POST", "/sapi/externalservice/authorization?action=save", "{\"data\":" + saved + "}");

        json("POST", "/sapi/externalservice/dropbox/import?action=activate", null);
        json("POST", "/sapi/externalservice/dropbox/import?action=activate", null);
        JsonArray pictures = json("GET", "/sapi/media/picture?action=get&origin=dropbox", null).getAsJsonObject("data").getAsJsonArray("pictures");
        assertEquals(1, pictures.size());
        assertEquals("dropbox", pictures.get(0).getAsJsonObject().getAsJsonObject("origin").get("name").getAsString());
        assertEquals("ann.d", json("GET", "/sapi/externalservice?action=get&servicename=dropbox", null).getAsJsonObject("data").get("accountname").getAsString());

        json("POST", "/sapi/externalservice/dropbox?action=revoke", null);
        JsonObject dropbox = json("GET", "/sapi/externalservice?action=get&servicename=dropbox", null).getAsJsonObject("data");
        assertEquals("", dropbox.get("accountname").getAsString());
        assertEquals("EXT-SRV-1004", json("POST", "/sapi/externalservice/dropbox/import?action=activate", null).getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    public void authorizationPageRedirectsWithACodeThatTheTokenEndpointTakesOnce() throws Exception {
        String query = "?response_type=code&client_id=app&redirect_uri=app%3A%2F%2Fcallback&state=s1";
        assertTrue(new String(call("GET", "/oauth2/authorize" + query, null, null), StandardCharsets.UTF_8).contains("name=\"password\""));
        String wrong = new String(call("POST", "/oauth2/authorize", null, ("redirect_uri=app%3A%2F%2Fcallback&username=ann&password=no").getBytes()), StandardCharsets.UTF_8);
        assertTrue(wrong.contains("Wrong user name or password") && wrong.contains("<form"));

        HttpURLConnection c = (HttpURLConnection) new URL(base + "/oauth2/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("redirect_uri=app%3A%2F%2Fcallback&state=s1&username=ann&password=pw".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.startsWith("app://callback?code=") && location.endsWith("&state=s1"));

        String grant = "grant_type=authorization_code&redirect_uri=app%3A%2F%2Fcallback&code=" + location.substring(20, location.indexOf('&'));
        assertTrue(new String(call("POST", "/oauth2/token", null, grant.getBytes()), StandardCharsets.UTF_8).contains("access_token"));
        call("POST", "/oauth2/token", null, grant.getBytes());
        assertEquals(401, status);
    }

    @Test
    public void callWithoutSessionIsRefusedWith401() throws Exception {
        call("GET", "/sapi/profile?action=get", null, null);
        assertEquals(401, status);
        call("GET", "/sapi/media?action=get-storage-space&validationkey=unknown", null, null);
        assertEquals(401, status);
    }

    @Test
    public void loginWithWrongPasswordIsRefusedWith401() throws Exception {
        call("POST", "/sapi/login?action=login", "ann:wrong", new byte[0]);
        assertEquals(401, status);
        assertTrue(new String(call("POST", "/sapi/login?action=login", "ann:wrong", new byte[0]), StandardCharsets.UTF_8).contains("HTTP-401"));
    }

    private String syncMl(String device, String session, int msg, String cmds) throws Exception {
        String xml = "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>" + session + "</SessionID><MsgID>" + msg
                + "</MsgID><Target><LocURI>" + base + "/sync</LocURI></Target><Source><LocURI>" + device + "</LocURI></Source>"
                + (msg == 1 ? "<Cred><Meta><Type>syncml:auth-basic</Type></Meta><Data>" + Base64.getEncoder().encodeToString("ann:pw".getBytes()) + "</Data></Cred>" : "")
                + "</SyncHdr><SyncBody>" + cmds + "<Final/></SyncBody></SyncML>";
        return new String(call("POST", "/sync", null, xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    @Test
    public void contactAddedByOneDeviceReachesAnotherBySlowSync() throws Exception {
        String alert = "<Alert><CmdID>1</CmdID><Data>201</Data><Item><Target><LocURI>card</LocURI></Target><Source><LocURI>contacts</LocURI></Source>"
                + "<Meta><Anchor><Last>0</Last><Next>5</Next></Anchor></Meta></Item></Alert>";
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nTEL;CELL:555\r\nEND:VCARD";
        syncMl("dev-a", "1", 1, alert);
        String added = syncMl("dev-a", "1", 2, "<Sync><CmdID>2</CmdID><Target><LocURI>card</LocURI></Target><Source><LocURI>contacts</LocURI></Source>"
                + "<Add><CmdID>3</CmdID><Item><Source><LocURI>L1</LocURI></Source><Data><![CDATA[" + card + "]]></Data></Item></Add></Sync>");
        assertTrue(added.contains("<Cmd>Add</Cmd><SourceRef>L1</SourceRef><Data>201</Data>"));
        syncMl("dev-a", "1", 3, "");

        syncMl("dev-b", "7", 1, alert);
        String fromServer = syncMl("dev-b", "7", 2, "<Sync><CmdID>2</CmdID><Target><LocURI>card</LocURI></Target><Source><LocURI>contacts</LocURI></Source></Sync>");
        assertTrue(fromServer.contains("<Add>") && fromServer.contains("N:Doe;Jane"));
    }
}
