/*
 * Stand-in server (stubs/server), written from the app's callers: question pages, voice talk
 * rooms and match-talk rooms, the quiz Q&A, video URLs, live rooms, the live calendar and the social board.
 * Callers: QuestSyncClient (fetch/post/like/ban group messages, question pages, quiz questions,
 * video and live commands) and SocialApi. Upload URLs are PUT URLs whose path is exactly the path
 * the app later GETs (AppUtils.getUserVoicePath / buildGroupVoiceMp3UrlV2, quiz image paths).
 */
package stubserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Cmd;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class SocialCmds {
    /** The salt AppUtils.hashSocialDirName appends before hashing voice folder names. */
    static final String SOCIAL_DIR_SALT = "SOCIAL_DIR_SALT_PLACEHOLDER";
    static final String SOCIAL_ROOT = "/zzsocialbase/";
    static final int UNCLOSED_QUESTION_LIMIT = 3;
    static final int PAGE_UPLOADS = 9;

    private SocialCmds() {
    }

    static void register(Map<String, Cmd> cmds) {
        registerQuestionPages(cmds);
        registerTalkRooms(cmds);
        registerQuiz(cmds);
        registerVideoAndLive(cmds);
        registerBoard(cmds);
    }

    static String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- question pages (exams and class answers) ----

    private static void registerQuestionPages(Map<String, Cmd> cmds) {
        cmds.put("get_question_page", r -> {
            int id = r.i("question_page_id", -1);
            String content = r.store.contentText("question_page/" + id + ".json");
            if (content == null) {
                return Reply.fail(110, "question page not open");
            }
            List<String> imgs = new ArrayList<String>();
            List<String> mp3s = new ArrayList<String>();
            String dir = "/quest/class-quest/answer/" + r.user().id + "/" + id + "/";
            for (int k = 0; k < PAGE_UPLOADS; k++) {
                imgs.add(r.putUrl(dir + "img" + k + ".jpg"));
                mp3s.add(r.putUrl(dir + "voice" + k + ".mp3"));
            }
            Map<String, Object> page = new LinkedHashMap<String, Object>();
            page.put("question_page_content", content);
            Map<String, Object> answer = r.user().answers.get(id);
            return Reply.ok().with("put_img_urls", imgs).with("put_mp3_urls", mp3s).with("question_page_data", page)
                    .with("user_answer_stat", answer == null ? "" : answer.get("stat"))
                    .with("user_answer_grade_point", answer == null ? 0 : answer.get("grade"))
                    .with("user_answer", answer == null ? "{\"user_answer_array\":[]}" : answer.get("answer"));
        });
        cmds.put("start_answer_question_page", r -> {
            Map<String, Object> answer = answer(r, r.i("question_page_id", -1));
            answer.put("started", PointCmds.now());
            answer.put("time_limit", r.i("page_time_limit", 0));
            answer.put("stat", "answering");
            return Reply.ok();
        });
        cmds.put("quest_set_auto_grade_question_page_answer", r -> {
            int id = r.i("question_page_id", -1);
            Map<String, Object> answer = answer(r, id);
            long limit = Json.num(answer.get("time_limit"), 0);
            if ("exam".equals(r.s("question_page_type")) && limit > 0
                    && PointCmds.now() > Json.num(answer.get("started"), 0) + limit + 60) {
                return Reply.fail(110, "exam time is over");
            }
            int grade = r.i("user_answer_grade_point", 0);
            answer.put("answer", r.b64("user_answer"));
            answer.put("grade", grade);
            answer.put("stat", "graded");
            Reply reply = Reply.ok().with("user_answer_stat", "graded");
            // each photo-review item (the JSON text of {text, photo_review_image_urls, quiz_key "page-item"})
            // becomes a Q&A question of the user's for the teacher's review; its id is the item's quiz id
            Object quizData = r.p.containsKey("quiz_data") ? Json.parse(r.b64("quiz_data")) : null;
            if (quizData instanceof List) {
                Map<String, Object> quizIds = new LinkedHashMap<String, Object>();
                for (Object text : (List<?>) quizData) {
                    Object item = text instanceof String ? Json.parse((String) text) : text;
                    if (item instanceof Map && ((Map<?, ?>) item).get("quiz_key") != null) {
                        Store.Question q = r.store.newQuestion(r.user(), 0);
                        q.content = item;
                        q.step = 1;
                        q.msgStep = 1;
                        q.updateTime = time();
                        quizIds.put(String.valueOf(((Map<?, ?>) item).get("quiz_key")), q.id);
                    }
                }
                reply.with("quiz_id_list", quizIds);
            }
            Store.Quest q = r.user().quests.get(r.i("quest_id", -1));
            if (grade > 0 && q != null && q.stat == 1) {
                int reward = PointCmds.stepReward(r, q, r.i("step_idx", 0), 5);
                reply.with("quest_gain_point", q.gainPoint).with("reward_point", reward).with("user_point", r.user().points);
            }
            return reply;
        });
    }

    private static Map<String, Object> answer(Req r, int pageId) {
        Map<String, Object> a = r.user().answers.get(pageId);
        if (a == null) {
            a = new LinkedHashMap<String, Object>();
            a.put("stat", "");
            a.put("grade", 0);
            a.put("answer", "{\"user_answer_array\":[]}");
            r.user().answers.put(pageId, a);
        }
        return a;
    }

    // ---- talk rooms ----

    /** The GET path of a talk-room recording (AppUtils.getUserVoicePath). */
    static String voicePath(int uid, int voiceId) {
        return SOCIAL_ROOT + "group_voice/" + uid + "/" + voiceId + "/"
                + Store.md5(uid + "-user-voice-" + voiceId + SOCIAL_DIR_SALT) + ".mp3";
    }

    /** The GET path of one match-talk line (AppUtils.buildGroupVoiceMp3UrlV2). */
    static String linePath(int uid, int gid, int line) {
        return SOCIAL_ROOT + "group_voice/" + uid + "/" + gid + "/R" + line + "-"
                + Store.md5(uid + "-user-voice-" + gid + SOCIAL_DIR_SALT) + ".mp3";
    }

    private static Map<String, Object> msg(Req r, Store.Msg m, boolean withText) {
        Store.User u = r.store.users.get(m.userId);
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("msg_id", m.id);
        j.put("user_id", m.userId);
        j.put("user_gender", u == null ? 0 : u.gender);
        j.put("user_voice_id", m.voiceId);
        j.put("user_name", u == null ? "" : u.name);
        j.put("msg_time", m.time);
        j.put("voice_length", m.voiceLength);
        j.put("group_tag", m.group);
        j.put("msg_like", m.likes);
        j.put("msg_misc", m.misc);
        if (withText) {
            j.put("msg_text", m.text);
            j.put("msg_type", m.type);
        }
        return j;
    }

    private static Reply likeNumbers(Req r, String group, Reply reply) {
        int inGroup = 0;
        int total = 0;
        boolean posted = false;
        boolean evaluated = false;
        for (List<Store.Msg> list : r.store.groups.values()) {
            for (Store.Msg m : list) {
                if (m.userId == r.user().id) {
                    total += m.likes;
                    inGroup += m.group.equals(group) ? m.likes : 0;
                    posted |= m.group.equals(group);
                }
                evaluated |= m.group.equals(group) && m.likedBy.contains(r.user().id);
            }
        }
        // -1: the user has no voice in this group yet (the app lets such a user send one)
        return reply.with("user_group_like_num", posted ? inGroup : -1).with("user_total_group_like_num", total)
                .with("user_group_reputation", r.user().reputation).with("group_eval_stat", evaluated ? 1 : 0);
    }

    private static Reply nextVoice(Req r, Reply reply) {
        return reply.with("next_user_voice_id", r.user().nextVoiceId)
                .with("next_user_voice_url", r.putUrl(voicePath(r.user().id, r.user().nextVoiceId)));
    }

    /** Likes each listed message of group once per user (never one's own); like_detail = {"msg_list":[{msg_id,...}]}. */
    private static void like(Req r, String group, Object detail) {
        Object list = detail instanceof Map ? ((Map<?, ?>) detail).get("msg_list") : null;
        if (!(list instanceof List)) {
            return;
        }
        for (Object o : (List<?>) list) {
            long id = o instanceof Map ? Json.num(((Map<?, ?>) o).get("msg_id"), -1) : -1;
            for (Store.Msg m : r.store.group(group)) {
                if (m.id == id && m.userId != r.user().id && m.likedBy.add(r.user().id)) {
                    m.likes++;
                    Store.User author = r.store.users.get(m.userId);
                    if (author != null) {
                        author.reputation++;
                    }
                }
            }
        }
    }

    /** A paid report: the reporter pays price and the message is hidden from the room. */
    private static Reply ban(Req r) {
        int price = Math.max(0, r.i("price", 10));
        Store.Msg target = null;
        for (Store.Msg m : r.store.group(r.s("group_tag"))) {
            target = m.id == r.i("msg_id", -1) ? m : target;
        }
        if (target == null) {
            return Reply.fail(1, "no such message");
        }
        if (price > r.user().points) {
            return Reply.fail(1, "not enough points");
        }
        if (target.reportedBy.add(r.user().id)) {
            r.user().points -= price;
            target.banned = true;
        }
        return Reply.ok().with("user_point", r.user().points).with("cost_point", price);
    }

    private static void registerTalkRooms(Map<String, Cmd> cmds) {
        cmds.put("get_group_msgs", r -> {
            List<Object> msgs = new ArrayList<Object>();
            for (Store.Msg m : r.store.group(r.s("group_tag"))) {
                if (!m.banned && m.type == 0 && m.eventId == r.i("data_group_id", 0)) {
                    msgs.add(msg(r, m, false));
                }
            }
            return likeNumbers(r, r.s("group_tag"), nextVoice(r, Reply.ok())).with("msgs", msgs);
        });
        cmds.put("fresh_current_voice_url", r -> nextVoice(r, Reply.ok()));
        cmds.put("post_group_voice", r -> {
            int voiceId = r.i("user_voice_id", 0);
            if (voiceId > 0 && r.store.blob(voicePath(r.user().id, voiceId)) == null) {
                return Reply.fail(404, "voice not uploaded");
            }
            Store.Msg m = new Store.Msg();
            m.id = r.store.newMsgId();
            m.userId = r.user().id;
            m.group = r.s("group_tag");
            m.voiceId = voiceId;
            m.voiceLength = r.i("voice_length", 0);
            m.eventId = r.i("data_group_id", 0);
            m.time = time();
            m.text = r.s("asr_rating");
            r.store.group(m.group).add(m);
            if (voiceId >= r.user().nextVoiceId) {
                r.user().nextVoiceId = voiceId + 1;
            }
            return nextVoice(r, Reply.ok()).with("msg_id", m.id).with("msg_time", m.time);
        });
        cmds.put("get_group_eval_msgs_v2", r -> {
            List<Store.Msg> sorted = new ArrayList<Store.Msg>(r.store.group(r.s("group_tag")));
            sorted.sort((a, b) -> b.likes - a.likes);
            List<Object> msgs = new ArrayList<Object>();
            for (Store.Msg m : sorted) {
                if (!m.banned && m.type == 0) {
                    msgs.add(msg(r, m, false));
                }
            }
            return Reply.ok().with("eval_msgs", msgs);
        });
        cmds.put("get_group_msgs_from_teacher", r -> {
            List<Object> msgs = new ArrayList<Object>();
            for (Store.Msg m : r.store.group(r.s("group_tag"))) {
                if (!m.misc.isEmpty()) {
                    msgs.add(msg(r, m, false));
                }
            }
            return Reply.ok().with("msgs", msgs);
        });
        cmds.put("get_my_group_teacher_eval_msgs", r -> {
            List<Object> msgs = new ArrayList<Object>();
            for (List<Store.Msg> list : r.store.groups.values()) {
                for (Store.Msg m : list) {
                    if (m.userId == r.user().id && !m.misc.isEmpty()) {
                        msgs.add(msg(r, m, false));
                    }
                }
            }
            return Reply.ok().with("msgs", msgs);
        });
        cmds.put("get_user_group_like_num", r -> likeNumbers(r, r.s("group_tag"), Reply.ok()));
        cmds.put("get_user_like_detail", r -> {
            Set<Integer> likers = new LinkedHashSet<Integer>();
            for (List<Store.Msg> list : r.store.groups.values()) {
                for (Store.Msg m : list) {
                    if (m.userId == r.user().id) {
                        likers.addAll(m.likedBy);
                    }
                }
            }
            List<Object> detail = new ArrayList<Object>();
            for (int id : likers) {
                Map<String, Object> u = new LinkedHashMap<String, Object>();
                u.put("user_name", r.store.users.containsKey(id) ? r.store.users.get(id).name : "");
                detail.add(u);
            }
            return Reply.ok().with("user_like_detail", detail);
        });
        cmds.put("user_like_group_msgs", r -> {
            like(r, r.s("group_tag"), Json.parse(r.b64("like_detail")));
            return Reply.ok();
        });
        cmds.put("user_like_match_group_msgs", r -> {
            like(r, r.s("group_tag"), Json.parse(r.b64("like_detail")));
            return Reply.ok();
        });
        cmds.put("user_ban_group_msg", SocialCmds::ban);
        cmds.put("user_ban_match_group_msg", SocialCmds::ban);
        cmds.put("get_group_match_message_with_my_part", r -> {
            int event = r.i("event_id", 0);
            List<String> urls = new ArrayList<String>();
            if ("true".equals(r.s("is_put"))) {
                for (int line = 0; line < r.i("line_cnt", 0); line++) {
                    urls.add(r.putUrl(linePath(r.user().id, r.user().nextVoiceId, line)));
                }
            }
            Object mine = null;
            List<Object> msgs = new ArrayList<Object>();
            for (Store.Msg m : r.store.group(r.s("group_tag"))) {
                if ((m.type == 1 || m.type == 4) && m.eventId == event && !m.banned) {
                    if (m.userId == r.user().id) {
                        mine = msg(r, m, true);
                    } else {
                        msgs.add(msg(r, m, true));
                    }
                }
            }
            return likeNumbers(r, r.s("group_tag"), Reply.ok()).with("next_user_voice_id", r.user().nextVoiceId)
                    .with("put_role_urls", urls).with("my_msg", mine).with("msgs", msgs);
        });
        cmds.put("post_group_match_part_voice", r -> {
            Map<String, Object> data = Json.object(r.b64("json_match_data"));
            Store.Msg m = null;
            for (Store.Msg x : r.store.group(r.s("group_tag"))) {
                m = (x.type == 1 || x.type == 4) && x.eventId == r.i("event_id", 0) && x.userId == r.user().id ? x : m;
            }
            if (m == null) {
                m = new Store.Msg();
                m.id = r.store.newMsgId();
                m.userId = r.user().id;
                m.group = r.s("group_tag");
                m.type = 1;
                m.eventId = r.i("event_id", 0);
                m.voiceId = r.user().nextVoiceId;
                r.store.group(m.group).add(m);
            }
            m.voiceLength = r.i("user_voice_id", 0);
            m.time = time();
            m.text = Json.write(data.get("role_data"));
            like(r, m.group, data.get("like_detail"));
            if ("true".equals(r.s("is_complete")) && m.voiceId == r.user().nextVoiceId) {
                r.user().nextVoiceId++;
            }
            // a published (complete) part is the app's msg_type 4
            m.type = "true".equals(r.s("is_complete")) ? 4 : m.type;
            return Reply.ok();
        });
        cmds.put("get_today_group_match_event", r -> {
            // Event files live in the content folder quest/dailyQuest/matchTalk/<group_tag>/; today's is named yyyyMMdd*.
            String dir = "quest/dailyQuest/matchTalk/" + r.s("group_tag").replaceAll("[^A-Za-z0-9_-]", "") + "/";
            File[] files = r.store.contentDir == null ? null : new File(r.store.contentDir, dir).listFiles(File::isFile);
            if (files == null || files.length == 0) {
                return Reply.fail(110, "no match event today");
            }
            Arrays.sort(files);
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            File today = files[files.length - 1];
            List<String> urls = new ArrayList<String>();
            for (File f : files) {
                urls.add(r.base + "/" + dir + f.getName());
                today = f.getName().startsWith(day) ? f : today;
            }
            return Reply.ok().with("url", r.base + "/" + dir + today.getName()).with("urls", urls);
        });
        cmds.put("match_group_like_gain_point", r -> {
            int reward = PointCmds.daily(r, "match:" + r.s("book_id") + ":" + r.s("level") + ":" + r.s("gain_type")) ? 10 : 0;
            r.user().points += reward;
            return Reply.ok().with("reward_point", reward).with("user_point", r.user().points);
        });
    }

    // ---- quiz Q&A ----

    private static Map<String, Object> info(Store.Question q) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("question_id", q.id);
        m.put("question_next_step", q.step);
        m.put("msg_data_step", q.msgStep);
        m.put("question_update_time", q.updateTime);
        return m;
    }

    private static Map<String, Object> full(Req r, Store.Question q) {
        Store.User u = r.store.users.get(q.userId);
        Map<String, Object> m = info(q);
        m.put("user_id", q.userId);
        m.put("user_name", u == null ? "" : u.name);
        m.put("user_gender", u == null ? 0 : u.gender);
        m.put("teacher_id", 0);
        m.put("question_tag", q.tag);
        m.put("question_type", 0);
        m.put("question_stat", q.closed ? 2 : 1);
        Map<String, Object> control = new LinkedHashMap<String, Object>();
        control.put("control_type", "");
        control.put("control_message", "");
        control.put("user_update_time", q.updateTime);
        m.put("question_control", Json.write(control));
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("message_data", q.content);
        m.put("question_content", Json.write(content));
        Map<String, Object> comments = new LinkedHashMap<String, Object>();
        comments.put("comment_list", q.comments);
        m.put("question_comment_content", Json.write(comments));
        return m;
    }

    private static Object msgData(String text) {
        Object parsed = Json.parse(text);
        if (parsed instanceof Map) {
            return parsed;
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("text", text);
        return m;
    }

    private interface QuestionCmd {
        Reply run(Req r, Store.Question q);
    }

    /** The user's own question at the step the client last saw, else a failure. */
    private static Cmd own(QuestionCmd body) {
        return r -> {
            Store.Question q = r.store.questions.get(r.i("question_id", -1));
            if (q == null || q.deleted) {
                return Reply.fail(1, "no such question");
            }
            if (q.step != r.i("question_next_step", -1)) {
                return Reply.fail(1, "question changed, please reload");
            }
            Reply reply = body.run(r, q);
            if (!reply.failed()) {
                q.step++;
                q.updateTime = time();
                reply.with("question_info", info(q));
            }
            return reply;
        };
    }

    private static List<Object> questions(Req r, Boolean closed, String before) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Question q : r.store.questions.values()) {
            if (q.userId == r.user().id && !q.deleted && (closed == null || q.closed == closed)
                    && (before.isEmpty() || q.updateTime.compareTo(before) < 0)) {
                list.add(full(r, q));
            }
        }
        return list;
    }

    /** The coins a question costs (content quiz_config.json: {"cost_point": n}); 0 without it. */
    private static int questionCost(Req r) {
        Object cost = Json.object(r.store.contentText("quiz_config.json")).get("cost_point");
        return cost instanceof Number ? ((Number) cost).intValue() : 0;
    }

    private static void registerQuiz(Map<String, Cmd> cmds) {
        cmds.put("post_quiz_question", r -> {
            int cost = questionCost(r);
            if (questions(r, Boolean.FALSE, "").size() >= UNCLOSED_QUESTION_LIMIT || cost > r.user().points) {
                return Reply.ok().with("post_result", "fail").with("user_point", r.user().points);
            }
            r.user().points -= cost;
            Store.Question q = r.store.newQuestion(r.user(), r.i("question_tag", 0));
            q.content = msgData(r.b64("question_msg_data"));
            q.step = 1;
            q.msgStep = 1;
            q.updateTime = time();
            // Photos of a new question were uploaded under question id 0; they belong to it now.
            String dir = SOCIAL_ROOT + "quiz_question/questions/" + r.user().id + "/";
            for (String path : r.store.blobsUnder(dir + "0/")) {
                r.store.putBlob(dir + q.id + path.substring(path.lastIndexOf('/')), r.store.blob(path));
                r.store.removeBlob(path);
            }
            return Reply.ok().with("post_result", "succ").with("question_info", info(q)).with("user_point", r.user().points);
        });
        cmds.put("update_quiz_question", own((r, q) -> {
            if (q.userId != r.user().id || q.closed) {
                return Reply.fail(1, "question cannot be changed");
            }
            q.content = msgData(r.b64("question_msg_data"));
            q.tag = r.i("question_tag", q.tag);
            q.msgStep++;
            return Reply.ok();
        }));
        cmds.put("insert_user_comment", own((r, q) -> {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("teacher_id", 0);
            c.put("user_id", r.user().id);
            c.put("user_name", r.b64("user_name"));
            c.put("msg_data", msgData(r.b64("comment_msg_data")));
            q.comments.add(c);
            q.msgStep++;
            return Reply.ok();
        }));
        cmds.put("close_quiz_question", own((r, q) -> {
            if (q.userId != r.user().id) {
                return Reply.fail(1, "not your question");
            }
            q.closed = true;
            return Reply.ok();
        }));
        cmds.put("delete_quiz_question", own((r, q) -> {
            if (q.userId != r.user().id) {
                return Reply.fail(1, "not your question");
            }
            q.deleted = true;
            return Reply.ok();
        }));
        cmds.put("get_my_quiz_questions", r -> Reply.ok().with("my_questions",
                questions(r, null, r.s("before_question_update_time"))));
        cmds.put("get_my_quiz_question_list", r -> Reply.ok().with("my_unclosed_questions", questions(r, Boolean.FALSE, ""))
                .with("my_closed_questions", questions(r, Boolean.TRUE, ""))
                .with("unclosed_question_limit", UNCLOSED_QUESTION_LIMIT).with("cost_point", questionCost(r))
                .with("quiz_auth", ""));
        cmds.put("get_quiz_question_detail", r -> {
            Store.Question q = r.store.questions.get(r.i("question_id", -1));
            return q == null || q.deleted ? Reply.fail(1, "no such question") : Reply.ok().with("question_info", full(r, q));
        });
        cmds.put("get_quiz_question_post_auth", r -> {
            List<String> urls = new ArrayList<String>();
            List<String> keys = new ArrayList<String>();
            int count = Math.max(0, Math.min(9, r.i("img_cnt", 0)));
            for (int k = 0; k < count; k++) {
                String key = r.i("question_next_step", 0) + "-" + r.store.token().substring(0, 8) + ".jpg";
                keys.add(key);
                urls.add(r.putUrl(SOCIAL_ROOT + "quiz_question/questions/" + r.user().id + "/"
                        + Math.max(0, r.i("question_id", 0)) + "/" + key));
            }
            return Reply.ok().with("put_img_urls", urls).with("put_img_keys", keys);
        });
    }

    // ---- video and live ----

    private static Reply video(Req r) {
        int id = r.i("vdata_id", -1);
        File[] files = r.store.contentDir == null ? null : new File(r.store.contentDir, "video")
                .listFiles((d, n) -> n.startsWith(id + "."));
        String name = files == null || files.length == 0 ? sharedClip(r.store, id) : files[0].getName();
        if (name == null) {
            return Reply.fail(404, "video not found");
        }
        return Reply.ok().with("is_user_visible", "true").with("vdata_url", r.base + "/video/" + name);
    }

    /** The clip that video/clips.json (clip file name -> the vdata ids it serves) names for the id, or null. */
    private static String sharedClip(Store store, int id) {
        for (Map.Entry<String, Object> clip : Json.object(store.contentText("video/clips.json")).entrySet()) {
            if (clip.getValue() instanceof List && store.content("video/" + clip.getKey()) != null
                    && ((List<?>) clip.getValue()).stream().anyMatch(v -> Json.num(v, -1) == id)) {
                return clip.getKey();
            }
        }
        return null;
    }

    private static void registerVideoAndLive(Map<String, Cmd> cmds) {
        cmds.put("get_video_url_of_vdata", SocialCmds::video);
        cmds.put("get_video_url_by_quest", r -> r.user().quests.containsKey(r.i("quest_id", -1))
                ? video(r) : Reply.fail(110, "quest not taken"));
        cmds.put("get_live_event_info", r -> {
            Map<String, Object> event = Json.object(r.store.contentText("live/" + r.i("live_event_id", -1) + ".json"));
            if (event.isEmpty()) {
                return Reply.fail(110, "live event not found");
            }
            Reply reply = Reply.ok();
            reply.putAll(event);
            return reply.with("live_event_stat", Json.num(event.get("live_event_stat"), 0));
        });
        cmds.put("send_live_room_group_message", r -> {
            Store.Msg m = new Store.Msg();
            m.id = r.store.newMsgId();
            m.userId = r.user().id;
            m.group = "live:" + r.s("group_tag");
            m.text = r.b64("message");
            m.time = time();
            m.type = 2;
            r.store.group(m.group).add(m);
            return Reply.ok();
        });
        Cmd room = r -> {
            Map<String, Object> data = Json.object(r.store.contentText("live/room_" + r.s("roomid").replaceAll("\\D", "") + ".json"));
            Reply reply = new Reply();
            if (data.isEmpty()) {
                return reply.with("errorCode", 1).with("errorInfo", "room not found");
            }
            if ("getsig".equals(r.s("cmd"))) {
                data.put("user_sig", Store.md5(r.s("userid") + ":" + r.s("roomid") + ":" + r.session.id));
                data.put("talk_banned_list", new ArrayList<Object>());
                data.put("enter_banned_list", new ArrayList<Object>());
            }
            return reply.with("errorCode", 0).with("errorInfo", "").with("data", data);
        };
        cmds.put("get_live_play_url", room);
        cmds.put("getsig", room);
    }

    /**
     * The push file live_calendar.json: each event it lists by live_event_id, as live/<id>.json holds it, held
     * weekly: its plan times move by whole weeks into this week (Monday first, China time), the week the app's
     * calendar shows.
     */
    static String liveCalendar(Store st) {
        Object listed = Json.object(st.contentText("push/live_calendar.json")).get("live_event_list");
        List<Object> events = new ArrayList<Object>();
        java.time.ZoneId china = java.time.ZoneId.of("Asia/Shanghai");
        java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
        java.time.LocalDate monday = java.time.LocalDate.now(china).with(java.time.DayOfWeek.MONDAY);
        for (Object entry : listed instanceof List ? (List<?>) listed : new ArrayList<Object>()) {
            Object id = entry instanceof Map ? ((Map<?, ?>) entry).get("live_event_id") : null;
            Map<String, Object> event = Json.object(st.contentText("live/" + Json.num(id, -1) + ".json"));
            Object detail = event.get("live_event_detail");
            Object display = detail instanceof Map ? ((Map<?, ?>) detail).get("display_info") : null;
            if (!(display instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> times = (Map<String, Object>) display;
            java.time.LocalDateTime start = java.time.LocalDateTime.parse(String.valueOf(times.get("plan_start_time")), f);
            long weeks = java.time.temporal.ChronoUnit.WEEKS.between(start.toLocalDate().with(java.time.DayOfWeek.MONDAY), monday);
            for (String key : new String[]{"plan_start_time", "plan_end_time"}) {
                times.put(key, java.time.LocalDateTime.parse(String.valueOf(times.get(key)), f).plusWeeks(weeks).format(f));
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("live_event_id", Json.num(id, -1));
            m.put("live_event_update_time", event.get("live_event_update_time"));
            m.put("live_event_detail", detail);
            events.add(m);
        }
        Map<String, Object> calendar = new LinkedHashMap<String, Object>();
        calendar.put("live_event_list", events);
        return Json.write(calendar);
    }

    // ---- social board (SocialApi) ----

    private static void registerBoard(Map<String, Cmd> cmds) {
        cmds.put("get_topic_list", r -> {
            Object topics = Json.parse(r.store.contentText("social_topics.json"));
            return Reply.ok().with("topic_list", topics instanceof List ? topics : new ArrayList<Object>());
        });
        cmds.put("get_messages", r -> {
            List<Object> msgs = new ArrayList<Object>();
            for (Store.Msg m : r.store.group("topic:" + r.i("topic_id", -1))) {
                Map<String, Object> j = msg(r, m, false);
                j.put("msg", m.text);
                j.put("up_num", m.up);
                j.put("down_num", m.down);
                j.put("comment_num", m.comments);
                j.putAll(badges(r, m.userId));
                j.put("user_head_img_url", "");
                msgs.add(j);
            }
            return Reply.ok().with("msgs", msgs);
        });
        cmds.put("post_message", r -> {
            Store.Msg m = new Store.Msg();
            m.id = r.store.newMsgId();
            m.userId = r.user().id;
            m.group = "topic:" + r.i("topic_id", -1);
            m.text = java.net.URLDecoder.decode(r.s("msg"), "UTF-8");
            m.time = time();
            r.store.group(m.group).add(m);
            return Reply.ok().with("msg_id", String.valueOf(m.id));
        });
        cmds.put("post_text_comment", r -> {
            Store.Msg target = boardMsg(r);
            if (target == null) {
                return Reply.fail(1, "no such message");
            }
            target.comments++;
            return Reply.ok().with("comment_id", target.comments);
        });
        cmds.put("vote_up", r -> vote(r, true));
        cmds.put("vote_down", r -> vote(r, false));
        cmds.put("get_user_badges", r -> {
            Reply reply = Reply.ok();
            for (Map.Entry<String, Object> e : badges(r, r.user().id).entrySet()) {
                reply.with(e.getKey().replace("_num", "_detail"), String.valueOf(e.getValue()));
            }
            return reply;
        });
        cmds.put("get_user_page_infos", r -> {
            Store.User u = r.store.users.get(r.i("quest_user_id", -1));
            if (u == null) {
                return Reply.fail(1, "no such user");
            }
            Map<String, Object> social = new LinkedHashMap<String, Object>();
            social.put("user_social_infos", "");
            social.put("user_head_img_url", "");
            Map<String, Object> game = new LinkedHashMap<String, Object>(badges(r, u.id));
            game.put("user_reputation", u.reputation);
            for (String level : new String[] {"gold", "silver", "bronze"}) {
                game.put(level + "_badge_detail", String.valueOf(game.get(level + "_badge_num")));
            }
            return Reply.ok().with("user_id", u.id).with("user_name", u.name).with("user_social_infos", social)
                    .with("user_game_infos", game);
        });
        cmds.put("increase_user_reputation_with_reason", r -> {
            r.user().reputation += r.i("reputation_change", 0);
            return Reply.ok();
        });
        cmds.put("quest_badge_for_user", r -> {
            r.user().dailyDone.put("badge:" + r.s("badge_alias"), PointCmds.today());
            return Reply.ok();
        });
    }

    /** Badge counts: the user's achieved quests (gold) and earned badge requests. */
    private static Map<String, Object> badges(Req r, int userId) {
        Store.User u = r.store.users.get(userId);
        int gold = 0;
        int silver = 0;
        if (u != null) {
            for (Store.Quest q : u.quests.values()) {
                gold += q.stat == 2 ? 1 : 0;
            }
            for (String k : u.dailyDone.keySet()) {
                silver += k.startsWith("badge:") ? 1 : 0;
            }
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("gold_badge_num", gold);
        m.put("silver_badge_num", silver);
        m.put("bronze_badge_num", u == null ? 0 : u.missions.size());
        return m;
    }

    private static Store.Msg boardMsg(Req r) {
        for (Map.Entry<String, List<Store.Msg>> e : r.store.groups.entrySet()) {
            for (Store.Msg m : e.getValue()) {
                if (e.getKey().startsWith("topic:") && m.id == r.i("msg_id", -1)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Reply vote(Req r, boolean up) {
        Store.Msg m = boardMsg(r);
        if (m == null) {
            return Reply.fail(1, "no such message");
        }
        if (m.likedBy.add(r.user().id)) {
            if (up) {
                m.up++;
            } else {
                m.down++;
            }
        }
        return Reply.ok();
    }
}
