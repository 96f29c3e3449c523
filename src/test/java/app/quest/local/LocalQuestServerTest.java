package app.quest.local;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bradedex.xz_cidao.tool.UserPrefs;

/** Job 7.13: quest commands for quest ids up to 3000, answered in-process (quest 2000 of quest_config). */
@RunWith(RobolectricTestRunner.class)
public class LocalQuestServerTest {

    private static final int QUEST = 2000;
    private LocalQuestServer server;

    private JSONObject send(String cmd, String... kv) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("cmd", cmd);
        params.put("quest_id", String.valueOf(QUEST));
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        String answer = server.handleRequest(params);
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    private int points() {
        return UserPrefs.getLocalServerUserPoint(LocalQuestServer.DEFAULT_USER_ID);
    }

    @Before
    public void setUp() throws Exception {
        server = LocalQuestServer.getInstance();
        server.ensureLocalUser();
        send("take_quest_v2", "quest_version_code", "0");
    }

    /** Take, claim a share step (20, once a day), finish: the gain goes to the user with its badge. */
    @Test
    public void stepRewardOncePerDayThenFinishPaysTheGainAndBadge() throws Exception {
        int before = points();
        assertEquals(20, send("gain_quest_step_reward_v2", "gain_type", "share", "step_idx", "1").getInt("reward_point"));
        assertEquals(0, send("gain_quest_step_reward_v2", "gain_type", "share", "step_idx", "1").getInt("reward_point"));
        assertEquals(10, send("gain_quest_step_reward_v2", "gain_type", "stat_reach", "step_idx", "2").getInt("reward_point"));
        assertEquals(before + 30, points());

        // gain 30: above silver (25), not above gold (40).
        JSONObject done = send("finish_quest_and_get_reward_v3", "quest_version_code", "0");
        assertEquals(30, done.getInt("reward_point"));
        assertEquals("2102", done.getString("special_mission_id"));
        assertEquals(before + 60, points());

        JSONObject login = send("local_server_login", "user_email", LocalQuestServer.DUMMY_EMAIL,
                "user_passwd", LocalQuestServer.DUMMY_PASSWORD);
        assertEquals("2000", login.getJSONArray("user_achieve_quest_id_list").getString(0));
    }

    /** After the day is finished, a step reward before the next day opens pays nothing, however often asked. */
    @Test
    public void stepRewardAfterTheDayIsFinishedPaysNothing() throws Exception {
        send("all_finish_today_quest", "local_quest_day", "0");
        int before = points();
        assertEquals(0, send("gain_quest_step_reward_v2", "gain_type", "share", "step_idx", "1").getInt("reward_point"));
        assertEquals(0, send("gain_quest_step_reward_v2", "gain_type", "share", "step_idx", "1").getInt("reward_point"));
        assertEquals(before, points());
    }

    /** Speed-up and revive cost coins: too few coins fail and charge nothing; a wrong password logs nobody in. */
    @Test
    public void paidActionsFailWithoutCoinsAndLoginChecksCredentials() throws Exception {
        int have = points();
        JSONObject move = send("move_to_next_day_quest", "cost_point", String.valueOf(have + 10));
        assertEquals("fail", move.getString("move_result"));
        JSONObject revive = send("revive_quest", "revive_price", String.valueOf(have + 1));
        assertEquals("fail", revive.getString("revive_result"));
        assertEquals(have, points());

        assertEquals("succ", send("move_to_next_day_quest", "cost_point", "10").getString("move_result"));
        assertEquals(have - 10, points());
        assertEquals(null, send("local_server_login", "user_email", LocalQuestServer.DUMMY_EMAIL, "user_passwd", "x"));
    }
}
