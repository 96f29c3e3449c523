package com.bradedex.xz_cidao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.bradedex.xz_cidao.module.player.PlayerService;

/**
 * The host's part of a run: Robolectric starts the app's launcher activity with fresh app data and follows
 * a steps file (-Dsteps=FILE, one step a line), moving to each activity the app starts:
 * click X [N] | type X TEXT | press X MS | tap X DX DY | swipe X left|right|up|down | back | wait [MS] | show | shot FILE |
 * pick FILE | start CLASS [KEY=VALUE ...]. Views are those a finger reaches: shown on screen and enabled; a touch
 * goes to the window in front at its point, and to the view drawn on top there.
 * The stand-in server is started first and the app's server setting points at it; the device is a Chinese
 * phone (-Dqualifiers=zh-rCN-w360dp-h740dp by default).
 * Run: mvn -q test -Dtest=StartApp -Dsteps=steps.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.ArchiveReader.class)
public class StartApp {
    /** The activities shown, oldest first, each with its place in the lifecycle. */
    private final List<Shown> stack = new ArrayList<>();
    /** The instrumentation's record of started activities, read through an activity's shadow. */
    private ShadowActivity starts;
    /** The system's image picker when one is open, and the activity that asked it. */
    private IntentForResult picker;
    private Shown pickerAsker;
    /** The device's media store: the images picked or saved so far, each under content://media/.../ID (its index). */
    private final List<String> media = new ArrayList<>();
    private int toastsShown;
    /** The services running, by class name (the player the app binds and those it started). */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The permission request each activity was last answered. */
    private final Map<Activity, PermissionsRequest> answered = new HashMap<>();
    private Bitmap frame;
    /** The video views prepared so far, each with its path. */
    private final java.util.Set<String> preparedVideos = new java.util.HashSet<>();

    /**
     * The device's package manager reads a package archive's signing certificate (its JAR signature, through
     * the JDK), which Robolectric's can't (its zip and mapped-file readers are native).
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ArchiveReader extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
            if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
            try (JarFile apk = new JarFile(path)) {
                JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
                apk.getInputStream(manifest).readAllBytes(); // verified as it is read
                info.signatures = new Signature[] {new Signature(manifest.getCertificates()[0].getEncoded())};
                return info;
            } catch (Exception unsigned) {
                return null;
            }
        }
    }

    private static final class Shown {
        final ActivityController<? extends Activity> c;
        final Shown asker; // the activity that asked for its result
        final int requestCode;
        int level; // 0 created, 1 stopped, 2 paused, 3 resumed

        Shown(ActivityController<? extends Activity> c, Shown asker, int requestCode) {
            this.c = c;
            this.asker = asker;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void run() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "zh-rCN-w360dp-h740dp"));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // a device plays sounds (and reads their length from a file opened by descriptor), binds the app's own
        // player service, holds the installed package (signed with the key that signs the stand-in server's
        // update) and has a media store
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "a sound file");
        ShadowMediaMetadataRetriever.addMetadata("a sound file", MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        Application app = RuntimeEnvironment.getApplication();
        services.put(PlayerService.class.getName(), Robolectric.buildService(PlayerService.class).create());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                services.get(PlayerService.class.getName()).get().onBind(new Intent(app, PlayerService.class)));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = app.getPackageManager()
                .getPackageArchiveInfo("stubs/server/content/zzsync/public/apk/zzhanzi-1.2.apk", PackageManager.GET_SIGNATURES).signatures;
        ContentProviderController.of(mediaStore()).create(MediaStore.AUTHORITY);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name), null, -1);
        starts = shadowOf(stack.get(0).c.get());
        follow();
        String steps = System.getProperty("steps");
        // read a line at a time, so the steps may also come from a pipe as they are written
        BufferedReader in = steps == null ? new BufferedReader(new StringReader("wait\nshow"))
                : Files.newBufferedReader(new File(steps).toPath(), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            idle(0); // the device ran on while the step was awaited: what was posted meanwhile runs and lays out first
            step(line.trim());
            follow();
            for (View root : roots()) prepareVideos(root);
            idle(0);
            System.out.println("  in front: " + (top() == null ? "(none)" : top().getClass().getName()));
        }
    }

    /** A device's VideoView prepares the source it was given (media info as for sounds) and tells its prepared listener, once. */
    private void prepareVideos(View v) throws Exception {
        if (v instanceof android.widget.VideoView) {
            org.robolectric.shadows.ShadowVideoView s = shadowOf((android.widget.VideoView) v);
            if (s.getVideoPath() != null && s.getOnPreparedListener() != null && preparedVideos.add(System.identityHashCode(v) + " " + s.getVideoPath())) {
                android.media.MediaPlayer mp = new android.media.MediaPlayer();
                mp.setDataSource(s.getVideoPath());
                mp.prepare();
                s.setDuration(mp.getDuration());
                s.getOnPreparedListener().onPrepared(mp);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) prepareVideos(((ViewGroup) v).getChildAt(i));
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
    private void open(Intent intent, Shown asker, int requestCode) throws Exception {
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
        Shown s = new Shown(Robolectric.buildActivity(cls, intent).create(), asker, requestCode);
        stack.add(s);
        if (!s.c.get().isFinishing()) {
            s.c.start().postCreate(null).resume().visible().topActivityResumed(true);
            s.level = 3;
            if (under != null) to(under, 1);
        }
        idle(0);
    }

    /**
     * Moves to each activity the app started (an image picker asked for comes in front, as the system's
     * does, until `pick` or `back` answers it); drops the finished ones, handing each one's result to the
     * activity that asked for it; the one in front is resumed.
     */
    private void follow() throws Exception {
        do {
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult r; (r = starts.getNextStartedActivityForResult()) != null; ) started.add(0, r);
            Shown asker = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            for (IntentForResult r : started) {
                if (r.intent.getComponent() != null) {
                    open(r.intent, asker, r.requestCode);
                } else if (r.requestCode >= 0 && String.valueOf(r.intent.getType()).startsWith("image/") && asker != null) {
                    picker = r;
                    pickerAsker = asker;
                    to(asker, 1);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) { // answered below
                    System.out.println("  system: " + r.intent.getAction() + " " + r.intent.getData() + " " + r.intent.getType());
                }
            }
            List<Shown> gone = new ArrayList<>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).c.get().isFinishing()) gone.add(stack.remove(i));
            }
            for (Shown g : gone) {
                to(g, Math.min(g.level, 2));
                if (g.requestCode >= 0 && stack.contains(g.asker)) {
                    shadowOf(g.asker.c.get()).receiveResult(g.c.getIntent(), shadowOf(g.c.get()).getResultCode(),
                            shadowOf(g.c.get()).getResultIntent());
                }
            }
            if (!stack.isEmpty() && picker == null) to(stack.get(stack.size() - 1), 3);
            for (Shown g : gone) {
                to(g, Math.min(g.level, 1));
                g.c.destroy();
                answered.remove(g.c.get());
            }
            for (Shown s : stack) { // the user taps 允许 on each permission asked for
                PermissionsRequest asked = shadowOf(s.c.get()).getLastRequestedPermission();
                if (asked == null || answered.get(s.c.get()) == asked) continue;
                answered.put(s.c.get(), asked);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                s.c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            runServices();
        } while (starts.peekNextStartedActivityForResult() != null);
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+");
        String text = w.length > 2 ? line.split("\\s+", 3)[2] : ""; // all after X
        View v = w[0].matches("type|press|tap|swipe") ? find(w[1]) : null;
        if (v == null && w[0].matches("type|press|tap|swipe")) {
            System.out.println("  found none: no view " + w[1] + " shown on screen and enabled");
            return;
        }
        switch (w[0]) {
            case "click": click(line.substring(6).trim()); break;
            case "type": ((TextView) v).setText(text); break;
            case "press": touch(v, -1, -1, Long.parseLong(w[2])); break;
            case "tap": touch(v, Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0); break;
            case "swipe": swipe(v, w[2]); break;
            case "back": back(); break;
            case "wait": idle(w.length > 1 ? Long.parseLong(w[1]) : 1000); break;
            case "show": show(); break;
            case "shot": shot(w[1]); break;
            case "pick": pick(new File(line.substring(5).trim())); break;
            case "start": open(intent(w), null, -1); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        idle(0);
    }

    /**
     * Lets the main looper and background tasks run for at least the time on the clock and in real time,
     * drawing a frame of each window that asks for one, as a device does.
     */
    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis, clockEnd = SystemClock.uptimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (View root : roots()) if (root.isDirty()) draw(root); // what moves as frames are drawn (scrolls, drawer, fades) moves on
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd);
    }

    /** A frame of the window (in a bitmap as large as the largest window drawn). */
    private void draw(View root) {
        if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(root.getWidth(), frame == null ? 1 : frame.getWidth()),
                    Math.max(root.getHeight(), frame == null ? 1 : frame.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        root.draw(new Canvas(frame));
    }

    /** The shown dialogs of the activity in front (or of no activity), the newest first. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) { // those of activities behind are hidden
            Context c = dialogs.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (dialogs.get(i).isShowing() && (c == top() || !(c instanceof Activity))) shown.add(dialogs.get(i));
        }
        return shown;
    }

    /** The windows on screen, the front first: open popup windows and dialogs, the newest first, then the activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<View> windows = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews"); // in the order added
        List<Dialog> dialogs = dialogs();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            if (w.getClass().getName().endsWith("PopupDecorView") && w.isShown()) roots.add(w);
            for (Dialog d : dialogs) if (d.getWindow().getDecorView() == w) roots.add(w);
        }
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The windows a finger reaches, the front first: those down to the first that takes every touch (a dialog, a focusable popup). */
    private List<View> reachable() {
        List<View> reachable = new ArrayList<>();
        for (View root : roots()) {
            reachable.add(root);
            if (modal(root)) break;
        }
        return reachable;
    }

    private static boolean modal(View root) {
        return (flags(root) & (android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
    }

    private static int flags(View root) {
        return root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                ? ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags : 0;
    }

    /**
     * Back goes to the image picker, else, as the key's down and up, to the window in front that takes keys (a dialog,
     * a focusable popup, else the activity's): its focused view, then its dialog, popup or activity.
     */
    private void back() {
        if (picker != null) {
            answerPicker(Activity.RESULT_CANCELED, null);
            return;
        }
        for (View root : roots()) {
            if ((flags(root) & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
    }

    /** Runs each service the app started, as a device does (an IntentService on its own thread); drops those stopped. */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            }
            services.get(name).withIntent(i).startCommand(0, ++startId);
        }
        services.values().removeIf(s -> {
            if (!shadowOf(s.get()).isStoppedBySelf()) return false;
            s.destroy();
            return true;
        });
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    /** A view on screen that a finger reaches: the view whose id name is X, else one whose text, hint or description is X, shown and enabled. */
    private View find(String name) {
        int id = id(name);
        for (View root : reachable()) {
            List<View> found = new ArrayList<>();
            if (id != 0) shown(root, v -> v.getId() == id, found);
            shown(root, v -> v instanceof TextView && (name.contentEquals(((TextView) v).getText())
                    || ((TextView) v).getHint() != null && name.contentEquals(((TextView) v).getHint()))
                    || v.getContentDescription() != null && name.contentEquals(v.getContentDescription()), found);
            for (View v : found) if (v.isEnabled()) return v;
        }
        return null;
    }

    /** The views that match and are on screen (visible with their parents, some part inside the window), in the order they are drawn. */
    private static void shown(View v, java.util.function.Predicate<View> match, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (match.test(v) && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    /** The options menu the activity filled, as its action bar holds it. */
    private static Menu menu(View v) {
        if (v instanceof androidx.appcompat.widget.ActionMenuView) return ((androidx.appcompat.widget.ActionMenuView) v).getMenu();
        if (v instanceof android.widget.ActionMenuView) return ((android.widget.ActionMenuView) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu menu = menu(((ViewGroup) v).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    private void click(String name) throws InterruptedException {
        String[] nth = name.split("\\s+");
        View v = null;
        if (nth.length == 2 && nth[1].matches("\\d+") && id(nth[0]) != 0) {
            List<View> found = new ArrayList<>();
            int id = id(nth[0]);
            for (View root : reachable()) shown(root, f -> f.getId() == id, found);
            int n = Integer.parseInt(nth[1]);
            if (n >= 1 && n <= found.size() && found.get(n - 1).isEnabled()) v = found.get(n - 1);
            else System.out.println("  found none: " + name + " (" + found.size() + " on screen, or that one disabled)");
            if (v == null) return;
        } else {
            v = find(name);
        }
        if (v != null) { // a finger on the view's centre, where the window and the view drawn on top there take it
            touch(v, -1, -1, 0);
            return;
        }
        Menu menu = null;
        for (View root : roots()) if (menu == null) menu = menu(root);
        if (menu == null && top() != null) menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.contentEquals(String.valueOf(item.getTitle()))) {
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        System.out.println("  found none: nothing shown on screen and enabled, nor a menu item, is " + name);
    }

    /** A finger down at (dx, dy) inside the view (the centre of its part on screen for -1), held for the clock time, then up. */
    private void touch(View v, float dx, float dy, long holdMillis) throws InterruptedException {
        android.graphics.Rect seen = new android.graphics.Rect();
        v.getGlobalVisibleRect(seen);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int[] window = new int[2];
        v.getRootView().getLocationOnScreen(window);
        float x = dx < 0 ? window[0] + seen.exactCenterX() : at[0] + dx;
        float y = dy < 0 ? window[1] + seen.exactCenterY() : at[1] + dy;
        View taker = gesture(new float[][] {{x, y}, {x, y}}, holdMillis);
        boolean related = false;
        for (View p = v; p != null && !related; p = p.getParent() instanceof View ? (View) p.getParent() : null) related = p == taker;
        for (View p = taker; p != null && !related; p = p.getParent() instanceof View ? (View) p.getParent() : null) related = p == v;
        if (!related) { // a showcase, a dialog or another view drawn over it took the finger
            String id = taker.getId() > 0 && taker.getResources() != null ? " " + taker.getResources().getResourceEntryName(taker.getId()) : "";
            System.out.println("  covered: the touch went to " + taker.getClass().getSimpleName() + id + " in front");
        }
    }

    /** A finger across the middle of the view's part on screen, from 4/5 of it to 1/5 (left, up) or back (right, down), in 200 ms. */
    private void swipe(View v, String direction) throws InterruptedException {
        android.graphics.Rect seen = new android.graphics.Rect();
        v.getGlobalVisibleRect(seen);
        int[] window = new int[2];
        v.getRootView().getLocationOnScreen(window);
        seen.offset(window[0], window[1]);
        boolean across = direction.matches("left|right"), back = direction.matches("left|up");
        float[][] points = new float[11][];
        for (int i = 0; i <= 10; i++) {
            float along = (back ? 0.8f : 0.2f) + (back ? -0.06f : 0.06f) * i;
            points[i] = across ? new float[] {seen.left + seen.width() * along, seen.exactCenterY()}
                    : new float[] {seen.exactCenterX(), seen.top + seen.height() * along};
        }
        gesture(points, -1);
    }

    /**
     * A finger's way over the screen (down at the first point, moves, up at the last), held holdMillis of clock time
     * after it is down (-1: 20 ms a point). The window in front takes it where it is down, as a device's does: a
     * dialog or focusable popup takes every touch (one beside it as a touch outside), another window those on it.
     * Gives the view that took the finger down.
     */
    private View gesture(float[][] points, long holdMillis) throws InterruptedException {
        View window = null, taker = null;
        int[] at = new int[2];
        for (View root : roots()) {
            root.getLocationOnScreen(at);
            window = root;
            if (modal(root) || points[0][0] >= at[0] && points[0][1] >= at[1] && points[0][0] < at[0] + root.getWidth()
                    && points[0][1] < at[1] + root.getHeight()) break;
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; window != null && i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i][0] - at[0], points[i][1] - at[1], 0));
            // the view that took the finger down: the end of the windows' chain of touch targets
            for (taker = i == 0 ? window : taker; i == 0 && taker instanceof ViewGroup; ) {
                Object target = ReflectionHelpers.getField(taker, "mFirstTouchTarget");
                if (target == null) break;
                taker = ReflectionHelpers.getField(target, "child");
            }
            if (i == 0 && holdMillis >= 0) idle(holdMillis);
            else ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return taker;
    }

    private void show() {
        System.out.println("  activity: " + (top() == null ? "(none)" : top().getClass().getName()));
        for (View root : roots()) texts(root, "  | ");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) { // the status bar's
            System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                    + (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? " | " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%" : ""));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            if (toast.getView() != null) texts(toast.getView(), "  toast: ");
            else System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.isAttachedToWindow() && !v.getGlobalVisibleRect(new android.graphics.Rect())) return; // off screen (a pager's other pages)
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (!(v instanceof TextView || v instanceof ViewGroup) && v.getWidth() > 0) { // a view drawing its own text (ruby text)
            StringBuilder drawn = new StringBuilder();
            v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                    drawn.append(text);
                }

                @Override
                public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
                    drawn.append(text, start, end);
                }
            });
            if (drawn.length() > 0) System.out.println(indent + drawn);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private void shot(String file) throws Exception {
        // a device draws frame after frame: the frame kept comes once the clock has run past the transitions
        // that the ones before started (the fade-in of each image Fresco sets)
        idle(500);
        View root = roots().get(0);
        draw(root);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(frame, 0, 0, Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1))
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Answers the open image picker with the file, as the system's does: its content Uri in the media store. */
    private void pick(File file) {
        if (picker == null) throw new IllegalStateException("no image picker open");
        if (!file.isFile()) throw new IllegalArgumentException("no file: " + file);
        media.add(file.getAbsolutePath());
        answerPicker(Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.size() - 1)));
    }

    private void answerPicker(int resultCode, Intent data) {
        shadowOf(pickerAsker.c.get()).receiveResult(picker.intent, resultCode, data);
        picker = null;
    }

    /** The media store's part that a picked or saved image needs: a row for a new image, its file (_data) and its bytes. */
    private ContentProvider mediaStore() {
        return new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns == null ? new String[] {MediaStore.MediaColumns.DATA} : columns);
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    if (MediaStore.MediaColumns.DATA.equals(cursor.getColumnName(i))) row[i] = path(uri);
                }
                cursor.addRow(row);
                return cursor;
            }

            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.parseMode(mode));
            }

            @Override
            public String getType(Uri uri) {
                return URLConnection.guessContentTypeFromName(path(uri));
            }

            private String path(Uri uri) {
                return media.get((int) ContentUris.parseId(uri));
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) { // a new image's row, its file in the device's pictures
                File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                pictures.mkdirs();
                media.add(new File(pictures, "IMG_" + media.size() + ".jpg").getAbsolutePath());
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.size() - 1);
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 1; // a saved image's row is published (no longer pending)
            }
        };
    }

    /** start CLASS [KEY=VALUE ...]: the Intent with those extras. */
    private static Intent intent(String[] args) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }
}
