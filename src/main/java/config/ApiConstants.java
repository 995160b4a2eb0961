package config;

/**
 * The message actions of MessageTypeActivity. Each is a full URL without a trailing "/"; callers
 * append "/{id}" or a query.
 */
public class ApiConstants {

    /** Volley timeout in milliseconds. */
    public static final int RequestTimeout = AppConstants.DEFAULT_RETRY_TIMEOUT;

    /** GET /{userId}: calls a favourite partner; answers like AppConstants.INITIATE_CALL_URL. */
    public static final String FavouritePartnerCall = AppConstants.BASE_URL + "v1/favourite_partner_calls";
    /** GET ?friend_id= sends a friend request; POST ?user_action=accept|reject&friend_id= answers one. */
    public static final String FriendRequest = AppConstants.BASE_URL + "v1/friend_requests";
    /** GET /{userId}: reveals a hidden sender for coins (status 1: not enough coins). */
    public static final String LearnMisc = AppConstants.BASE_URL + "v1/hidden_senders";
    /** GET /{userId}: the caller of a cancelled call (status 1: not enough coins). */
    public static final String CancelledCall = AppConstants.BASE_URL + "v1/cancelled_calls";
    /** GET /{incomingId}: calls back an incoming call (status 1: not enough coins). */
    public static final String MakeCall = AppConstants.BASE_URL + "v1/make_calls";
}
