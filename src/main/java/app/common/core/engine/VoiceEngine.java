package app.common.core.engine;

public class VoiceEngine {

    private static VoiceEngine instance;

    public static synchronized VoiceEngine getInstance() {
        if (instance == null) {
            instance = new VoiceEngine();
        }
        return instance;
    }

    public int HashVoiceCount() { return 0; }

    public void SetVoiceDir(String dir) { }

    public void AjustDefaultLanguageVoice() { }

    public void OpenVocList(String dir) { }
}
