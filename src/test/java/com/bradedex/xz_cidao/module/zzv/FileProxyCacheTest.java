/*
 * Tests the file-backed proxy cache: data is appended to a ".download" file with its expected size
 * kept in a ".download.size" file, and completion renames it to ".zz", removes the size file,
 * makes the cache read-only and lets a later open read the payload unchanged.
 */
package com.bradedex.xz_cidao.module.zzv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileProxyCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A video is cached as name.download with its size recorded, then completed as name.zz. */
    @Test
    public void cachesToDownloadFileThenCompletesAsZz() throws Exception {
        byte[] data = "plain video bytes".getBytes("UTF-8");
        File base = new File(folder.getRoot(), "v");
        // The source supplies the content length that readContentLength reports before any data is
        // appended.
        FileProxyCache cache = new FileProxyCache(base, new ByteArrayProxySource(data));
        assertEquals("v.download", cache.getFile().getName());
        assertEquals(data.length, cache.readContentLength());

        cache.append(data, data.length);
        // Appending every byte does not complete the cache; only complete() does.
        assertFalse(cache.isCompleted());
        cache.complete();

        File zz = new File(folder.getRoot(), "v.zz");
        assertTrue(cache.isCompleted());
        assertTrue(zz.exists());
        // The size file exists only while downloading and is deleted on completion.
        assertFalse(new File(folder.getRoot(), "v.download.size").exists());
        assertArrayEquals(data, Files.readAllBytes(zz.toPath()));

        // A later open of the .zz file counts as complete and reads the plain payload as is.
        FileProxyCache reopened = new FileProxyCache(zz);
        byte[] buffer = new byte[data.length];
        assertTrue(reopened.isCompleted());
        assertEquals(data.length, reopened.read(buffer, 0, data.length));
        assertArrayEquals(data, buffer);
        // A header length of 0 means reads start at byte 0 of the plain payload.
        assertEquals(0, reopened.getHeaderLength());
    }

    /** A completed cache is read-only: appending fails. */
    @Test(expected = ProxyCacheException.class)
    public void appendAfterCompleteFails() throws Exception {
        // With no source given, the cache still accepts appends until complete() is called.
        FileProxyCache cache = new FileProxyCache(new File(folder.getRoot(), "w"));
        cache.append(new byte[]{1, 2, 3}, 3);
        cache.complete();
        // Any append after complete() throws ProxyCacheException, which the test expects.
        cache.append(new byte[]{4}, 1);
    }
}
