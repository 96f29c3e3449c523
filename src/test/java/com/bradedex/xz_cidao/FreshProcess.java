package com.bradedex.xz_cidao;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import com.bradedex.xz_cidao.base.SyncManagerHolder;

import de.greenrobot.event.EventBus;

/**
 * Each test starts with a new default event bus and a new sync client, as a new process would; Robolectric gives it
 * a new application but keeps the app's statics. Robolectric closes no activity a test opened, so an earlier test's
 * screen still took the events of the bus: an earlier quest screen ran each step tap again (its dialog could be the
 * one a test then confirmed, starting the page from the old screen), an earlier challenge round answered again and
 * re-sorted the shared book. The client kept what an earlier test's login listed (its gifts then opened on the next
 * main screen). Robolectric runs this plugin before each test (META-INF/services); EventBus 2.4 has no public reset.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SyncManagerHolder.releaseInstance();
    }
}
