package com.bradedex.xz_cidao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.ServerApi;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Shared by the talk room, quest and hanzi tests: the stand-in server and a signed-in user, waits, a tone for the mic, dialogs. */
public final class P8Test {
    private P8Test() {
    }

    /** Starts the stand-in server and signs a new user in (name is also the e-mail's local part). */
    public static void signIn(String name) throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.bradedex.xz_cidao.tool.AppUtils.initStorage();
        String email = name + "@mail.example";
        // the server lives on between tests: a name taken by an earlier test just signs in again
        ServerApi.register(email, "abc123", name);
        SyncManagerHolder.getInstance().saveCredentials(email, "abc123");
        if (!SyncManagerHolder.getInstance().loginOffline()) {
            throw new AssertionError("login " + email);
        }
    }

    /** Starts the stand-in server and signs the local account in with the bundled hanzi quest (2000) taken. */
    public static com.bradedex.xz_cidao.module.QuestSyncClient localUserWithQuest2000() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        org.robolectric.RuntimeEnvironment.setQualifiers("zh-rCN");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.quest.local.LocalQuestServer.getInstance().ensureLocalUser();
        com.bradedex.xz_cidao.module.QuestSyncClient client = SyncManagerHolder.getInstance();
        if (!client.loginLocal("dummyLocal@local.app.example", "dummy-password")) {
            throw new AssertionError("local login");
        }
        client.setNeedsLogin(false);
        if (!client.takeQuest(2000)) {
            throw new AssertionError("take quest 2000");
        }
        return client;
    }

    /** Runs the main looper while background threads work, until cond holds. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The microphone hears a 440 Hz tone. */
    public static void tone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /** Collects the events of the given class posted on the default bus. */
    public static <T> List<T> collect(final Class<T> type) {
        Collector<T> c = new Collector<>(type);
        EventBus.getDefault().register(c);
        return c.got;
    }

    /** Public, so that the bus may call it. */
    public static final class Collector<T> {
        final Class<T> type;
        final List<T> got = new ArrayList<>();

        Collector(Class<T> type) {
            this.type = type;
        }

        public void onEvent(Object event) {
            if (type.isInstance(event)) {
                synchronized (got) {
                    got.add(type.cast(event));
                }
            }
        }
    }

    /** The shown view of the latest dialog whose text contains text, or null. */
    public static View dialogView(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
