/*
 * Stand-in server (stubs/server), written from the app's callers: points, rewards, gifts, goods,
 * the purchase gate and quests. Callers: module/SyncClient (XML point commands, gifts, prices),
 * QuestSyncClient (quests, classes, question pages, good_sign). Quest rules follow the app's own
 * in-process LocalQuestServer (day boundary 03:00, the same step rewards and badge thresholds).
 * Payment commands never grant a purchase.
 */
package stubserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Cmd;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class PointCmds {
    /** Star and metal level values of the app's offline tables (SyncClient.getStarUpgradeCost / getMetalUpgradeCost). */
    private static final int[] STAR = {0, 5, 15, 35};
    private static final int[] METAL = {0, 0, 5, 15};
    private static final int HEART_COST = 10;
    private static final int SCENE_COST = 10;
    private static final int MAX_OFFLINE_POINT = 200;
    private static final int NEW_USER_POINTS = 200;

    private PointCmds() {
    }

    static void register(Map<String, Cmd> cmds) {
        cmds.put("get_point", r -> Reply.ok().with("current_point", r.user().points));
        cmds.put("sync_point", r -> {
            r.user().points += Math.max(0, Math.min(MAX_OFFLINE_POINT, r.i("offline_point", 0)));
            return Reply.ok().with("current_point", r.user().points);
        });
        cmds.put("daily_check", r -> reward(r, daily(r, "daily_check") ? 10 : 0));
        cmds.put("daily_keep_promise", r -> reward(r, daily(r, "daily_keep_promise") ? 20 : 0));
        cmds.put("review_reward", r -> reward(r, daily(r, "review_reward") ? 5 : 0));
        cmds.put("share_reward", r -> reward(r, daily(r, "share_reward") ? 10 : 0));
        cmds.put("star_reward", r -> reward(r, rise(STAR, r.i("old_star_level", 0), r.i("star_level", 0))));
        cmds.put("metal_reward", r -> reward(r, rise(METAL, r.i("old_metal_level", 0), r.i("metal_level", 0))));
        cmds.put("star_and_metal_reward", r -> reward(r, rise(STAR, r.i("old_star_level", 0), r.i("star_level", 0))
                + rise(METAL, r.i("old_metal_level", 0), r.i("metal_level", 0))));
        cmds.put("mission_reward", PointCmds::missionReward);
        cmds.put("increase_heart", r -> spend(r, HEART_COST));
        cmds.put("open_scene", PointCmds::openScene);
        cmds.put("open_scene_list", PointCmds::openSceneList);
        cmds.put("user_open_gift", PointCmds::openGift);
        cmds.put("request_reward_advance", r -> pointReward(r, daily(r, "advance:" + r.s("reward_type")) ? 10 : 0));
        cmds.put("small_card_message_reading_reward",
                r -> pointReward(r, daily(r, "card:" + r.s("card_type") + r.s("card_id")) ? 5 : 0));
        cmds.put("direct_cost_point", r -> {
            int cost = Math.max(0, r.i("cost_point", 0));
            boolean ok = cost <= r.user().points;
            r.user().points -= ok ? cost : 0;
            return Reply.ok().with("cmd_result", ok ? "succ" : "fail").with("user_point", r.user().points).with("cost_point", cost);
        });
        registerGoods(cmds);
        registerQuests(cmds);
    }

    /** Day key with the app's 03:00 boundary. */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
    }

    /** True the first time kind is asked for today; records it. */
    static boolean daily(Req r, String kind) {
        String day = today();
        return !day.equals(r.user().dailyDone.put(kind, day));
    }

    private static int rise(int[] table, int from, int to) {
        int a = table[Math.max(0, Math.min(table.length - 1, from))];
        int b = table[Math.max(0, Math.min(table.length - 1, to))];
        return Math.max(0, b - a);
    }

    private static Reply reward(Req r, int points) {
        r.user().points += points;
        return Reply.ok().with("current_point", r.user().points).with("increase_point", points);
    }

    private static Reply pointReward(Req r, int points) {
        r.user().points += points;
        return Reply.ok().with("reward_point", points).with("user_point", r.user().points);
    }

    /** Mission 1 (today's review) pays once a day, every other mission once (points as the app describes them). */
    private static Reply missionReward(Req r) {
        int id = r.i("mission_id", 0);
        if (id <= 0) {
            return Reply.fail(101, "invalid mission id");
        }
        if (id == 1) {
            return reward(r, daily(r, "mission:1") ? 15 : 0);
        }
        return reward(r, r.user().missions.add(id) ? 20 : 0);
    }

    private static Reply spend(Req r, int cost) {
        boolean ok = r.user().points >= cost;
        r.user().points -= ok ? cost : 0;
        return Reply.ok().with("cmd_result", ok ? "succ" : "fail").with("current_point", r.user().points)
                .with("cost_point", cost);
    }

    private static Reply openScene(Req r) {
        String key = r.b64("bookname") + "#" + r.s("sceneIdx");
        int cost = r.user().openedScenes.contains(key) ? 0 : SCENE_COST;
        Reply reply = spend(r, cost);
        if ("succ".equals(reply.get("cmd_result"))) {
            r.user().openedScenes.add(key);
        }
        return reply.with("sceneIdx", r.s("sceneIdx")).with("bookname", r.b64("bookname"));
    }

    private static Reply openSceneList(Req r) {
        String book = r.b64("bookname");
        Object list = Json.object(r.b64("scene_info")).get("scene_list");
        List<String> keys = new ArrayList<String>();
        if (list instanceof List) {
            for (Object id : (List<?>) list) {
                String key = book + "#" + Json.num(id, -1);
                if (!r.user().openedScenes.contains(key) && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        Reply reply = spend(r, SCENE_COST * keys.size());
        if ("succ".equals(reply.get("cmd_result"))) {
            r.user().openedScenes.addAll(keys);
        }
        return reply.with("bookname", book);
    }

    private static Reply openGift(Req r) {
        Store.Gift g = r.user().gifts.get(r.i("user_gift_id", -1));
        if (g == null || g.opened) {
            return Reply.fail(101, "invalid prize id");
        }
        g.opened = true;
        r.user().points += g.points;
        if (g.goodId > 0) {
            r.user().goods.add(g.goodId);
        }
        return Reply.ok().with("current_point", r.user().points)
                .with("purchased_good_id_list", new ArrayList<Integer>(r.user().goods));
    }

    /** The new-user reward the app announces at registration (200 coins), waiting as a gift until user_open_gift. */
    static void giveNewUserGift(Req r, Store.User u) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("pop_title", "金币+" + NEW_USER_POINTS);
        info.put("pop_msg", "新用户奖励，获得" + NEW_USER_POINTS + "金币。");
        info.put("ui_gift_name", "新用户礼包");
        r.store.giveGift(u, "new_user", Json.write(info), NEW_USER_POINTS, 0);
    }

    // ---- goods and the purchase gate ----

    /** The catalog (content goods.json): {"<good_id>": {name, price, discontinued, classes:{key:{...}}}}. */
    private static Map<String, Object> good(Req r, String goodId) {
        Object g = Json.object(r.store.contentText("goods.json")).get(goodId);
        return g instanceof Map ? Json.object(Json.write(g)) : null;
    }

    private static Map<String, Object> classes(Map<String, Object> good) {
        return good == null ? new LinkedHashMap<String, Object>() : Json.object(Json.write(good.get("classes")));
    }

    private static void registerGoods(Map<String, Cmd> cmds) {
        cmds.put("confirm_user_should_purchase", r -> {
            Map<String, Object> good = good(r, r.s("good_id"));
            if (good != null && Boolean.TRUE.equals(good.get("discontinued"))) {
                return Reply.fail(100, "product discontinued");
            }
            r.store.lastPrices.put(r.s("good_id"), r.s("price"));
            boolean free = r.s("price").trim().matches("0*(\\.0*)?") && !r.s("price").trim().isEmpty();
            boolean owned = r.user().goods.contains(r.i("good_id", -1)) || r.user().goods.contains(r.i("total_good_id", -1));
            if (free && !owned) {
                r.user().goods.add(r.i("good_id", -1));
            }
            return Reply.ok().with("should_purchase", !free && !owned);
        });
        cmds.put("get_good_price", r -> {
            Map<String, Object> good = good(r, r.s("good_id"));
            String price = good != null && good.get("price") != null ? String.valueOf(good.get("price"))
                    : r.store.lastPrices.containsKey(r.s("good_id")) ? r.store.lastPrices.get(r.s("good_id")) : "";
            return Reply.ok().with("should_purchase", !r.user().goods.contains(r.i("good_id", -1))).with("good_price", price);
        });
        cmds.put("good_sign", r -> {
            // An order string for the pay stand-in; signing grants nothing, only a paid notify would.
            StringBuilder order = new StringBuilder("good_type=").append(r.s("good_type"));
            for (Map.Entry<String, Object> e : Json.object(r.b64("good_sign_info")).entrySet()) {
                order.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
            return Reply.ok().with("response", order.append("&sign_type=none").toString());
        });
        cmds.put("is_class_sale_open", r -> {
            boolean open = false;
            for (Object c : classes(good(r, r.s("good_id"))).values()) {
                Map<String, Object> m = Json.object(Json.write(c));
                open |= "open".equals(m.get("stat")) && Json.num(m.get("num"), 0) < Json.num(m.get("limit"), 0);
            }
            return Reply.ok().with("is_sale_open", open);
        });
        cmds.put("should_user_purchase_class", r -> {
            Object c = classes(good(r, r.s("good_id"))).get(r.s("class_key"));
            Map<String, Object> m = c == null ? null : Json.object(Json.write(c));
            return Reply.ok().with("is_class_full", m == null || Json.num(m.get("num"), 0) >= Json.num(m.get("limit"), 0));
        });
        cmds.put("get_class_good_info", r -> {
            Map<String, Object> good = good(r, r.s("good_id"));
            if (good == null) {
                return Reply.fail(100, "product discontinued");
            }
            Map<String, Object> info = classes(good);
            for (Map.Entry<String, Object> e : info.entrySet()) {
                Map<String, Object> m = Json.object(Json.write(e.getValue()));
                m.put("key", e.getKey());
                m.put("price", String.valueOf(m.containsKey("price") ? m.get("price") : good.get("price")));
                e.setValue(m);
            }
            Reply reply = Reply.ok().with("good_price", String.valueOf(good.get("price")))
                    .with("good_name", String.valueOf(good.get("name"))).with("class_info", info);
            String seat = r.user().classSeats.get(r.s("good_id"));
            if (seat != null) {
                Map<String, Object> mine = new LinkedHashMap<String, Object>();
                mine.put("class_key", seat.substring(0, seat.indexOf('|')));
                mine.put("user_class_open_time", seat.substring(seat.indexOf('|') + 1));
                reply.with("user_class_info", mine);
            }
            return reply;
        });
        cmds.put("get_scene_info", r -> Reply.ok().with("scene_info", r.user().dailyDone.get("scene:" + r.s("scene_key"))));
        cmds.put("report_scene_purchase", r -> {
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("scene_key", r.s("scene_key"));
            info.put("quest_id", r.i("quest_id", 0));
            info.put("good_id", r.i("good_id", 0));
            info.put("is_presale", "true".equals(r.s("is_presale")));
            info.put("purchased", r.user().goods.contains(r.i("good_id", -1)));
            r.user().dailyDone.put("scene:" + r.s("scene_key"), Json.write(info));
            return Reply.ok().with("scene_info", Json.write(info));
        });
        cmds.put("user_apply_class", r -> {
            // One application per user and batch; the result counts the batch's applicants.
            String key = "apply:" + r.b64("batch_nickname");
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            if (r.user().dailyDone.containsKey(key)) {
                result.put("apply_succ", false);
                result.put("detail", "user-take-class-already");
            } else {
                r.user().dailyDone.put(key, r.b64("leader_apply_info"));
                int applicants = 0;
                for (Store.User u : r.store.users.values()) {
                    applicants += u.dailyDone.containsKey(key) ? 1 : 0;
                }
                result.put("apply_succ", true);
                result.put("apply_number", applicants);
                result.put("class_nickname", r.b64("batch_nickname"));
                result.put("class_number", 1);
                // the class group's QR code: batch_base + class_wechat_group
                result.put("batch_base", r.base + "/push/class/");
                result.put("class_wechat_group", r.b64("batch_nickname") + "-1.png");
                // the session's class (push/class_plan.json) forms at this application: its group can be
                // joined for the session's join_delay_time (HHmmss), and its quest is the member's from now
                Map<String, Object> session = new LinkedHashMap<String, Object>();
                Object list = Json.object(r.store.contentText("push/class_plan.json")).get("class_list");
                for (Object c : list instanceof List ? (List<?>) list : new ArrayList<Object>()) {
                    Map<String, Object> m = Json.object(Json.write(c));
                    session = r.b64("batch_nickname").equals(m.get("batch_nickname")) ? m : session;
                }
                int delay = Integer.parseInt(String.valueOf(session.getOrDefault("join_delay_time", "090000")));
                long deadline = System.currentTimeMillis() + ((delay / 10000) * 3600 + (delay / 100 % 100) * 60 + delay % 100) * 1000L;
                result.put("last_valid_time", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(deadline)));
                int questId = (int) Json.num(session.get("quest_id"), 0);
                result.put("quest_id", questId);
                if (questId > 0 && (!r.user().quests.containsKey(questId) || r.user().quests.get(questId).stat != 1)) {
                    Store.Quest q = new Store.Quest();
                    q.id = questId;
                    init(r, q);
                    r.user().quests.put(questId, q);
                }
            }
            return Reply.ok().with("apply_result", Json.write(result));
        });
    }

    // ---- quests ----

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** 03:00 local time on the day of epochSec. */
    static long at3am(long epochSec) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 3);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** The quest's entry of quest_config (content folder, else the app's raw resource). */
    private static Map<String, Object> questConfig(Req r, int questId) {
        String text = r.store.contentText("quest_config.json");
        if (text == null) {
            File[] raw = new File("src/main/res/raw").listFiles((d, n) -> n.startsWith("quest_config"));
            try {
                text = raw == null || raw.length == 0 ? null : new String(java.nio.file.Files.readAllBytes(raw[0].toPath()), "UTF-8");
            } catch (java.io.IOException e) {
                text = null;
            }
        }
        return Json.object(Json.write(Json.object(text).get(String.valueOf(questId))));
    }

    static Map<String, Object> detail(Store.Quest q) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("quest_id", q.id);
        m.put("quest_day_steps", q.daySteps);
        m.put("quest_gain_point", q.gainPoint);
        m.put("int_quest_open_time", q.open);
        m.put("int_quest_deadline_time", q.deadline);
        m.put("int_quest_start_time", q.start);
        m.put("quest_version_code", q.versionCode);
        if (q.classInfo != null) {
            m.put("class_info", q.classInfo);
        }
        return m;
    }

    static void questLists(Store.User u, Reply reply) {
        List<Object> active = new ArrayList<Object>();
        List<Object> achieved = new ArrayList<Object>();
        List<Object> abandoned = new ArrayList<Object>();
        for (Store.Quest q : u.quests.values()) {
            if (q.stat == 1) {
                active.add(detail(q));
            } else {
                (q.stat == 2 ? achieved : abandoned).add(q.id);
            }
        }
        reply.with("user_active_quest_detail_list", active).with("user_achieve_quest_id_list", achieved)
                .with("user_abandon_quest_id_list", abandoned);
    }

    private static Reply withQuest(Reply reply, Store.Quest q) {
        Map<String, Object> d = detail(q);
        d.remove("quest_id");
        d.remove("class_info");
        reply.putAll(d);
        return reply;
    }

    private interface QuestCmd {
        Reply run(Req r, Store.Quest q) throws Exception;
    }

    /** Runs body on the user's active quest quest_id, else answers code 110. */
    private static Cmd active(QuestCmd body) {
        return r -> {
            Store.Quest q = r.user().quests.get(r.i("quest_id", -1));
            return q == null || q.stat != 1 ? Reply.fail(110, "quest not open or expired") : body.run(r, q);
        };
    }

    private static void init(Req r, Store.Quest q) {
        Map<String, Object> config = questConfig(r, q.id);
        long now = now();
        q.gainPoint = (int) Json.num(config.get("initial_point"), 0);
        q.start = now;
        q.open = now;
        q.deadline = at3am(now + (Json.num(config.get("free_days"), 0) + 1) * 86400);
        q.daySteps = 0;
        q.stat = 1;
        q.moveCount = 0;
        q.rewardDay = -1;
        q.rewardSteps.clear();
        // a class quest's list entry carries its class info (content preset_class/<id>.json), as the app parses it
        Object info = Json.object(r.store.contentText("preset_class/" + q.id + ".json")).get("class_info");
        q.classInfo = info == null ? null : info instanceof String ? (String) info : Json.write(info);
    }

    /** The reward_point of a class quest's step on the quest's day (content preset_class/<id>.json), else -1. */
    private static int classStepPoints(Req r, Store.Quest q, int stepIdx) {
        Object days = Json.object(r.store.contentText("preset_class/" + q.id + ".json")).get("steps");
        Object day = days instanceof List && q.daySteps < ((List<?>) days).size() ? ((List<?>) days).get(q.daySteps) : null;
        Object steps = day instanceof Map ? ((Map<?, ?>) day).get("step_list") : null;
        Object step = steps instanceof List && stepIdx >= 0 && stepIdx < ((List<?>) steps).size() ? ((List<?>) steps).get(stepIdx) : null;
        return step instanceof Map ? (int) Json.num(((Map<?, ?>) step).get("reward_point"), -1) : -1;
    }

    /** The LocalQuestServer day advance: next opening at 03:00, deadline pushed on. */
    private static void advance(Store.Quest q, int localDay) {
        long now = now();
        if (now < q.open || (localDay >= 0 && localDay != q.daySteps)) {
            return;
        }
        long newOpen = at3am(now);
        long newDeadline;
        if (q.open >= newOpen) {
            newDeadline = q.deadline - now < 86400 ? at3am(q.deadline) + 2 * 86400 : q.deadline;
            newOpen = at3am(q.open) + 86400;
        } else {
            newDeadline = at3am(q.deadline + 3 * 3600) + 86400;
        }
        q.daySteps++;
        q.open = newOpen;
        q.deadline = newDeadline;
    }

    /** A step reward once per (day, step) while the day is open; returns the points given. */
    static int stepReward(Req r, Store.Quest q, int stepIdx, int points) {
        if (now() + 600 <= q.open) {
            return 0;
        }
        if (q.rewardDay != q.daySteps) {
            q.rewardDay = q.daySteps;
            q.rewardSteps.clear();
        }
        if (!q.rewardSteps.add(stepIdx)) {
            return 0;
        }
        q.gainPoint += points;
        r.user().points += points;
        return points;
    }

    private static Reply finish(Req r, Store.Quest q) {
        Map<String, Object> badges = Json.object(Json.write(questConfig(r, q.id).get("badge_level")));
        int gain = q.gainPoint;
        r.user().points += Math.max(0, gain);
        int mission = 0;
        for (String level : new String[] {"gold", "silver", "bronze"}) {
            Map<String, Object> b = Json.object(Json.write(badges.get(level)));
            if (mission == 0 && b.containsKey("point") && gain > Json.num(b.get("point"), 0)) {
                mission = (int) Json.num(b.get("badge_mission_id"), 0);
            }
        }
        if (mission != 0) {
            r.user().missions.add(mission);
        }
        q.stat = 2;
        return Reply.ok().with("reward_point", gain).with("user_point", r.user().points).with("special_mission_id", mission);
    }

    private static void registerQuests(Map<String, Cmd> cmds) {
        cmds.put("get_current_quest_list", r -> {
            Reply reply = Reply.ok();
            questLists(r.user(), reply);
            return reply;
        });
        cmds.put("take_quest_v2", r -> {
            int id = r.i("quest_id", -1);
            if (id <= 0) {
                return Reply.fail(110, "no such quest");
            }
            Store.Quest q = r.user().quests.get(id);
            int version = r.i("quest_version_code", 0);
            if (q == null || version == 0 || q.stat != 1) {
                q = q == null ? new Store.Quest() : q;
                q.id = id;
                init(r, q);
                r.user().quests.put(id, q);
            }
            q.versionCode = version;
            return withQuest(Reply.ok(), q);
        });
        cmds.put("give_up_quest", active((r, q) -> {
            q.stat = 3;
            return Reply.ok();
        }));
        cmds.put("achieve_quest", active((r, q) -> {
            Reply reply = finish(r, q);
            return reply.with("current_point", r.user().points).with("reward_good_id", 0);
        }));
        cmds.put("finish_quest_and_get_reward_v3", active((r, q) -> r.i("quest_version_code", 0) < 0
                ? Reply.fail(102, "task version error") : finish(r, q)));
        cmds.put("finish_today_quest", active((r, q) -> {
            advance(q, r.p.containsKey("local_quest_day") ? r.i("local_quest_day", -1) : -1);
            return withQuest(Reply.ok(), q);
        }));
        cmds.put("all_finish_today_quest", active((r, q) -> {
            int reward = stepReward(r, q, 999, 5);
            advance(q, r.p.containsKey("local_quest_day") ? r.i("local_quest_day", -1) : -1);
            return withQuest(Reply.ok(), q).with("reward_point", reward).with("user_point", r.user().points);
        }));
        cmds.put("gain_quest_step_reward_v2", active((r, q) -> {
            // a class step pays its reward_point (the points its card shows); other quests by the step's type
            String type = r.s("gain_type");
            int points = classStepPoints(r, q, r.i("step_idx", 0));
            points = points >= 0 ? points : "share".equals(type) ? 20 : "stat_reach".equals(type) || "quest_day_reach".equals(type)
                    || "voice_eval".equals(type) ? 10 : 5;
            int reward = stepReward(r, q, r.i("step_idx", 0), points);
            return withQuest(Reply.ok(), q).with("reward_point", reward).with("user_point", r.user().points);
        }));
        cmds.put("move_to_next_day_quest", active((r, q) -> {
            int cost = r.i("cost_point", 0);
            if (cost < 0 || (cost > 0 && cost < 10 && q.id != 2000)) {
                return Reply.fail(1, "invalid cost");
            }
            boolean ok = cost <= r.user().points;
            if (ok) {
                r.user().points -= cost;
                q.open = now();
                q.moveCount++;
            }
            Reply reply = Reply.ok().with("move_result", ok ? "succ" : "fail");
            return (ok ? withQuest(reply, q) : reply).with("user_point", r.user().points).with("cost_point", cost);
        }));
        cmds.put("move_to_next_day_quest_free", active((r, q) -> {
            // a class quest (id from 40000) moves on free without its good, as the app offers it
            boolean ok = r.user().goods.contains(r.i("good_id", -1)) || q.id >= 40000;
            if (ok) {
                q.open = now();
                q.moveCount++;
            }
            Reply reply = Reply.ok().with("move_result", ok ? "succ" : "fail");
            return ok ? withQuest(reply, q) : reply;
        }));
        cmds.put("revive_quest", active((r, q) -> {
            int cost = Math.max(0, r.i("revive_price", 0));
            boolean ok = cost <= r.user().points;
            if (ok) {
                r.user().points -= cost;
                if (now() > q.deadline) {
                    q.deadline = at3am(now() + 2 * 86400);
                }
            }
            Reply reply = Reply.ok().with("revive_result", ok ? "succ" : "fail");
            return (ok ? withQuest(reply, q) : reply).with("user_point", r.user().points).with("cost_point", cost);
        }));
        cmds.put("postpone_quest_deadline", active((r, q) -> {
            // "day" is the number of days the deadline moves on (the app's leave asks one day for 100 coins)
            int cost = Math.max(0, r.i("cost_point", 0));
            long days = Json.num(r.p.get("day"), 0);
            boolean ok = cost <= r.user().points && days > 0;
            if (ok) {
                r.user().points -= cost;
                q.deadline += days * 86400;
            }
            Reply reply = Reply.ok().with("cmd_result", ok ? "succ" : "fail");
            return (ok ? withQuest(reply, q) : reply).with("user_point", r.user().points).with("cost_point", cost);
        }));
        cmds.put("reset_quest", active((r, q) -> {
            init(r, q);
            return withQuest(Reply.ok(), q);
        }));
        cmds.put("upgrade_quest_version", active((r, q) -> {
            if (q.daySteps != r.i("old_step", -1)) {
                return Reply.fail(102, "task version error");
            }
            q.daySteps = Math.max(0, r.i("new_step", q.daySteps));
            q.versionCode = r.i("new_quest_version_code", q.versionCode);
            return withQuest(Reply.ok(), q);
        }));
        cmds.put("read_class_info_and_step", r -> presetClass(r, true));
        cmds.put("read_preset_class_step", r -> presetClass(r, false));
        cmds.put("do_quest_key", r -> {
            Object entry = Json.object(r.store.contentText("quest_keys.json")).get(r.s("quest_key"));
            if (!(entry instanceof Map)) {
                return Reply.fail(110, "unknown quest key");
            }
            Map<String, Object> m = Json.object(Json.write(entry));
            // a QR code path of the content table is served by this server
            String qr = String.valueOf(m.get("qr_code_url"));
            return Reply.ok().with("quest_key", r.s("quest_key")).with("qr_code_url", qr.startsWith("/") ? r.base + qr : qr)
                    .with("detail", m.get("detail") instanceof String ? m.get("detail") : Json.write(m.get("detail")));
        });
    }

    /** Content preset_class/<id>.json: {"class_info": ..., "steps": [step detail, ...]}. */
    private static Reply presetClass(Req r, boolean withInfo) {
        Map<String, Object> c = Json.object(r.store.contentText("preset_class/" + r.i("preset_class_id", -1) + ".json"));
        Object steps = c.get("steps");
        int step = r.i("preset_class_step", -1);
        if (!(steps instanceof List) || step < 0 || step >= ((List<?>) steps).size()) {
            return Reply.fail(110, "class step not open");
        }
        Object detail = ((List<?>) steps).get(step);
        Reply reply = Reply.ok().with("preset_class_step_detail", detail instanceof String ? detail : Json.write(detail));
        if (withInfo) {
            Object info = c.get("class_info");
            reply.with("class_info", info instanceof String ? info : Json.write(info));
        }
        return reply;
    }
}
