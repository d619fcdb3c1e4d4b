/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Each method only describes a
 * request and returns an unexecuted Call, which the caller runs with execute() or enqueue(). Where
 * an endpoint is reachable both signed in and anonymously, it appears twice as an overload: one
 * form sends the Authorization header and the other omits it. Paths that start with a slash
 * resolve against the host root of the Retrofit base URL, while the few without one are appended
 * to the base URL's own path. Most methods return a raw ResponseBody for the caller to parse, and
 * four return model types.
 */
package com.rallenia.bemixapp.api;

import com.rallenia.bemixapp.model.EarningResponse;
import com.rallenia.bemixapp.model.InvitedList;
import com.rallenia.bemixapp.model.SignUpResponseModel;
import com.rallenia.bemixapp.model.WithdrawHistory;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit generates the implementation at runtime from these annotations. The Retrofit instance
 * that creates it needs a converter that can produce EarningResponse, WithdrawHistory, InvitedList
 * and SignUpResponseModel, because only ResponseBody is handled without one. Token strings are
 * sent exactly as passed, so any scheme prefix must already be part of the string.
 */
public interface ApiInterface {

    //Rewards
    @GET("/v1/invitation-requests")
    Call<ResponseBody> postListCall(@Header("Authorization") String token, @Query("page") int page,
                                    @Query("pageSize") int pageSize);

    /**
     * The wallet read takes only the token, and its response is converted into EarningResponse
     * rather than returned raw.
     */
    @GET("/v1/wallets")
    Call<EarningResponse> getWallet(@Header("Authorization") String token);

    /**
     * The JSON content type is fixed here, but the caller builds the RequestBody, so the payload's
     * fields are defined wherever that body is assembled.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/withdraw-request")
    Call<WithdrawHistory> postWithdrawRequest(@Header("Authorization") String token, @Body RequestBody jsonParam);

    /**
     * This uses the same URL as the paged GET listing above but with POST, so the HTTP method
     * alone decides whether invitations are listed or a new one is submitted.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/invitation-requests")
    Call<InvitedList> postInvitationRequest(@Header("Authorization") String token, @Body RequestBody jsonParam);

    /**
     * Despite the name this is a GET. It pages by page number only, with no pageSize query, so the
     * page size is whatever the server applies.
     */
    @GET("/v1/wallet-histories")
    Call<ResponseBody> postPassbook(@Header("Authorization") String token, @Query("page") int page);


    /**
     * Paged by page alone, like the wallet history call, with the token as the only other input.
     */
    @GET("/v1/notifications")
    Call<ResponseBody> callGetNotificationList(@Header("Authorization") String token, @Query("page") int page);


    //Authentication
    @Headers("Content-Type: application/json")
    @POST("v1/sign-up")
    Call<SignUpResponseModel> callSignUp(@Body RequestBody jsonParam);

    /**
     * Like sign-up, this call and the next three authentication calls send no Authorization
     * header, so the JSON body is their only input.
     */
    @Headers("Content-Type: application/json")
    @POST("v1/social-signin")
    Call<ResponseBody> callSocialSignin(@Body RequestBody jsonParam);

    /**
     * This path has no leading slash and no v1 segment. With a base URL of host/api/, for example,
     * it resolves to host/api/login, whereas "/v1/..." paths resolve to host/v1/....
     */
    @Headers("Content-Type: application/json")
    @POST("login")
    Call<ResponseBody> callSignIn(@Body RequestBody jsonParam);

    @Headers("Content-Type: application/json")
    @POST("v1/users/forgot-password")
    Call<ResponseBody> callForgotPass(@Body RequestBody jsonParam);

    @Headers("Content-Type: application/json")
    @POST("/v1/users/reset-password")
    Call<ResponseBody> callResetPass(@Body RequestBody jsonParam);

    //User Details/Updates
    @GET("/v1/users/me")
    Call<ResponseBody> callGetProfileDetailsMe(@Header("Authorization") String token);

    /**
     * This overload and the next differ only by the token. Java chooses by argument count:
     * callGetProfileDetailsUser(id) sends no header, and callGetProfileDetailsUser(token, id)
     * sends one.
     */
    @GET("/v1/users/{id}")
    Call<ResponseBody> callGetProfileDetailsUser(@Path("id") String id);

    @GET("/v1/users/{id}")
    Call<ResponseBody> callGetProfileDetailsUser(@Header("Authorization") String token, @Path("id") String id);


