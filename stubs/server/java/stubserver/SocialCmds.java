package stubserver;

import java.util.Map;

final class SocialCmds {
    static void register(Map<String, StubServer.Cmd> cmds) {
    }
}
