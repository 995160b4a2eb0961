/*
 * Declares the backend endpoints as a Retrofit interface that ApiClientFactory.buildApiService
 * turns into a working client, with its common headers added to every call. Each method returns a
 * Call that runs once through execute or enqueue, its response parsed by Gson into the named model
 * or left raw for ResponseBody. Most arguments travel in the URL: @Query values form the query
 * string even on POST, PUT and PATCH, @Path fills a braced segment, and only the few @Body
 * arguments become a JSON request body.
 */
package app.network;

import com.quaribex.common.models.StatusMessageModel;
import com.quaribex.gifts.models.Gift;
import com.quaribex.video.livechat.lite.model.Call.InitiateRandomCallModel;
import com.quaribex.video.livechat.lite.model.Call.RandomCallDetailModel;
import com.quaribex.video.livechat.lite.model.Call.VideoDetailsModel;
import com.quaribex.video.livechat.lite.model.DiscoverData.CountryData;
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoverBean;
import com.quaribex.video.livechat.lite.model.FollowUnfollow.FollowUnfollowModel;
import com.quaribex.video.livechat.lite.model.GoProData.GoProBean;
import com.quaribex.video.livechat.lite.model.GoProData.PaymentSuccessReqModel;
import com.quaribex.video.livechat.lite.model.GoProData.PaymentSuccessResponseModel;
import com.quaribex.video.livechat.lite.model.ReportProfile.ReportResponseModel;
import com.quaribex.video.livechat.lite.model.UploadProfileImg.UpdateProfileData;
import com.quaribex.video.livechat.lite.model.billing.AcknowledgePurchaseModel;
import com.quaribex.video.livechat.lite.model.feedback.FeedbackModel;
import com.quaribex.video.livechat.lite.model.offer.OfferListModel;
import com.quaribex.video.livechat.lite.model.payment.PaymentModel;
import com.quaribex.video.livechat.lite.model.payment.VerifyPurchaseModel;
import com.quaribex.video.livechat.lite.model.referrer.PostReferrerDetailsModel;
import com.quaribex.video.livechat.lite.model.resentOtp.ResendOtpValue;
import com.quaribex.video.livechat.lite.model.verifyOtp.VerifyOtpValue;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @POST("/v1/report_profiles")
    Call<ReportResponseModel> reportProfile(@Query("reason_name") String reason,
                                            @Query("reported_about_user_id") String userId,
                                            @Query("comments") String comments);

    @GET("/v1/random_calls")
    Call<InitiateRandomCallModel> requestRandomCall(@Query("call_type") int callType);

    /**
     * Following is a POST with the id as a query value, while unfollowUser below is a PUT that
     * puts the same id into the path.
     */
    @POST("/v1/user_follows")
    Call<FollowUnfollowModel> followUser(@Query("following_user_id") int following_user_id);

    @PUT("/v1/user_follows/{following_user_id}")
    Call<FollowUnfollowModel> unfollowUser(@Path("following_user_id") int following_user_id);

    @POST("/v1/user_reactions")
    Call<StatusMessageModel> postFeedback(@Body FeedbackModel userFeedback);

    /**
     * Unlike the other paths this one has no leading slash, so it resolves against the base URL's
     * own path rather than the host root; the two give the same URL only when the base URL has no
     * path.
     */
    @GET("v1/discovers/countries_list")
    Call<CountryData> fetchCountries();

    @GET("/v1/saas_plans")
    Call<GoProBean> getSaasPlans(@Query("is_promoted") String isPromoted);

    @GET("/v1/discovers")
    Call<DiscoverBean> getDiscovers(@Query("pagination") int pagination, @Query("sort_by") String sortBy, @Query("country_code") String countryCode);

    /**
     * The two long values are written as plain decimal numbers in the query string.
     */
    @PATCH("/v1/video_calls/{id}")
    Call<StatusMessageModel> updateVideoCall(@Path("id") String id, @Query("duration") long duration, @Query("call_timer") long timer, @Query("call_end") int callEnd);

    @GET("/v1/random_calls/{id}")
    Call<RandomCallDetailModel> getRandomCallDetail(@Path("id") String callId);

    @GET("/v1/video_calls/{id}")
    Call<VideoDetailsModel> getVideoCallDetail(@Path("id") String callId);

    /**
     * The id is a boxed Integer, so passing null omits it from the query rather than sending zero.
     */
    @POST("/v1/payment/initiate_rzr")
    Call<PaymentModel> initiatePayment(@Query("id") Integer id, @Query("mode") String mode, @Query("paytype") String paytype);

    @POST("/v1/payment/verify")
    Call<PaymentSuccessResponseModel> verifyPayment(@Body PaymentSuccessReqModel paymentSuccessReqModel);

    /**
     * Gson serializes the acknowledgement model as the JSON body; compare getPurchaseStatus, which
     * sends only a receipt id in the query.
     */
    @POST("/v1/payment/reverify")
    Call<StatusMessageModel> reverifyPurchase(@Body AcknowledgePurchaseModel acknowledgePurchaseModel);

    @GET("/v1/payment/status_rzr")
    Call<VerifyPurchaseModel> getPurchaseStatus(@Query("receiptId") String receiptId);

    /**
     * All nine values are strings, so the caller chooses how latitude and longitude are formatted;
     * any null argument is dropped from the query.
     */
    @POST("/v1/user_location_details")
    Call<ReportResponseModel> updateUserLocation(@Query("country_code") String country_code,
                                                 @Query("postal_code") String postal_code,
                                                 @Query("country_name") String country_name,
                                                 @Query("locality") String locality,
                                                 @Query("sub_locality") String sub_locality,
                                                 @Query("admin_area") String admin_area,
                                                 @Query("subadmin_area") String subadmin_area,
                                                 @Query("latitude") String latitude,
                                                 @Query("longitude") String longitude);

    @POST("/v1/update_invite_code")
    Call<ReportResponseModel> updateInviteCode(@Query("invite_code") String code);

    @GET("/v1/verify_otps/user?")
    Call<VerifyOtpValue> verifyOtp(@Query("email") String email);

    @GET("/v1/resend_otp?")
    Call<ResendOtpValue> resendOtp(@Query("id") String id);

    @POST
    @Multipart
    Call<UpdateProfileData> uploadProfileImage(@Url String url, @Part MultipartBody.Part file);

    /**
     * The response must be a top-level JSON array, which Gson maps straight into the list.
     */
    @GET("/v1/offers")
    Call<List<OfferListModel>> getOffers(@Query("pagination") int page);


    /**
     * A ResponseBody result is handed over unparsed; the caller must read and close it, or the
     * connection is not released.
     */
    @POST("/v1/edrkyt")
    Call<ResponseBody> postReferrerDetails(@Body PostReferrerDetailsModel postReferrerDetailsModel);

    @POST("/v1/status")
    Call<StatusMessageModel> updateStatus(@Query("status") int userStatus);

    /**
     * Same raw-body rule as postReferrerDetails: close the returned body after reading it.
     */
    @GET("/v1/video_calls/{id}/failed")
    Call<ResponseBody> reportVideoCallFailed(@Path("id") String callId);

    /** The initiate-call request (AppConstants.URL_VIDEOCALL + "/" + user id). */
    @GET
    Call<VideoDetailsModel> initiateCall(@Url String url);

    @GET("/v1/gifts")
    Call<List<Gift>> getGifts();

    /**
     * The gift id is an int while the receiver id is a string; both go in the query string of an
     * otherwise empty POST.
     */
    @POST("/v1/gifts/purchase")
    Call<StatusMessageModel> purchaseGift(@Query("gift_id") int giftId, @Query("receiver_id") String receiverId);
}
