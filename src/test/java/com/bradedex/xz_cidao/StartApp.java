package com.bradedex.xz_cidao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.bradedex.xz_cidao.module.player.PlayerService;

/**
 * The host's part of a run: Robolectric starts the app's launcher activity with fresh app data and follows
 * a steps file (-Dsteps=FILE, one step a line), moving to each activity the app starts:
 * click X | type X TEXT | back | wait [MS] | show | shot FILE | start CLASS [KEY=VALUE ...].
 * The stand-in server is started first and the app's server setting points at it; the device is a Chinese
 * one (-Dqualifiers=zh-rCN by default).
 * Run: mvn -q test -Dtest=StartApp -Dsteps=steps.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The activities shown, oldest first, each with its place in the lifecycle. */
    private final List<Shown> stack = new ArrayList<>();

    private static final class Shown {
        final ActivityController<? extends Activity> c;
        int level; // 0 created, 1 stopped, 2 paused, 3 resumed

        Shown(ActivityController<? extends Activity> c) {
            this.c = c;
        }
    }

    @Test
    public void run() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "zh-rCN"));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // a device plays sounds, binds the app's own player service and holds the signed, installed package
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        String steps = System.getProperty("steps");
        for (String line : steps == null ? List.of("wait", "show")
                : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.trim());
            follow();
            System.out.println("  in front: " + (top() == null ? "(none)" : top().getClass().getName()));
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Moves an activity down its lifecycle to the level (1 stopped, 2 paused) or up to 3 (resumed). */
    private static void to(Shown s, int level) {
        if (s.level == 0) return; // finished in onCreate: only destroyed
        if (s.level == 3 && level < 3) s.c.pause();
        if (s.level >= 2 && level < 2) s.c.stop();
        if (s.level == 1 && level == 3) s.c.restart();
        if (s.level < 3 && level == 3) s.c.resume();
        s.level = level;
    }

    /**
     * Starts an activity over the one in front, which pauses, then stops once the new one is resumed.
     * CLEAR_TASK finishes every activity shown, CLEAR_TOP the last one of the same class and those above it.
     * One that finishes in onCreate goes no further.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0 : stack.size();
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            if (stack.get(i).c.get().getClass() == cls) {
                clear = Math.min(clear, i);
                break;
            }
        }
        for (int i = clear; i < stack.size(); i++) stack.get(i).c.get().finish();
        Shown under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (under != null) to(under, 2);
        Shown s = new Shown(Robolectric.buildActivity(cls, intent).create());
        stack.add(s);
        if (!s.c.get().isFinishing()) {
            s.c.start().postCreate(null).resume().visible().topActivityResumed(true);
            s.level = 3;
            if (under != null) to(under, 1);
        }
        idle(0);
    }

    /** Moves to each activity the app started; drops the finished ones; the one in front is resumed. */
    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) open(next);
        }
        List<Shown> gone = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).c.get().isFinishing()) gone.add(stack.remove(i));
        }
        for (Shown g : gone) to(g, Math.min(g.level, 2));
        if (!stack.isEmpty()) to(stack.get(stack.size() - 1), 3);
        for (Shown g : gone) {
            to(g, Math.min(g.level, 1));
            g.c.destroy();
        }
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "click": click(line.substring(6).trim()); break;
            case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back": top().onBackPressed(); break;
            case "wait": idle(w.length > 1 ? Long.parseLong(w[1]) : 1000); break;
            case "show": show(); break;
            case "shot": shot(w[1]); break;
            case "start": start(line.substring(6).trim().split("\\s+")); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        idle(0);
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) { // the newest first; those of activities behind are hidden
            Context c = dialogs.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (dialogs.get(i).isShowing() && (c == top() || !(c instanceof Activity))) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (View root : roots()) {
            View v = id == 0 ? null : root.findViewById(id);
            if (v == null) v = byText(root, name);
            if (v != null) return v;
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String name) {
        View v = find(name);
        if (v != null) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return;
        }
        Menu menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.contentEquals(String.valueOf(item.getTitle()))) {
                top().onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to click: " + name);
    }

    private void show() {
        System.out.println("  activity: " + (top() == null ? "(none)" : top().getClass().getName()));
        for (View root : roots()) texts(root, "  | ");
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private void shot(String file) throws Exception {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void start(String[] args) throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        open(intent);
    }
}
