/*
 * Stand-in server (stubs/server), written from the app's callers: the store behind every command.
 * Accounts, sessions, points, goods, quests, talk-room messages, questions and the blobs clients
 * PUT live in memory; with a data folder (StubServer.start(port, dataDir) or -Dstubserver.data)
 * blobs and uploads are also written there and read back. Read-only content (quest media, web
 * pages, configuration files) comes from the content folder (-Dstubserver.content, default
 * stubs/server/content).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    /** A session left idle this long is expired: commands needing a user then answer code 2. */
    static final long SESSION_IDLE_MS = 6 * 3600 * 1000L;

    final File contentDir;
    final File dataDir;
    final Map<Integer, User> users = new HashMap<Integer, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
    /** Signature to the one path it grants (PUT for uploads, GET for private notebook files). */
    final Map<String, String> putSigs = new HashMap<String, String>();
    final Map<String, String> getSigs = new HashMap<String, String>();
    final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    final List<String> uploads = new ArrayList<String>();
    final Map<String, List<Msg>> groups = new HashMap<String, List<Msg>>();
    final Map<Integer, Question> questions = new TreeMap<Integer, Question>();
    /** Last check code mailed per e-mail address (the stand-in's outbox). */
    final Map<String, String> mailedCodes = new HashMap<String, String>();
    final Map<String, String> lastPrices = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10001;
    private int nextMsgId = 1;
    private int nextQuestionId = 1;
    private int nextTag = 1;

    Store(File contentDir, File dataDir) {
        this.contentDir = contentDir;
        this.dataDir = dataDir;
    }

    static final class User {
        int id;
        String email;
        String password;
        String name = "";
        String phone = "";
        int gender;
        int points;
        boolean deleted;
        /** A new account starts in good standing: the talk room bars voices below 90 and warns at 96 or less. */
        int reputation = 100;
        final Set<Integer> goods = new LinkedHashSet<Integer>();
        final Set<Integer> missions = new LinkedHashSet<Integer>();
        final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
        /** Note type to the tag of the last finished notebook sync. */
        final Map<String, String> syncedTag = new HashMap<String, String>();
        /** Reward kind to the day it was last given. */
        final Map<String, String> dailyDone = new HashMap<String, String>();
        final Map<Integer, Quest> quests = new TreeMap<Integer, Quest>();
        final Set<String> openedScenes = new HashSet<String>();
        final Map<String, String> classSeats = new HashMap<String, String>();
        int nextVoiceId = 1;
        /** Question page id to the submitted answer, grade and state. */
        final Map<Integer, Map<String, Object>> answers = new HashMap<Integer, Map<String, Object>>();
    }

    static final class Gift {
        int id;
        String name;
        String reason;
        int points;
        int goodId;
        boolean opened;
    }

    static final class Session {
        String id;
        User user;
        long lastSeen;
        String noteType = "";
        String currentTag;
        String oldTag;
        String resetEmail;
        String resetCode;
        boolean resetVerified;
    }

    static final class Quest {
        int id;
        int versionCode;
        int gainPoint;
        long start;
        long open;
        long deadline;
        int daySteps;
        int stat = 1; // 1 active, 2 achieved, 3 given up
        int moveCount;
        int rewardDay = -1;
        final Set<Integer> rewardSteps = new HashSet<Integer>();
        String classInfo;
    }

    static final class Msg {
        int id;
        int userId;
        String group;
        int voiceId;
        int voiceLength;
        String time;
        String text = "";
        int type;
        int eventId;
        int likes;
        boolean banned;
        /** Teacher evaluations, JSON text {teacherKey:{eval_stat, eval_path, voice_length}}. */
        String misc = "";
        int up;
        int down;
        int comments;
        final Set<Integer> likedBy = new HashSet<Integer>();
        final Set<Integer> reportedBy = new HashSet<Integer>();
    }

    static final class Question {
        int id;
        int userId;
        int tag;
        int step;
        int msgStep;
        boolean closed;
        boolean deleted;
        String updateTime;
        Object content;
        final List<Object> comments = new ArrayList<Object>();
    }

    // ---- accounts ----

    User findUser(String email) {
        for (User u : users.values()) {
            if (!u.deleted && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User addUser(String email, String password, String name) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email.trim();
        u.password = password;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    Gift giveGift(User user, String name, String reason, int points, int goodId) {
        Gift g = new Gift();
        g.id = user.gifts.size() + 1;
        g.name = name;
        g.reason = reason;
        g.points = points;
        g.goodId = goodId;
        user.gifts.put(g.id, g);
        return g;
    }

    Session session(String id, long now) {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            s = new Session();
            s.id = id != null && id.matches("[0-9a-f]{8,64}") ? id : token();
            sessions.put(s.id, s);
        } else if (s.user != null && now - s.lastSeen > SESSION_IDLE_MS) {
            s.user = null;
        }
        s.lastSeen = now;
        return s;
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    String newTag() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + (nextTag++);
    }

    int newMsgId() {
        return nextMsgId++;
    }

    Question newQuestion(User u, int tag) {
        Question q = new Question();
        q.id = nextQuestionId++;
        q.userId = u.id;
        q.tag = tag;
        questions.put(q.id, q);
        return q;
    }

    List<Msg> group(String tag) {
        List<Msg> list = groups.get(tag);
        if (list == null) {
            list = new ArrayList<Msg>();
            groups.put(tag, list);
        }
        return list;
    }

    // ---- blobs ----

    /** A URL path clients may PUT to once the returned signature is appended as ?sig=. */
    String signPut(String path) {
        String sig = token();
        putSigs.put(sig, path);
        return sig;
    }

    String signGet(String path) {
        String sig = token();
        getSigs.put(sig, path);
        return sig;
    }

    void putBlob(String path, byte[] body) throws IOException {
        blobs.put(path, body);
        if (dataDir != null) {
            File f = new File(dataDir, "blobs" + path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
        }
    }

    byte[] blob(String path) throws IOException {
        byte[] b = blobs.get(path);
        if (b == null && dataDir != null) {
            File f = new File(dataDir, "blobs" + path);
            if (f.isFile()) {
                b = Files.readAllBytes(f.toPath());
                blobs.put(path, b);
            }
        }
        return b;
    }

    void removeBlob(String path) {
        blobs.remove(path);
        if (dataDir != null) {
            new File(dataDir, "blobs" + path).delete();
        }
    }

    /** Paths of the stored blobs that start with prefix. */
    List<String> blobsUnder(String prefix) {
        Set<String> found = new LinkedHashSet<String>();
        for (String p : blobs.keySet()) {
            if (p.startsWith(prefix)) {
                found.add(p);
            }
        }
        if (dataDir != null) {
            File[] files = new File(dataDir, "blobs" + prefix).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    found.add(prefix + files[i].getName());
                }
            }
        }
        return new ArrayList<String>(found);
    }

    void saveUpload(String name, byte[] body) throws IOException {
        uploads.add(name);
        if (dataDir != null) {
            File f = new File(dataDir, "uploads/" + uploads.size() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
        }
    }

    /** A read-only content file, or null. */
    File content(String relPath) {
        if (contentDir == null || relPath.contains("..")) {
            return null;
        }
        File f = new File(contentDir, relPath);
        return f.isFile() ? f : null;
    }

    String contentText(String relPath) {
        File f = content(relPath);
        try {
            return f == null ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
