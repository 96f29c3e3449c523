package com.bradedex.xz_cidao.tool;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Tells its listener when a new image whose path names a screenshot lands in the media store,
 * between startObserving() and stopObserving().
 */
public class ScreenshotObserver extends ContentObserver {
    public interface ScreenshotListener {
        void onScreenshotTaken(String filePath);
    }

    private final ContentResolver resolver;
    private final ScreenshotListener listener;
    private String lastPath;

    public ScreenshotObserver(ContentResolver resolver, ScreenshotListener listener) {
        super(new Handler(Looper.getMainLooper()));
        this.resolver = resolver;
        this.listener = listener;
    }

    public void startObserving() {
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
    }

    public void stopObserving() {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // One screenshot can fire several changes: it is reported once.
            if (path != null && path.toLowerCase().contains("screenshot") && !path.equals(lastPath)) {
                lastPath = path;
                listener.onScreenshotTaken(path);
            }
        } catch (RuntimeException e) {
            // no read permission or no media store: nothing to report
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
