package stubserver;

/** Test access to the stub server's store (package-private there). */
public final class StubAccess {
    public static void addUser(String email, String password) {
        StubServer.store().addUser(email, password, "tester");
    }

    public static String password(String email) {
        return StubServer.store().findUser(email).password;
    }

    public static String mailedCode(String email) {
        return StubServer.store().mailedCodes.get(email.toLowerCase());
    }

    public static java.util.List<java.util.Map<String, String>> feedback() {
        return StubServer.store().feedback;
    }

    /** The account's nickname, gender, points and whether a notebook sync has finished; null without one. */
    public static String account(String email) {
        Store.User u = StubServer.store().findUser(email);
        return u == null ? null : u.name + " " + u.gender + " " + u.points + " " + !u.syncedTag.isEmpty();
    }

    /** Sets the account's coins on the server. */
    public static void setPoints(String email, int points) {
        StubServer.store().findUser(email).points = points;
    }

    /** The group's voices in order, each as "authorId:[likerIds]". */
    public static String groupMsgs(String tag) {
        StringBuilder b = new StringBuilder();
        for (Store.Msg m : StubServer.store().group(tag)) {
            b.append(b.length() == 0 ? "" : " ").append(m.userId).append(':').append(new java.util.TreeSet<Integer>(m.likedBy));
        }
        return b.toString();
    }

    /** Sets the server's record of the account's quest: its day, deadline (epoch seconds) and version code. */
    public static void questRecord(String email, int questId, int daySteps, long deadline, int versionCode) {
        Store.Quest q = StubServer.store().findUser(email).quests.get(questId);
        q.daySteps = daySteps;
        q.deadline = deadline;
        q.versionCode = versionCode;
    }
}