    /**
     * Profile fields travel as URL query parameters, not as a body. Retrofit leaves a query
     * parameter out of the URL when its argument is null.
     */
    @PUT("/v1/users")
    Call<ResponseBody> callEditProfile(@Header("Authorization") String token,
                                       @Query("userName") String userName,
                                       @Query("firstName") String firstName,
                                       @Query("lastName") String lastName,
                                       @Query("gender") String gender,
                                       @Query("bioData") String bioData
    );

    @Multipart
    @PUT("/v1/users")
    Call<ResponseBody> callEditProfile(@Header("Authorization") String token,
                                       @Part MultipartBody.Part thumbnail,
                                       @Query("userName") String userName,
                                       @Query("firstName") String firstName,
                                       @Query("lastName") String lastName,
                                       @Query("gender") String gender,
                                       @Query("bioData") String bioData
    );

    /*
     * Follow unFollow
     * */

    @GET("/v1/users/followers")
    Call<ResponseBody> getFollowersUser(@Header("Authorization") String token, @Query("page") int page);

    /**
     * Without an id in the path, only the token distinguishes whose list is fetched. The next two
     * calls take the user id in the path instead.
     */
    @GET("/v1/users/followings")
    Call<ResponseBody> getFollowingUser(@Header("Authorization") String token, @Query("page") int page);

    @GET("/v1/users/{id}/followers")
    Call<ResponseBody> getFollowersUserList(@Header("Authorization") String token, @Path("id") String id, @Query("page") int page);

    @GET("/v1/users/{id}/followings")
    Call<ResponseBody> getFollowingUserList(@Header("Authorization") String token, @Path("id") String id, @Query("page") int page);


    /**
     * Follow and unfollow declare a JSON content type but have no body parameter, so the target
     * user is identified only by the path.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/users/{userId}/follow")
    Call<ResponseBody> callFollowUser(@Header("Authorization") String token, @Path("userId") String userId);

    @Headers("Content-Type: application/json")
    @POST("/v1/users/{userId}/unfollow")
    Call<ResponseBody> callUnFollowUser(@Header("Authorization") String token, @Path("userId") String userId);


    /*
     * Hashtag
     * */
    @GET("/v1/hashtags/{keyword}")
    Call<ResponseBody> searchHashTag(@Path("keyword") String keyword, @Query("page") int page);

    /**
     * The header parameter is named authorization here, but it is sent the same way as the token
     * parameters elsewhere.
     */
    @GET("/v1/videos/hashtags/{tag}")
    Call<ResponseBody> callGetTagList(@Header("Authorization") String authorization, @Path("tag") String tag, @Query("page") int page);

    /**
     * The count is part of the literal path, so no argument can change it. An overload further
     * down adds the Authorization header.
     */
    @GET("/v1/hashtags/top-hashtags/10")
    Call<ResponseBody> callGetTop10HashTag();

    /**
     * This is the anonymous form of the status check; the signed-in overload appears below with
     * the header.
     */
    @GET("/v1/hashtags/{keyword}/favorite-status")
    Call<ResponseBody> callGetStatusHashFavorite(@Path("keyword") String keyword);

    /*
     * Sounds
     * */
    @GET("/v1/sounds/{keyword}")
    Call<ResponseBody> searchSounds(@Path("keyword") String keyword, @Query("page") int page);

    /**
     * Lists videos that use a sound, identified by sound id in the path and paged.
     */
    @GET("/v1/videos/sounds/{id}")
    Call<ResponseBody> callGetSoundList(@Header("Authorization") String authorization, @Path("id") String id, @Query("page") int page);

    @GET("/v1/sounds/{id}/favorite-status")
    Call<ResponseBody> callGetStatusSoundFavorite(@Header("Authorization") String authorization, @Path("id") String id);

    /**
     * The two upload overloads both take six arguments. Java tells them apart by the fourth: a
     * MultipartBody.Part selects this one (video, thumbnail and preview parts), and a String
     * selects the next one (two parts, plus soundId as a query).
     */
    @Multipart
    @POST("/v1/videos")
    Call<ResponseBody> callUploadVideo(@Header("Authorization") String token,
                                       @Part MultipartBody.Part video,
                                       @Part MultipartBody.Part thumbnail,
                                       @Part MultipartBody.Part preview,
                                       @Query("description") String description,
                                       @Query("privacy") String privacy
    );

    /**
     * In this form soundId is a query parameter, so passing null leaves it out of the URL.
     */
    @Multipart
    @POST("/v1/videos")
    Call<ResponseBody> callUploadVideo(@Header("Authorization") String token,
                                       @Part MultipartBody.Part video,
                                       @Part MultipartBody.Part thumbnail,
                                       @Query("description") String description,
                                       @Query("privacy") String privacy,
                                       @Query("soundId") String soundId
    );

