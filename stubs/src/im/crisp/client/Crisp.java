package im.crisp.client;

import android.content.Context;

/**
 * Stand-in for the Crisp support-chat SDK (not served here): it keeps what it is given in memory
 * so that a run or a test can read it back.
 */
public final class Crisp {
    public static Context context;
    public static String websiteId;
    public static String userNickname;
    public static String userAvatar;
    public static String sessionSegment;

    private Crisp() {
    }

    public static void configure(Context ctx, String id) {
        if (ctx == null || id == null) {
            throw new IllegalArgumentException("Crisp needs a context and a website id");
        }
        context = ctx;
        websiteId = id;
    }

    public static void setUserNickname(String nickname) {
        userNickname = nickname;
    }

    public static void setUserAvatar(String avatar) {
        userAvatar = avatar;
    }

    public static void setSessionSegment(String segment) {
        sessionSegment = segment;
    }
}
