/*
 * Stand-in server (stubs/server), written from the app's callers: accounts and notebook sync.
 * Callers: ServerApi (register, social register, feedback), ForgetPasswordManager (three reset
 * steps), module/SyncClient and PackCore/SyncManager (sync_login_u1, zz_point_login_u1,
 * finish_nbk_sync_u1, change_password, get/set_user_info), QuestSyncClient (fix_sync_problem),
 * UpdateAgent (update check).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import stubserver.StubServer.Cmd;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class AccountCmds {
    static final String WATCH_FILE = "watch.compress";
    /** Notebooks the app ships (AppUtils KNOWN_BOOKS); each is offered a PUT URL at every sync. */
    static final String[] BOOKS = {"大家日本语1", "大家日本语2", "新版标准日本语中级上", "新版标准日本语中级下",
            "新版标准日本语初级上", "新版标准日本语初级下", "N1考试800核心词汇", "N1考试基础词汇", "N2考试800核心词汇",
            "N2考试基础词汇", "N3考试800核心词汇", "N3考试基础词汇", "N4考试基础词汇", "N5考试基础词汇", "新编日语1修订本",
            "新编日语2修订本", "新编日语3修订本", "新编日语4修订本", "综合日语1", "综合日语2", "综合日语3", "综合日语4",
            "大地日语初级1", "大地日语初级2", "大地日语中级1", "大地日语中级2", "大家的日语第二版1", "大家的日语第二版2",
            "高考日语词汇", "日语五十音", "collect"};
    /** A client clock further off than this is refused with code 16. */
    static final long TIME_SLACK_SEC = 24 * 3600;

    private AccountCmds() {
    }

    static void register(Map<String, Cmd> cmds) {
        cmds.put("app_register_sync_account", r -> registerAccount(r, false));
        cmds.put("social_app_register_sync_account", r -> registerAccount(r, true));
        cmds.put("sync_login_u1", r -> login(r, true));
        cmds.put("zz_point_login_u1", r -> login(r, false));
        cmds.put("finish_nbk_sync_u1", AccountCmds::finishSync);
        cmds.put("fix_sync_problem", AccountCmds::fixSync);
        cmds.put("change_password", AccountCmds::changePassword);
        cmds.put("get_user_info", r -> Reply.ok().with("user_name", r.user().name)
                .with("user_phone", r.user().phone).with("user_gender", r.user().gender));
        cmds.put("set_user_info", AccountCmds::setUserInfo);
        cmds.put("cdapp_iforget_password", AccountCmds::forgetPassword);
        cmds.put("cdverify_check_code", AccountCmds::verifyCheckCode);
        cmds.put("cdchange_password", AccountCmds::resetPassword);
    }

    private static Reply registerAccount(Req r, boolean social) {
        String email = r.b64("email").trim();
        String password = r.b64("password");
        if (!email.contains("@") || password.isEmpty()) {
            return Reply.fail(1, "e-mail and password are required");
        }
        if (r.store.findUser(email) != null) {
            return Reply.fail(37, "user already exists");
        }
        Store.User u = r.store.addUser(email, password, r.b64("username"));
        PointCmds.giveNewUserGift(r, u);
        if (social && r.b64("user_gender").trim().equals("1")) {
            u.gender = 1;
        }
        return Reply.ok();
    }

    private static Reply login(Req r, boolean sync) {
        Store.User u = r.store.findUser(r.s("user_email"));
        if (u == null || !u.password.equals(r.b64("user_passwd"))) {
            return Reply.fail(18, "wrong e-mail or password");
        }
        long clientTime = Json.num(r.p.get("local_time"), -1);
        if (clientTime >= 0 && Math.abs(clientTime - System.currentTimeMillis() / 1000) > TIME_SLACK_SEC) {
            return Reply.fail(16, "local time is wrong");
        }
        r.session.user = u;
        String noteType = r.s("default_note_type").replaceAll("[^A-Za-z0-9_]", "");
        r.session.noteType = noteType.isEmpty() ? "jpn" : noteType;
        String home = "/nbk/" + u.id + "/" + r.session.noteType + "/";
        String synced = u.syncedTag.get(r.session.noteType);
        Reply reply = Reply.ok().with("sync_home_lang_nbk_dir", home.substring(1));
        if (sync) {
            // Each sync works in a fresh tag; old_tag is the last finished one (or the same on a first sync).
            r.session.currentTag = r.store.newTag();
            r.session.oldTag = synced != null ? synced : r.session.currentTag;
            reply.with("current_tag", r.session.currentTag).with("old_tag", r.session.oldTag);
        } else {
            String tag = synced != null ? synced : "";
            reply.with("current_tag", tag).with("old_tag", tag);
        }
        reply.with("user_tag", String.valueOf(u.id)).with("user_name", u.name).with("user_phone", u.phone)
                .with("user_gender", u.gender).with("current_point", u.points)
                .with("purchased_good_id_list", new ArrayList<Integer>(u.goods))
                .with("user_completed_mission_id_list", new ArrayList<Integer>(u.missions));
        PointCmds.questLists(u, reply);
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("push_data_base_url", r.base + "/push/");
        config.put("live_calendar_data", "live_calendar.json");
        config.put("class_plan_data", "class_plan.json");
        String period = r.store.contentText("push_open_period.txt");
        if (period != null) {
            config.put("push_open_period", period.trim());
        }
        reply.with("server_config", config);
        if (!sync) {
            return reply;
        }
        List<Object> gifts = new ArrayList<Object>();
        for (Store.Gift g : u.gifts.values()) {
            if (!g.opened) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("user_gift_id", g.id);
                m.put("gift_name", g.name);
                m.put("gift_reason", g.reason);
                m.put("user_gift_reason", g.reason);
                gifts.add(m);
            }
        }
        Set<String> names = new LinkedHashSet<String>();
        names.add(WATCH_FILE);
        for (String book : BOOKS) {
            names.add(book + ".cbk");
        }
        Map<String, Object> getMap = new LinkedHashMap<String, Object>();
        if (!r.session.oldTag.equals(r.session.currentTag)) {
            for (String path : r.store.blobsUnder(home + r.session.oldTag + "/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                names.add(name);
                getMap.put(name, r.base + encodePath(path) + "?sig=" + r.store.signGet(path));
            }
        }
        Map<String, Object> putMap = new LinkedHashMap<String, Object>();
        for (String name : names) {
            String path = home + r.session.currentTag + "/" + name;
            putMap.put(name, r.base + encodePath(path) + "?sig=" + r.store.signPut(path));
        }
        return reply.with("default_hash_file_url", r.base + "/zzsync/public/nbkhash/" + r.session.noteType
                        + "_7_63_376_nbkhash.compress")
                .with("public_redir_base", r.base + "/zzsync/public/redir/")
                .with("positive_show_ad", false)
                .with("user_gift_list", gifts)
                .with("put_files_signed_url_map", putMap)
                .with("get_files_signed_url_map", getMap);
    }

    /** Percent-encodes each segment of an absolute path (notebook names are Chinese). */
    static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.substring(1).split("/", -1)) {
            try {
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** Commits the sync: files kept or downloaded are carried from old_tag, uploads are already in current_tag. */
    private static Reply finishSync(Req r) {
        Store.Session s = r.session;
        if (s.currentTag == null) {
            return Reply.fail(22, "no sync in progress");
        }
        String home = "/nbk/" + r.user().id + "/" + s.noteType + "/";
        try {
            if (!s.oldTag.equals(s.currentTag)) {
                for (String name : r.s("files").split(":")) {
                    byte[] old = name.isEmpty() ? null : r.store.blob(home + s.oldTag + "/" + name);
                    if (old != null && r.store.blob(home + s.currentTag + "/" + name) == null) {
                        r.store.putBlob(home + s.currentTag + "/" + name, old);
                    }
                }
            }
            if (r.store.blob(home + s.currentTag + "/" + WATCH_FILE) == null) {
                return Reply.fail(22, "sync state file not uploaded");
            }
            for (String path : r.store.blobsUnder(home)) {
                if (!path.startsWith(home + s.currentTag + "/")) {
                    r.store.removeBlob(path);
                }
            }
        } catch (java.io.IOException e) {
            return Reply.fail(22, "store error: " + e.getMessage());
        }
        r.user().syncedTag.put(s.noteType, s.currentTag);
        s.currentTag = null;
        return Reply.ok();
    }

    /** After a 404 on one notebook the saved sync state is dropped: the next sync starts afresh from the device. */
    private static Reply fixSync(Req r) {
        if (!"nbk_sync_404_fix".equals(r.s("problem_key"))) {
            return Reply.fail(1, "unknown problem_key");
        }
        String home = "/nbk/" + r.user().id + "/" + r.session.noteType + "/";
        for (String path : r.store.blobsUnder(home)) {
            r.store.removeBlob(path);
        }
        r.user().syncedTag.remove(r.session.noteType);
        return Reply.ok();
    }

    private static Reply changePassword(Req r) {
        if (!r.user().password.equals(r.b64("old_password"))) {
            return Reply.fail(18, "wrong password");
        }
        String next = r.b64("new_password");
        if (next.isEmpty()) {
            return Reply.fail(1, "empty password");
        }
        r.user().password = next;
        return Reply.ok();
    }

    private static Reply setUserInfo(Req r) {
        r.user().name = r.b64("user_name");
        r.user().phone = r.s("user_phone");
        r.user().gender = r.i("user_gender", 0) == 1 ? 1 : 0;
        return Reply.ok();
    }

    private static Reply forgetPassword(Req r) {
        String email = r.b64("email").trim();
        if (r.store.findUser(email) == null) {
            return Reply.fail(38, "no account with this e-mail");
        }
        String code = String.format("%06d", (int) (Long.parseLong(r.store.token().substring(0, 8), 16) % 1000000));
        r.session.resetEmail = email;
        r.session.resetCode = code;
        r.session.resetVerified = false;
        r.store.mailedCodes.put(email.toLowerCase(), code);
        System.err.println("[stubserver] check code for " + email + ": " + code);
        return Reply.ok();
    }

    private static Reply verifyCheckCode(Req r) {
        Store.Session s = r.session;
        if (s.resetCode == null || !r.b64("email").trim().equalsIgnoreCase(s.resetEmail)
                || !s.resetCode.equals(r.b64("check_code").trim())) {
            return Reply.fail(41, "wrong check code");
        }
        s.resetVerified = true;
        return Reply.ok();
    }

    private static Reply resetPassword(Req r) {
        Store.Session s = r.session;
        String password = r.b64("password");
        if (!s.resetVerified || !r.b64("email").trim().equalsIgnoreCase(s.resetEmail)) {
            return Reply.fail(1, "check code not verified");
        }
        Store.User u = r.store.findUser(s.resetEmail);
        if (u == null || password.isEmpty()) {
            return Reply.fail(38, "no account with this e-mail");
        }
        u.password = password;
        s.resetCode = null;
        s.resetVerified = false;
        return Reply.ok();
    }

    /** The comm post (feedback, help request, account deletion request): kept, answered in XML. */
    static String feedback(Store st, Map<String, String> p) {
        String xml = decode(p.get("comment"));
        if (xml.isEmpty()) {
            return "<ans><stat>fail</stat><msg>empty comment</msg><code>20</code></ans>";
        }
        Map<String, String> entry = new LinkedHashMap<String, String>();
        entry.put("mail", decode(p.get("mail")));
        entry.put("version", decode(p.get("version")));
        entry.put("content", tag(xml, "content"));
        entry.put("user_id", tag(xml, "user_id"));
        entry.put("comment", xml);
        st.feedback.add(entry);
        if (entry.get("content").startsWith("account:delete;")) {
            for (Store.User u : st.users.values()) {
                if (String.valueOf(u.id).equals(entry.get("user_id").trim()) || u.email.equalsIgnoreCase(entry.get("user_id").trim())) {
                    u.deleted = true;
                    for (Store.Session s : st.sessions.values()) {
                        if (s.user == u) {
                            s.user = null;
                        }
                    }
                }
            }
        }
        return "<ans><stat>succ</stat></ans>";
    }

    private static String decode(String b64) {
        try {
            return b64 == null ? "" : new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    /** The newest release: content update_info.json if present, else the client's own version (no update). */
    static String updateInfo(Store st, String userAgent, String base) {
        String published = st.contentText("update_info.json");
        if (published != null) {
            return published;
        }
        Matcher m = Pattern.compile("zzhanzi/([^;]*)-(\\d+);").matcher(userAgent);
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        boolean known = m.find();
        info.put("version_code", known ? Integer.parseInt(m.group(2)) : 0);
        info.put("version_name", known ? m.group(1) : "");
        info.put("version_size", "");
        info.put("update_content", "");
        info.put("apk_url", base + "/zzsync/public/apk/latest.apk");
        return Json.write(info);
    }

    /**
     * The default notebook hash file, gzip-compressed (the compress_file format the native
     * stand-in uses), made from the app's raw resource when the content folder has none.
     */
    static byte[] defaultHashFile(Store st, String path) throws java.io.IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".compress", "");
        File raw = new File("src/main/res/raw/" + name);
        File[] found = raw.getParentFile().listFiles((dir, n) -> n.startsWith(name));
        if (found == null || found.length == 0) {
            // The app ships one default hash (AppConstants.nbkHashRawId) and reads it for every note type.
            String version = name.substring(name.indexOf('_'));
            found = raw.getParentFile().listFiles((dir, n) -> n.contains(version));
        }
        if (found == null || found.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(Files.readAllBytes(found[0].toPath()));
        }
        return out.toByteArray();
    }
}
