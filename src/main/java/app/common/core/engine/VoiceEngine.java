package app.common.core.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Word voice store: the folder holding downloaded voice files and the list of voice hash paths
 * (NoteBook.WordToHashPath) the voice server offers. The list folder holds text files with one
 * hash path a line.
 */
public class VoiceEngine {

    private static VoiceEngine instance;

    private String voiceDir = "";
    private final Set<String> hashes = new HashSet<>();

    public static synchronized VoiceEngine getInstance() {
        if (instance == null) {
            instance = new VoiceEngine();
        }
        return instance;
    }

    public synchronized int HashVoiceCount() {
        return hashes.size();
    }

    public synchronized void SetVoiceDir(String dir) {
        voiceDir = dir == null ? "" : dir;
    }

    public synchronized String GetVoiceDir() {
        return voiceDir;
    }

    /** Makes sure the voice folder exists, so downloaded voices can be stored. */
    public synchronized void AjustDefaultLanguageVoice() {
        if (!voiceDir.isEmpty()) {
            new File(voiceDir).mkdirs();
        }
    }

    /** Loads the voice hash lists found in dir (replacing the ones loaded before). */
    public synchronized void OpenVocList(String dir) {
        hashes.clear();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        hashes.add(line.trim());
                    }
                }
            } catch (IOException e) {
                // an unreadable list adds nothing
            }
        }
    }

    public synchronized boolean HashExist(String hashPath) {
        return hashes.contains(hashPath);
    }
}
