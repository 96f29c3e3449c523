/*
 * Needs the native library. Checks that compress_file and decompress_file round-trip the sample
 * book byte for byte, and that decompressing a truncated or never-compressed file returns false.
 * Then checks kanatoromaji on hiragana and katakana.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs in the Robolectric sandbox, whose class loader is the one the app (CiDaoApplication)
 * loads the native library into; the plain Application keeps the app's start out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolKitNativeTest {

    static {
        // Loaded once, when the class loads and before any test; without it, ToolKit's native
        // methods could not link.
        System.loadLibrary("BradeDexMobile");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressRoundTripAndBrokenInput() throws Exception {
        String src = NoteBookTest.write(tmp.newFile("n2.cbk"), NoteBookTest.BOOK);
        String gz = src + ".gz", back = src + ".back";
        assertTrue(ToolKit.compress_file(src, gz));
        assertTrue(ToolKit.decompress_file(gz, back));
        assertArrayEquals(Files.readAllBytes(new File(src).toPath()), Files.readAllBytes(new File(back).toPath()));

        byte[] packed = Files.readAllBytes(new File(gz).toPath());
        Files.write(new File(gz).toPath(), Arrays.copyOf(packed, packed.length - 8));
        assertFalse(ToolKit.decompress_file(gz, back));
        // The plain book is not packed data, so decompressing it fails as well.
        assertFalse(ToolKit.decompress_file(src, back));
    }

    @Test
    public void kanaToRomaji() {
        // Covers small ya (kyaku), katakana (shashin), small tsu doubling the next consonant or
        // giving t before ch (matcha), the long mark repeating the vowel (koohii), small vowels
        // (fairu), を ぢ づ as wo ji zu, kept spaces, and other characters passed through unchanged.
        assertEquals("kyaku", ToolKit.kanatoromaji("きゃく"));
        assertEquals("shashin", ToolKit.kanatoromaji("シャシン"));
        assertEquals("gakkou", ToolKit.kanatoromaji("がっこう"));
        assertEquals("matcha", ToolKit.kanatoromaji("まっちゃ"));
        assertEquals("koohii", ToolKit.kanatoromaji("コーヒー"));
        assertEquals("fairu", ToolKit.kanatoromaji("ファイル"));
        assertEquals("wo n ji zu", ToolKit.kanatoromaji("を ん ぢ づ"));
        assertEquals("A1kana", ToolKit.kanatoromaji("A1かな"));
    }
}