    /**
     * This call and its unfavorite counterpart send no body; only the path id and the token reach
     * the server.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/sounds/{id}/favorite")
    Call<ResponseBody> callSoundFavorite(@Header("Authorization") String token, @Path("id") String id);

    @Headers("Content-Type: application/json")
    @POST("/v1/sounds/{id}/unfavorite")
    Call<ResponseBody> callSoundUnFavorite(@Header("Authorization") String token, @Path("id") String id);

    /**
     * The caller's JSON body supplies the new values, and the sound id sits in the path.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/sounds/{id}")
    Call<ResponseBody> callChangeSoundName(@Header("Authorization") String token, @Path("id") String id, @Body RequestBody jsonParam);

    /*
     * HashTag
     * */


    @GET("/v1/hashtags/top-hashtags/10")
    Call<ResponseBody> callGetTop10HashTag(@Header("Authorization") String authorization);

    /**
     * This is the signed-in status check. It fills {keyword}, while favorite and unfavorite below
     * fill {id}; all are Strings, so the caller decides which value goes in.
     */
    @GET("/v1/hashtags/{keyword}/favorite-status")
    Call<ResponseBody> callGetStatusHashFavorite(@Header("Authorization") String authorization, @Path("keyword") String keyword);

    @Headers("Content-Type: application/json")
    @POST("/v1/hashtags/{id}/favorite")
    Call<ResponseBody> callHashtagFavorite(@Header("Authorization") String token, @Path("id") String id);

    @Headers("Content-Type: application/json")
    @POST("/v1/hashtags/{id}/unfavorite")
    Call<ResponseBody> callHashtagUnFavorite(@Header("Authorization") String token, @Path("id") String id);

    /**
     * This overload of the hashtag search adds the header, and Java picks it when three arguments
     * are passed.
     */
    @GET("/v1/hashtags/{keyword}")
    Call<ResponseBody> searchHashTag(@Header("Authorization") String authorization, @Path("keyword") String keyword, @Query("page") int page);

    // user search
    @GET("/v1/users/search/{keyword}")
    Call<ResponseBody> searchUser(@Path("keyword") String keyword, @Query("page") int page);

    /**
     * This is the signed-in user search. The anonymous form above takes only keyword and page.
     */
    @GET("/v1/users/search/{keyword}")
    Call<ResponseBody> searchUser(@Header("Authorization") String authorization, @Path("keyword") String keyword, @Query("page") int page);

    // sound search
    @GET("/v1/sounds/{keyword}")
    Call<ResponseBody> searchSounds(@Header("Authorization") String authorization, @Path("keyword") String keyword, @Query("page") int page);


    /**
     * Deletes the video named in the path. It uses only the id and the token, with no body.
     */
    @DELETE("/v1/videos/{id}")
    Call<ResponseBody> callDeleteVideo(@Header("Authorization") String authorization, @Path("id") String id);


    /*
     *
     * Change Password
     * */

    @Headers("Content-Type: application/json")
    @POST("/v1/users/change-password")
    Call<ResponseBody> callChangePass(@Body RequestBody jsonParam, @Header("Authorization") String token);

    /*
     * Video
     * */
    @GET("/v1/videos")
    Call<ResponseBody> callGetVideoPostForYou(@Query("page") int page);

    /**
     * This is the signed-in feed. Java selects it over the one-argument form when a token string
     * is passed together with the page.
     */
    @GET("/v1/videos/")
    Call<ResponseBody> callGetVideoPostForYou(@Header("Authorization") String authorization, @Query("page") int page);

    /**
     * The following feed has only a signed-in form, so a token is required.
     */
    @GET("/v1/videos/followings")
    Call<ResponseBody> callGetVideoPostFollowing(@Header("Authorization") String authorization, @Query("page") int page);

    /**
     * Loads a single video by id, with the token in the header.
     */
    @GET("/v1/videos/{id}")
    Call<ResponseBody> callGetVideoDetails(@Header("Authorization") String authorization, @Path("id") String id);

    /*
     * Video like/unLike,viewed,download
     * */
    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{videoId}/like")
    Call<ResponseBody> callLikeVideo(@Header("Authorization") String authorization, @Path("videoId") String videoId);

