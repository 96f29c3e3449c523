package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server's account, session, sync and reward rules, driven over HTTP as the app's clients do. */
public class StubServerTest {
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = "http://127.0.0.1:" + StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Form post as SyncClient.postFormToServer does: cmd in body and query, first Set-Cookie kept. */
    private static String post(String path, String[] cookie, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + "?cmd=" + kv[1]).openConnection();
        c.setDoOutput(true);
        if (cookie[0] != null) {
            c.setRequestProperty("Cookie", cookie[0]);
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        if (cookie[0] == null) {
            cookie[0] = c.getHeaderField("Set-Cookie");
        }
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static int transfer(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c.getResponseCode();
    }

    private static String login(String[] cookie, String email, String password) throws Exception {
        return post("/zzsync/", cookie, "cmd", "sync_login_u1", "user_email", email, "user_passwd", b64(password),
                "mkey", b64("m"), "default_note_type", "jpn", "local_time", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private static void register(String email, String password) throws Exception {
        String ans = post("/zzsync/zuizui/", new String[1], "cmd", "app_register_sync_account", "email", b64(email),
                "username", b64("Ann"), "password", b64(password));
        assertTrue(ans, ans.contains("<stat>succ</stat>"));
    }

    @Test
    public void registerLoginAndSessionRules() throws Exception {
        register("reg@test.example", "pw1");
        assertTrue(post("/zzsync/zuizui/", new String[1], "cmd", "app_register_sync_account", "email", b64("reg@test.example"),
                "username", b64("x"), "password", b64("pw2")).contains("<code>37</code>"));
        String[] cookie = new String[1];
        assertTrue(post("/zzsync/", cookie, "cmd", "get_point").contains("<code>2</code>"));
        assertTrue(post("/zzsync/", cookie, "cmd", "get_current_quest_list").contains("\"code\":\"2\""));
        assertTrue(login(cookie, "reg@test.example", "wrong").contains("\"code\":\"18\""));
        assertTrue(login(cookie, "reg@test.example", "pw1").contains("\"stat\":\"succ\""));
        assertTrue(post("/zzsync/", cookie, "cmd", "get_point").contains("<cmd>get_point</cmd>"));
        assertTrue(post("/zzsync/", cookie, "cmd", "change_password", "old_password", b64("bad"), "new_password", b64("pw3"))
                .contains("<code>18</code>"));
        post("/zzsync/", cookie, "cmd", "change_password", "old_password", b64("pw1"), "new_password", b64("pw3"));
        assertTrue(login(new String[1], "reg@test.example", "pw3").contains("\"stat\":\"succ\""));
    }

    @Test
    public void forgotPasswordNeedsTheMailedCode() throws Exception {
        register("lost@test.example", "old");
        String[] cookie = new String[1];
        post("/zzsync/zuizui/", cookie, "cmd", "cdapp_iforget_password", "email", b64("lost@test.example"));
        String code = StubServer.store().mailedCodes.get("lost@test.example");
        assertTrue(post("/zzsync/zuizui/", cookie, "cmd", "cdchange_password", "email", b64("lost@test.example"),
                "password", b64("new")).contains("<stat>fail</stat>"));
        assertTrue(post("/zzsync/zuizui/", cookie, "cmd", "cdverify_check_code", "email", b64("lost@test.example"),
                "check_code", b64(code + "9")).contains("<stat>fail</stat>"));
        post("/zzsync/zuizui/", cookie, "cmd", "cdverify_check_code", "email", b64("lost@test.example"), "check_code", b64(code));
        post("/zzsync/zuizui/", cookie, "cmd", "cdchange_password", "email", b64("lost@test.example"), "password", b64("new"));
        assertTrue(login(new String[1], "lost@test.example", "new").contains("\"stat\":\"succ\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notebookSyncCommitsUploadsAndCarriesKeptFiles() throws Exception {
        register("sync@test.example", "pw");
        String[] cookie = new String[1];
        Map<String, Object> first = Json.object(login(cookie, "sync@test.example", "pw"));
        assertEquals(first.get("old_tag"), first.get("current_tag"));
        Map<String, Object> put = (Map<String, Object>) first.get("put_files_signed_url_map");
        String book = (String) put.get("collect.cbk");
        assertEquals(403, transfer("PUT", book.replaceAll("sig=.*", "sig=forged"), "x".getBytes()));
        assertEquals(200, transfer("PUT", book, "notebook".getBytes()));
        assertTrue(post("/zzsync/", cookie, "cmd", "finish_nbk_sync_u1").contains("\"code\":\"22\""));
        assertEquals(200, transfer("PUT", (String) put.get("watch.compress"), "state".getBytes()));
        assertTrue(post("/zzsync/", cookie, "cmd", "finish_nbk_sync_u1").contains("\"stat\":\"succ\""));

        Map<String, Object> second = Json.object(login(cookie, "sync@test.example", "pw"));
        assertEquals(first.get("current_tag"), second.get("old_tag"));
        assertNotEquals(second.get("old_tag"), second.get("current_tag"));
        String get = (String) ((Map<String, Object>) second.get("get_files_signed_url_map")).get("collect.cbk");
        assertEquals("notebook", read(new URL(get).openStream()));
        put = (Map<String, Object>) second.get("put_files_signed_url_map");
        transfer("PUT", (String) put.get("watch.compress"), "state2".getBytes());
        post("/zzsync/", cookie, "cmd", "finish_nbk_sync_u1", "files", "collect.cbk");
        Map<String, Object> third = Json.object(login(cookie, "sync@test.example", "pw"));
        get = (String) ((Map<String, Object>) third.get("get_files_signed_url_map")).get("collect.cbk");
        assertEquals("notebook", read(new URL(get).openStream()));
    }

    @Test
    public void rewardsFollowTheStoreAndAreGivenOnce() throws Exception {
        register("points@test.example", "pw");
        String[] cookie = new String[1];
        login(cookie, "points@test.example", "pw");
        assertTrue(post("/zzsync/", cookie, "cmd", "daily_check").contains("<increase_point>10</increase_point>"));
        assertTrue(post("/zzsync/", cookie, "cmd", "daily_check").contains("<increase_point>0</increase_point>"));
        assertTrue(post("/zzsync/", cookie, "cmd", "star_reward", "old_star_level", "1", "star_level", "3")
                .contains("<current_point>40</current_point>"));
        post("/zzsync/", cookie, "cmd", "take_quest_v2", "quest_id", "5001", "quest_version_code", "0");
        String[] step = {"cmd", "gain_quest_step_reward_v2", "quest_id", "5001", "step_idx", "2", "gain_type", "share"};
        assertTrue(post("/zzsync/", cookie, step).contains("\"user_point\":60"));
        assertTrue(post("/zzsync/", cookie, step).contains("\"reward_point\":0"));
        assertTrue(post("/zzsync/", cookie, "cmd", "confirm_user_should_purchase", "good_id", "9", "total_good_id", "0",
                "price", "30.00").contains("\"should_purchase\":true"));
    }
}
