/*
 * The endpoint URLs are built once, by appending paths to BASE_URL when the class is initialized,
 * so changing the system property afterwards has no effect on them. UPDATE_PROFILE_URL is the same
 * URL as GET_PROFILE_URL; only the HTTP method used with it differs.
 */
package config;

/**
 * The app's one constants class. The server's address is a setting: the system property
 * "quaribex.base_url" (for the stub server on this machine), by default http://localhost:8080/.
 */
public class AppConstants {

    public static final String BASE_URL = System.getProperty("quaribex.base_url", "http://localhost:8080/");

    /** Volley timeout in milliseconds. */
    public static final int DEFAULT_RETRY_TIMEOUT = 30000;

    public static final String LOGIN_URL = BASE_URL + "v1/logins";
    public static final String SOCIAL_LOGIN_URL = BASE_URL + "v1/social_logins";

    /** Another user's profile: GET {GET_PROFILE_URL}/{id}; without an id, the user's own. */
    public static final String GET_PROFILE_URL = BASE_URL + "v1/profiles";
    /** GET /{userId}: may the caller message this user (status 1: VIP needed). */
    public static final String PROFILE_STATUS_URL = BASE_URL + "v1/profile_status";
    public static final String SEND_MESSAGE_URL = BASE_URL + "v1/send_messages";
    /** GET /{userId}: starts a paid video call (status 1: coins or VIP needed, 2: no partner). */
    public static final String INITIATE_CALL_URL = BASE_URL + "v1/initiate_calls";
    /** The messages tab's items: DELETE /{id} removes one, PUT /{id} marks it read. */
    public static final String NOTIFICATION_URL = BASE_URL + "v1/notifications";
    /** The initiate-call request: GET URL_VIDEOCALL + "/" + the user called. */
    public static final String URL_VIDEOCALL = BASE_URL + "v1/video_calls/initiate";

    /** The coin and VIP plans (GoProActivity). */
    public static final String GO_PRO_URL = BASE_URL + "v1/saas_plans";

    /** The signed-in user's home data (GET ?token=FCM token). */
    public static final String USER_HOME_URL = BASE_URL + "v1/user_homes";
    public static final String GENDERS_URL = BASE_URL + "v1/genders";
    public static final String LOAD_INTERESTS_URL = BASE_URL + "v1/interests";
    /** PATCH ?interests=ids&custom=texts. */
    public static final String SUBMIT_INTERESTS_URL = BASE_URL + "v1/user_interests";
    /** The user's own profile: PATCH changes it. */
    public static final String UPDATE_PROFILE_URL = GET_PROFILE_URL;
}