    /**
     * Dislike mirrors like: there is no body, and only the video id path and the header are sent.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{videoId}/dislike")
    Call<ResponseBody> callDisLikeVideo(@Header("Authorization") String authorization, @Path("videoId") String videoId);

    /**
     * The view counter has both forms. This one sends no Authorization header.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{videoId}/viewed")
    Call<ResponseBody> callViewVideo(@Path("videoId") String videoId);

    /**
     * Same endpoint as the line above, with the header added. Java selects this form by the extra
     * argument.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{videoId}/viewed")
    Call<ResponseBody> callViewVideo(@Header("Authorization") String authorization, @Path("videoId") String videoId);


    /**
     * Records a download for the video in the path, with no body.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{videoId}/downloaded")
    Call<ResponseBody> callDownloadVideo(@Header("Authorization") String authorization, @Path("videoId") String videoId);

    /*
     * Login user video ,like video and user liked by video
     * */
    @GET("/v1/videos/me")
    Call<ResponseBody> callgetLoginUserVideo(@Header("Authorization") String authorization, @Query("page") int page);

    /**
     * Paged like the call above it, with the token as the only other input.
     */
    @GET("/v1/videos/liked-by-me")
    Call<ResponseBody> callgetLoginUserLikeVideo(@Header("Authorization") String authorization, @Query("page") int page);

    /*
     *
     * Other User video list
     * */

    @GET("/v1/videos/{id}/liked")
    Call<ResponseBody> getOtherUserVideos(@Header("Authorization") String authorization, @Path("id") String id, @Query("page") int page);

    /**
     * This is the anonymous overload of the listing above, and it reaches the same /liked path.
     */
    @GET("/v1/videos/{id}/liked")
    Call<ResponseBody> getOtherUserVideos(@Path("id") String id, @Query("page") int page);

    /*
     *
     *  Other User liked videos
     *
     * */

    @GET("/v1/videos/{id}/liked-by-user")
    Call<ResponseBody> getOtherUserLikeVideos(@Header("Authorization") String authorization, @Path("id") String id, @Query("page") int page);

    /**
     * This is the anonymous overload of liked-by-user, with the id in the path and paged.
     */
    @GET("/v1/videos/{id}/liked-by-user")
    Call<ResponseBody> getOtherUserLikeVideos(@Path("id") String id, @Query("page") int page);


    /*
     * Video Update Privacy
     * */

    @Headers("Content-Type: application/json")
    @POST("/v1/videos/{id}/change-privacy")
    Call<ResponseBody> callUpdatePrivacy(@Header("Authorization") String authorization, @Path("id") String id, @Body RequestBody jsonParam);

    /*
     * Privacy settings
     * */

    @Headers("Content-Type: application/json")
    @PUT("/v1/user-privacies")
    Call<ResponseBody> callSavePrivacySettings(@Header("Authorization") String authorization, @Body RequestBody jsonParam);


    /*
     * Comments
     * */

    @Headers("Content-Type: application/json")
    @POST("/v1/comments/videos/{videoId}")
    Call<ResponseBody> callAddComments(@Header("Authorization") String authorization, @Path("videoId") String videoId, @Body RequestBody jsonParam, @Query("page") int page);

    /**
     * Reading comments shares its URL with adding them, where POST and a JSON body make the
     * difference. Both forms page by the page query.
     */
    @GET("/v1/comments/videos/{videoId}")
    Call<ResponseBody> callGetCommentsList(@Header("Authorization") String authorization, @Path("videoId") String videoId, @Query("page") int page);

    /**
     * This anonymous comment listing differs from the form above only by the missing header.
     */
    @GET("/v1/comments/videos/{videoId}")
    Call<ResponseBody> callGetCommentsList(@Path("videoId") String videoId, @Query("page") int page);

    /**
     * Reads the settings that the PUT to /v1/user-privacies above saves from a JSON body.
     */
    @GET("/v1/user-privacies/me")
    Call<ResponseBody> callUserGetPrivacySettings(@Header("Authorization") String authorization);


    /*Filter*/
    @GET("/v1/color-effects")
    Call<ResponseBody> callGetColorEffect();

    /**
     * The categories list comes first, and its ids fill {id} in the magic-effect call below.
     */
    @GET("/v1/magic-effect-categories")
    Call<ResponseBody> callGetMagicEffectCategories();

    /**
     * The {id} here is a magic-effect category id, as the path segment shows.
     */
    @GET("/v1/magic-effects/magic-effect-categories/{id}")
    Call<ResponseBody> callGetMagicEffect(@Path("id") String id);


    /*Sticker*/

    @GET("/v1/sticker-categories")
    Call<ResponseBody> callGetStickerCategories();

    /**
     * This follows the same two-step pattern as effects: a sticker category id from the categories
     * call fills {id}.
     */
    @GET("/v1/stickers/sticker-categories/{id}")
    Call<ResponseBody> callGetSticker(@Path("id") String id);

    /*app details*/
    @GET("/v1/app-detail")
    @Headers({"Content-Type: application/json"})
    Call<ResponseBody> callGetAppDetails();

}
