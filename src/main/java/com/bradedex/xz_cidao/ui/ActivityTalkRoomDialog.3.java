package com.bradedex.xz_cidao.ui;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;

import base.helper.app.common.crypto.AesCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Role-play talk room screen. It loads dialog lines from an encrypted raw resource or an encrypted
 * local file, groups the playable lines by role, and drives line playback, recording and upload of
 * recorded voices.
 */
public class ActivityTalkRoomDialog extends AppCompatActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final int NONE = -1;
    public static final String LIKE_HINT_FORMAT = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";

    /**
     * One spoken line. Several fields hold JSON keys other than their names suggest: audioPath2
     * gets "content", translation gets "content_note", audioFileName gets "translation", status
     * gets the "image_url" link, imageUrl gets "image_name", and isSelected gets "is_pangbai".
     */
    public static class DialogLine {
        public String role;
        public String text;
        public String translation;
        public String audioUrl;
        public String audioFileName;
        public String startTime;
        public String endTime;
        public String avatarUrl;
        public boolean isMine;
        public String backgroundName;
        public String audioPath2;
        public String imageUrl;
        public int lineIndex;
        public boolean isSelected = false;
        public String status;
        public String avatar;
        public String backgroundUrl;
    }

    public static class RoomData {
        public ArrayList<DialogLine> lines;
        public ArrayList<TalkRoomMember> roles;
        public ArrayList<VideoItem> videos;
    }

    /**
     * A playable role. lineIndexes are positions in RoomData.lines, in file order, and a member is
     * created only for a role with at least one playable line.
     */
    public static class TalkRoomMember {
        public String name;
        public String audioUrl;
        public boolean isSelected;
        public ArrayList<Integer> lineIndexes;
        public String iconName;
        public boolean completed;
    }

    private RelativeLayout contentLayout;
    private LinearLayout bottomLayout;

    private RecyclerView chatRecycler;
    private SimpleDraweeView avatarView;
    private ImageView micIcon;
    private ViewGroup imageLayout;
    private MatchChatListAdapter chatAdapter;

    private TextView likeNumberText;

    private ViewGroup hintLayout;
    private TextView hintText;
    private ActionButton playButton;
    private ViewGroup evalLayout;
    private ViewGroup evaluateView;
    private FrameLayout evaluateGridContainer;
    private AutoMeasureGridView avatarGrid;
    private TextView maxReachedText, countdownText;
    private ImageView cancelIconLeft, avatarView2, avatarView3;
    private TextView cancelHintText;
    private ViewGroup hintLayout2;

    private ViewGroup roleLayout;
    private ViewGroup bottomBar;
    private RecyclerView completeRolesList;
    private ViewGroup allRoleCompleteView;
    private ViewGroup completeLayout;
    private TextView banTextView;
    private ViewGroup evaluateLayout;
    private ViewGroup finishLayout;
    private ActionButton recordButton;
    private ActionButton actionButton;
    private ActionButton nextButton;
    private ProgressWheel progressWheel;

    private Mp3Recorder recorder;

    private ArrayList<ChatMessage> chatMessages;

    private String currentVideoKey;

    String dataPath;

    String currentRoleName2;

    int lessonIndex2;

    int evalCount;

    private int roomType = NONE;

    private String currentRoleName = "";

    private String currentLineText = "";

    private int recordAverageLength = 0;

    private int eventIdValue = 0;

    private RoomData talkData = new RoomData();

    boolean autoEvaluate = true;

    /**
     * Starts at -2, outside any valid index, so playSelectedLine does nothing until a line is
     * chosen.
     */
    private int currentIndex2 = -2;

    boolean cancelled = false;

    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;

    private int roleIndex = 0;

    private boolean busy = false;

    /**
     * Removing every callback also drops evaluateRunnable, which ends the 100 ms volume loop in
     * autoAdvanceRole.
     */
    private void clearPendingRecord() {
        if (this.volumeHandler != null)
        {
            this.volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    // Allowed recording length in seconds: four times the line's length, at least 20.
    private int getMaxDuration(int i) {
        int durSec = 0;
        if (i < 0 || i >= this.talkData.lines.size()) {
            return 20;
        }
        DialogLine line = this.talkData.lines.get(i);
        if (line.startTime.length() > 0 && line.endTime.length() > 0) {
            long longStart = parseTimeToMillis(line.startTime);
            long longEnd = parseTimeToMillis(line.endTime);
            if (longEnd > longStart) {
                // Example: 00:01.500 to 00:04.000 is 2500 ms, times 4 gives 10 s, which is raised
                // to 20 below. 00:00.000 to 00:07.200 gives 28.8, rounded up to 29. Empty times or
                // an end not after the start also yield 20.
                durSec = (int) Math.ceil(((float) (longEnd - longStart)) * 4.0f / 1000.0f);
            }
        }
        if (durSec < 20) {
            durSec = 20;
        }
        return durSec;
    }

    private long lastLikeTime = 0;

    private void showLikeToast(String userName) {
        resetLists();
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        // At most one like toast every 2000 ms. Likes inside that window are dropped, not queued.
        // resetLists has already run even when the name is empty.
        if (System.currentTimeMillis() - lastLikeTime > 2000) {
            String likeText = String.format("%s赞了你！", userName);
            lastLikeTime = System.currentTimeMillis();
            com.bradedex.xz_cidao.tool.AppUtils.showToastWithDuration(likeText, Toast.LENGTH_SHORT);
        }
    }

    // Parses "mm:ss.sss" into milliseconds; returns 0 on malformed input.
    private int parseTimeToMillis(String timeStr) {
        int offsetMs = 0;
        // Example: "1:02.5" gives 62500. Any string without exactly one colon, such as "1:02:03",
        // gives 0. The cast drops fractional milliseconds.
        String[] parts = timeStr.split(":");
        if (parts.length == 2) {
            try {
                int minutes = Integer.parseInt(parts[0]);
                float seconds = Float.parseFloat(parts[1]);
                offsetMs = (int) (minutes * 60 * 1000 + seconds * 1000.0f);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return offsetMs;
    }

    private int getRecordRepeat() {
        int repeatCount;
        // An average below 15 means one repeat; 15 or more means three.
        if (this.recordAverageLength < 15) {
            repeatCount = 1;
        } else {
            repeatCount = 3;
        }
        return repeatCount;
    }

    private void bindViews() {
        this.contentLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        setupToolbar();
        this.bottomLayout = (LinearLayout) findViewById(R.id.likeNumberGroup);
        this.likeNumberText = (TextView) findViewById(R.id.likeNumber_TextView);
        this.hintLayout = (ViewGroup) findViewById(R.id.startRolePlayView);
        this.hintText = (TextView) findViewById(R.id.textHint1);
        this.playButton = (ActionButton) findViewById(R.id.roleAvatorImage);
        this.evalLayout = (ViewGroup) findViewById(R.id.voiceRecordingView);
        this.evaluateView = (ViewGroup) findViewById(R.id.evaluateView);
        this.evaluateGridContainer = (FrameLayout) findViewById(R.id.evaluateGridContainer);
        this.avatarGrid = (AutoMeasureGridView) findViewById(R.id.evaluateGridView);
        this.bottomBar = (ViewGroup) findViewById(R.id.skipEvaluateView);
        this.roleLayout = (ViewGroup) findViewById(R.id.selectRoleView);
        this.roleLayout.setVisibility(View.GONE);
        this.completeRolesList = (RecyclerView) findViewById(R.id.completeRolesList);
        this.completeLayout = (ViewGroup) findViewById(R.id.nextRoleView);
        this.allRoleCompleteView = (ViewGroup) findViewById(R.id.allRoleCompleteView);
        this.evaluateLayout = (ViewGroup) findViewById(R.id.postVoiceView);
        this.finishLayout = (ViewGroup) findViewById(R.id.teacherClassView);
        this.recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        this.actionButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        this.progressWheel = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        this.progressWheel.setVisibility(View.GONE);
        this.nextButton = (ActionButton) findViewById(R.id.nextActionButton3);
        this.nextButton.setVisibility(View.VISIBLE);
        this.banTextView = (TextView) findViewById(R.id.banTextView);
        this.hintLayout2 = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        this.cancelIconLeft = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        this.avatarView2 = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        this.avatarView3 = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        this.cancelHintText = (TextView) findViewById(R.id.record_hint_TextView);
        this.countdownText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        this.maxReachedText = (TextView) findViewById(R.id.record_timeout_hint_TextView);
        this.hintLayout2.setVisibility(View.INVISIBLE);
        this.chatRecycler = (RecyclerView) findViewById(R.id.chatListView);
        this.avatarView = (SimpleDraweeView) findViewById(R.id.chatBackgroundDraweeView);
        this.imageLayout = (ViewGroup) findViewById(R.id.tvViewGroup);
        this.micIcon = (ImageView) findViewById(R.id.tvScreenImageView);
        // Type 2 shows the TV image group. Every other type, including NONE, shows the background
        // image view.
        if (roomType != 2)
        {
            this.avatarView.setVisibility(View.VISIBLE);
            this.imageLayout.setVisibility(View.GONE);
        }
        else
        {
            this.avatarView.setVisibility(View.GONE);
            this.imageLayout.setVisibility(View.VISIBLE);
        }
        setupChatList();
        setupRoleGrid();
        setupRoleList();
        bindClickListeners();
    }

    private String buildTempFilePath(String roleName, int lineIndex) {
        // Example: temp-<user>-vp-<videoKey>-<eventId>-<role>-<lineIndex>.mp3.zz. eventIdValue is
        // 0 until loadLocalTalkData sets it, and recording the same line again maps to the same
        // path.
        String tempFileName = String.format("temp-%s-vp-%s-%d-%s-%d.mp3.zz", com.bradedex.xz_cidao.tool.UserPrefs.getUserId(), this.currentVideoKey, this.eventIdValue, roleName, lineIndex);
        return com.bradedex.xz_cidao.tool.AppUtils.getVcacheDir() + tempFileName;
    }

    private Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            autoAdvanceRole();
        }
    };

    // Reports the recorder's volume to the handler every 100 ms while the handler exists.
    private void autoAdvanceRole() {
        if (this.volumeHandler != null) {
            if (this.recorder != null && this.recorder.isRecording()) {
                int volume = this.recorder.getVolume();
                this.volumeHandler.sendEmptyMessage(volume);
            }
            // The loop re-posts itself and stops only when volumeHandler is null or its callbacks
            // are removed. The volume is sent as the message's what value.
            this.volumeHandler.postDelayed(evaluateRunnable, 100L);
        }
    }

    private void loadRemoteTalkData()
    {
        // An empty path returns before the lists are cleared, so any previously loaded lines and
        // roles stay.
        if (TextUtils.isEmpty(dataPath))
            return;

        if (this.talkData.roles == null)
            this.talkData.roles = new ArrayList<>();
        else
            this.talkData.roles.clear();

        if (this.talkData.lines == null)
            this.talkData.lines = new ArrayList<>();
        else
            this.talkData.lines.clear();

        String content = com.bradedex.xz_cidao.tool.AppUtils.readRawResourceText(com.bradedex.xz_cidao.tool.AppUtils.getRawResourceId(dataPath));

        // A decryption or parse failure is caught below. Lines and roles added before the failure
        // stay, and downloadMissingAudio still runs.
        try {
            String jsonStr = AesCipher.decrypt("MATCH_TALK_KEY_PLACEHOLDER", content);
            JSONObject jTalkData = new JSONObject(jsonStr);
            // An out-of-range lessonIndex2 throws here and leaves both lists empty.
            JSONObject lessonData = jTalkData.getJSONArray("lessons").getJSONObject(lessonIndex2);
            JSONArray scenesObject = lessonData.getJSONArray("scenes");
            // lIndex runs across all scenes, so lineIndex equals the line's position in
            // talkData.lines. The roles' lineIndexes depend on this.
            int lIndex = 0;
            for(int j = 0; j < scenesObject.length(); ++j)
            {
                JSONObject spdata = scenesObject.getJSONObject(j);
                JSONArray contents = spdata.getJSONArray("content");
                for (int ii = 0; ii < contents.length(); ++ii) {
                    JSONObject subDspData = contents.getJSONObject(ii);
                    DialogLine line = new DialogLine();
                    line.role = subDspData.getString("role");
                    // The audio link comes from the scene, not the line. All lines of a scene
                    // share one file and are told apart by start and end time.
                    line.audioUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", spdata.getString("voice_url"));
                    line.text = subDspData.getString("role_note");
                    line.avatar = subDspData.optString("role_avator");
                    // Only this one avatar name gets the prefix; other names stay as given.
                    if (!line.avatar.isEmpty() && line.avatar.equals("pangbaijun"))
                        line.avatar = String.format("avator_%s", line.avatar);
                    if (subDspData.has("role_avator_url")) {
                        line.avatarUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", subDspData.getString("role_avator_url"));
                    }
                    line.audioPath2 = subDspData.getString("content");
                    line.translation = subDspData.getString("content_note");
                    if (subDspData.has("translation"))
                        line.audioFileName = subDspData.getString("translation");
                    line.startTime = subDspData.getString("start_time");
                    line.endTime = subDspData.getString("end_time");
                    line.lineIndex = lIndex++;
                    line.isMine = false;
                    if (subDspData.has("image_name"))
                        line.imageUrl = subDspData.getString("image_name");
                    if (subDspData.has("image_url")) {
                        line.status = String.format("%s%s", "http://download.talkapp.example/media/quest/", subDspData.getString("image_url"));
                    }
                    if (subDspData.has("is_pangbai")) {
                        line.isSelected = subDspData.getBoolean("is_pangbai");
                    }
                    if (spdata.has("background_name")) {
                        line.backgroundName = spdata.getString("background_name");
                    }
                    // bg_url is read from the scene and is required. A missing key throws and ends
                    // the load.
                    line.backgroundUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/", spdata.getString("bg_url"));

                    talkData.lines.add(line);
                    // Narrator, "everyone" and narration lines belong to no playable role.
                    if (line.role.equals("旁白君") || line.role.equals("全员") || line.isSelected)
                        continue;
                    boolean foundRole = false;
                    for (int i = 0; i < this.talkData.roles.size(); ++i) {
                        if (this.talkData.roles.get(i).name.equals(line.role)) {
                            this.talkData.roles.get(i).lineIndexes.add(line.lineIndex);
                            foundRole = true;
                            break;
                        }
                    }
                    if (foundRole)
                        continue;
                    // The member's icon and audioUrl (which holds the avatar link) come from the
                    // role's first line. Later lines of the same role don't change them.
                    TalkRoomMember memberData = new TalkRoomMember();
                    memberData.name = line.role;
                    memberData.iconName = line.avatar;
                    memberData.audioUrl = line.avatarUrl;
                    memberData.lineIndexes = new ArrayList<>();
                    memberData.lineIndexes.add(line.lineIndex);
                    this.talkData.roles.add(memberData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadMissingAudio();
    }

    private boolean loadLocalTalkData()
    {
        String content;
        try {
            // currentRoleName2 is the key resolved to the local file path. Lines are joined
            // without separators, so line breaks are dropped before decryption.
            InputStream stream = new FileInputStream(com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(currentRoleName2));
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (TextUtils.isEmpty(content))
            return false;

        if (this.talkData.roles == null)
            this.talkData.roles = new ArrayList<>();
        else
            this.talkData.roles.clear();

        if (this.talkData.lines == null)
            this.talkData.lines = new ArrayList<>();
        else
            this.talkData.lines.clear();

        if (this.talkData.videos == null)
            this.talkData.videos = new ArrayList<>();
        else
            this.talkData.videos.clear();

        try {
            String jsonStr = AesCipher.decrypt("MATCH_TALK_KEY_PLACEHOLDER", content);
            JSONObject jTalkData = new JSONObject(jsonStr);
            // A missing event_id throws, and a value of 0 is rejected. Both return false after the
            // lists were already cleared, leaving them empty.
            this.eventIdValue = jTalkData.getInt("event_id");
            if (this.eventIdValue == 0)
            {
                return false;
            }
            // Read only once the event id is known, since the stored offset is keyed by video key
            // and event.
            this.evalCount = com.bradedex.xz_cidao.tool.UserPrefs.getMatchGroupOffsetAt(this.currentVideoKey, this.eventIdValue);
            this.currentRoleName = jTalkData.getString("talk_room_title");
            this.currentLineText = jTalkData.getString("talk_room_theme");
            if (jTalkData.has("video_urls") && !jTalkData.isNull("video_urls")) {
                JSONArray videoUrls = jTalkData.getJSONArray("video_urls");
                for (int i = 0; i < videoUrls.length(); ++i)
                {
                    JSONObject url = videoUrls.getJSONObject(i);
                    VideoItem item = new VideoItem();
                    if (url.has("name"))
                    {
                        item.setTitle(url.getString("name"));
                    }
                    else
                    {
                        // An unnamed entry gets the prefix plus its 1-based position, e.g. the
                        // third entry gets 3. Entries without a url are dropped, but numbering
                        // still uses the original position.
                        item.setTitle("视频" + (i+1));
                    }
                    if (url.has("url"))
                    {
                        item.setUrl(url.getString("url"));
                    }
                    if (!TextUtils.isEmpty(item.getUrl()))
                        this.talkData.videos.add(item);
                }
            }
            JSONArray jArray = jTalkData.getJSONArray("content");
            for(int i = 0; i < jArray.length(); ++i)
            {
                JSONObject dspdata = jArray.getJSONObject(i);
                DialogLine line = new DialogLine();
                line.role = dspdata.getString("role");
                line.audioUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", jTalkData.getString("voice_url"));
                line.text = dspdata.getString("role_note");
                // Only the narrator gets a bundled avatar and no avatarUrl. Every other line must
                // carry role_avator_url, or the whole load fails.
                if (line.role.equals("旁白君")) {
                    line.avatar = "avator_pangbaijun";
                } else {
                    line.avatarUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("role_avator_url"));
                }
                line.audioPath2 = dspdata.getString("content");
                line.translation = dspdata.getString("content_note");
                if (dspdata.has("translation"))
                    line.audioFileName = dspdata.getString("translation");
                line.startTime = dspdata.getString("start_time");
                line.endTime = dspdata.getString("end_time");
                // Here lineIndex is the position in the content array, which matches
                // talkData.lines because every line is added.
                line.lineIndex = i;
                line.backgroundUrl = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("bg_url"));
                line.isMine = false;
                if (dspdata.has("image_url")) {
                    line.status = String.format("%s%s", "http://download.talkapp.example/media/quest/dailyQuest/matchTalk/", dspdata.getString("image_url"));
                }
                if (dspdata.has("is_pangbai")) {
                    line.isSelected = dspdata.getBoolean("is_pangbai");
                }
                talkData.lines.add(line);
                // Narrator, "everyone" and narration lines belong to no playable role.
                if (line.role.equals("旁白君") || line.role.equals("全员") || line.isSelected)
                    continue;
                boolean foundRole = false;
                for (int j = 0; j < this.talkData.roles.size(); ++j) {
                    if (this.talkData.roles.get(j).name.equals(line.role)) {
                        this.talkData.roles.get(j).lineIndexes.add(line.lineIndex);
                        foundRole = true;
                        break;
                    }
                }
                if (foundRole)
                    continue;
                TalkRoomMember memberData = new TalkRoomMember();
                memberData.name = line.role;
                memberData.iconName = line.avatar;
                memberData.audioUrl = line.avatarUrl;
                memberData.lineIndexes = new ArrayList<>();
                memberData.lineIndexes.add(line.lineIndex);
                this.talkData.roles.add(memberData);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Downloads start only after a complete, successful parse.
        downloadMissingAudio();
        downloadPendingVoices();
        prepareVideoDownloads();
        return true;
    }

    private void playSelectedLine() {
        if (currentIndex2 >= 0 && currentIndex2 < talkData.lines.size()) {
            DialogLine line = talkData.lines.get(currentIndex2);
            // Lines with an empty start_time are never played.
            if (!line.startTime.equals(""))
            {
                playOrStopRecord(line.audioUrl, parseTimeToMillis(line.startTime), parseTimeToMillis(line.endTime));
            }
        }
    }

    private void refreshSelection() {
        chatAdapter.setPlayingPosition(currentIndex2);
        ChatMessage msg = chatAdapter.getMessage(currentIndex2);
        playMessage(msg);
    }

    private void playOrDownload(String path, int start, int end) {
        if (TextUtils.isEmpty(path))
            return;

        // A cached local copy is used first. The network is needed only on a cache miss, and
        // without it the method shows a toast and returns.
        File voiceFile = new File(com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(path));
        if (voiceFile.exists()) {
            com.bradedex.xz_cidao.tool.AudioPlayer.getInstance().playSegment(voiceFile.getAbsolutePath(), start, end, 0);
        } else {
            if (!isNetworkConnected()) {
                com.bradedex.xz_cidao.tool.AppUtils.showLongToast("检测到当前无网络连接");
                return;
            }

            com.bradedex.xz_cidao.tool.AudioPlayer.getInstance().playRemoteSegmentCached(path, start, end, 0, true);
        }
    }

    private void downloadPendingVoices() {
        // 声明任务队列
        b.d.a.p queue = new b.d.a.p(new b.d.a.l() {
            @Override
            protected void k(b.d.a.a_2 downloadTask) {

            }

            @Override
            protected void b(b.d.a.a_2 downloadTask) {

            }

            @Override
            protected void h(b.d.a.a_2 downloadTask, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void f(b.d.a.a_2 downloadTask, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void d(b.d.a.a_2 downloadTask, Throwable e) {

            }

            @Override
            protected void g(b.d.a.a_2 downloadTask, int soFarBytes, int totalBytes) {

            }

        });

        List<b.d.a.a_2> tasks = new ArrayList<>();
        // Several lines of one role share an avatar link, so each link is queued at most once, and
        // only if its resolved file doesn't exist yet.
        Set<String> urlSet = new HashSet<>();
        for (int i = 0; i < this.talkData.lines.size(); ++i) {
            DialogLine line = this.talkData.lines.get(i);
            if (TextUtils.isEmpty(line.avatarUrl))
                continue;

            if (!urlSet.contains(line.avatarUrl)) {
                urlSet.add(line.avatarUrl);
                String filePath = com.bradedex.xz_cidao.tool.AudioPlayer.resolvePath(line.avatarUrl);
                if (!(new File(filePath)).exists())
                {
                    tasks.add(b.d.a.v.i().f(line.avatarUrl).F(filePath));
                }
            }
        }

        // The queue is set up and started only when at least one file is missing.
        if (tasks.size() > 0) {
            queue.b();
            queue.i(1);
            queue.c(tasks);
            queue.q();
        }
    }

    public class DownloadTask extends AsyncTask<String, String, Boolean> {
        /**
         * The counter belongs to this task instance and allows three upload attempts in total. An
         * AsyncTask runs only once, so it is never reset.
         */
        private int retriesLeft = 3;
        public String audioPath;
        public String remotePath;
        public String fileName;
        public int position;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean done = false;
            while (retriesLeft > 0) {
                if (app.data.Downloader.uploadFile(this.fileName, this.remotePath)) {
                    done = true;
                    break;
                }
                --retriesLeft;
            }

            if (done) {
                return Boolean.valueOf(true);
            }

            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean isSuc) {
            super.onPostExecute(isSuc);
            // Runs on the UI thread. Success passes the position to onVoiceSent; failure after all
            // attempts passes it to playLine.
            if (isSuc) {
                onVoiceSent(this.position);
            } else {
                playLine(this.position);
            }
        }
    }

    /**
     * Returns null when the holder for lineIndex isn't a ChatViewHolder, so callers must check for
     * null.
     */
    private MatchChatListAdapter.ChatViewHolder getChatViewHolder(int lineIndex) {
        if (this.chatRecycler.i0(lineIndex) instanceof MatchChatListAdapter.ChatViewHolder)
            return (MatchChatListAdapter.ChatViewHolder) this.chatRecycler.i0(lineIndex);
        return null;
    }

}
