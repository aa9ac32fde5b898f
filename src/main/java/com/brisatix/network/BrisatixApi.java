/*
 * Declares the server's REST endpoints for Retrofit, and BrisatixModel builds the live
 * implementation with its endpoint, converter and access-token interceptor. Every method except
 * uploadYapp takes a trailing callback, so Retrofit runs it asynchronously and reports through
 * success or failure. Requests carry data as JSON bodies, form-encoded fields or multipart bodies,
 * and ids travel in the path or in form fields depending on the endpoint.
 */
package com.brisatix.network;

import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.network.request_objects.TextCommentRequest;
import com.brisatix.network.respons.FeedResponse;
import com.brisatix.network.respons.PodcastDetailsResponse;
import com.brisatix.objects.CommentObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.NotificationObject;
import com.brisatix.objects.PopularObject;
import com.brisatix.objects.SessionObject;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;


public interface BrisatixApi {

    /**
     * Shares its path with loginWithSocial, but this variant sends a serialized LoginRequest as
     * the body instead of form fields.
     */
    @POST("/authenticate")
    void login(@Body LoginRequest data, AbstractCallback<SessionObject> cb);

    /**
     * Posts form fields to the same path as login: the numeric social_id, the platform name and
     * the provider's access token.
     */
    @FormUrlEncoded
    @POST("/authenticate")
    void loginWithSocial(@Field("social_id") long id, @Field("social_platform") String platform, @Field("login") String login, @Field("name") String name, @Field("access_token") String accessToken, AbstractCallback<SessionObject> cb);

    /**
     * Both reset variants hit one path and differ only in which form field carries the identifier.
     */
    @FormUrlEncoded
    @POST("/resetPassword")
    void resetPasswordUsername(@Field("username") String username , AbstractCallback<Object> cb);
    @FormUrlEncoded
    @POST("/resetPassword")
    void resetPasswordEmail(@Field("email") String email , AbstractCallback<Object> cb);


    /**
     * Pages the feed by offset, which goes into the query string next to the access_token the
     * interceptor adds.
     */
    @GET("/api/podcasts/episodes")
    void getFeed(@Query("offset") int offset, AbstractCallback<FeedResponse> cb);




    /**
     * Following is a form POST, while unfollowMember below is a GET with the id in the path.
     */
    @FormUrlEncoded
    @POST("/api/members/follow")
    void followMember(@Field("followed_id") String followedId, AbstractCallback<Object> cb);
    @GET("/api/members/{memberId}/unfollow")
    void unfollowMember(@Path("memberId") String memberId, AbstractCallback<Object> cb);

    /**
     * The single podcast id is sent under the array-style key ids[0], so the form carries a
     * one-element list.
     */
    @FormUrlEncoded
    @POST("/api/podcasts/unfollow")
    void unsubscribePodcast(@Field("ids[0]") String podcastId, AbstractCallback<Object> cb);

    @FormUrlEncoded
    @POST("/api/members/search")
    void searchMembers(@Field("query") String query, AbstractCallback<MemberObject[]> cb);

    @FormUrlEncoded
    @POST("/api/podcasts/search")
    void searchPodcasts(@Field("query") String query, AbstractCallback<MemberObject[]> cb);

    @GET("/api/members/{member_id}/followers")
    void getFollowers(@Path("member_id") String userId, AbstractCallback<MemberObject[]> cb);

    @GET("/api/members/{member_id}/following")
    void getFollowing(@Path("member_id") String memberId, AbstractCallback<MemberObject[]> cb);

    @GET("/api/podcasts/followed")
    void getSubscribedPodcasts(AbstractCallback<MemberObject[]> cb);

    @GET("/api/podcasts/{podcaster_id}/followers")
    void getSubscribers(@Path("podcaster_id") String memberId, AbstractCallback<MemberObject[]> cb);

    @GET("/api/podcasts/{podcast_id}/details")
    void getPodcastDetails(@Path("podcast_id") String memberId, AbstractCallback<PodcastDetailsResponse> cb);

    @GET("/api/members/{memberID}/episodes")
    void getMemberEpisodes(@Path("memberID") String memberId, AbstractCallback<PodcastDetailsResponse> cb);

    /**
     * Subscribing is a GET with the id in the path, unlike unsubscribePodcast, which posts a form
     * field.
     */
    @GET("/api/podcasts/{podcastID}/follow")
    void subscribePodcast(@Path("podcastID") String podcastId, AbstractCallback<Object> cb);

    @FormUrlEncoded
    @POST("/api/podcasts/episodes/hearth")
    void likeEpisode(@Field("episode_id") String episodeId, AbstractCallback<Object> cb);

    @FormUrlEncoded
    @POST("/api/podcasts/episodes/unhearth")
    void unlikeEpisode(@Field("episode_id") String episodeId, AbstractCallback<Object> cb);

    @GET("/api/episodes/{episodeId}/comments")
    void getComments(@Path("episodeId") String episodeId, AbstractCallback<CommentObject[]> cb);

    /**
     * Text and audio comments share this path: this variant sends a JSON TextCommentRequest, and
     * postAudioComment below sends a multipart body built by the caller.
     */
    @POST("/api/episodes/{episodeId}/comments")
    void postComment(@Path("episodeId") String episodeId, @Body TextCommentRequest text, AbstractCallback<CommentObject> callback);

    @POST("/api/episodes/{episodeId}/comments")
    void postAudioComment(@Path("episodeId") String episodeId, @Body MultipartTypedOutput body, AbstractCallback<CommentObject> callback);

    @GET("/api/episodes/{episodeId}/played")
    void playEvent(@Path("episodeId") String episodeId, AbstractCallback<Object> callback);

    @GET("/api/members/{id}/block")
    void blockUser(@Path("id") String blockedId, AbstractCallback<Object> callback);

    @GET("/api/members/{id}/unblock")
    void unblockUser(@Path("id") String blockedId, AbstractCallback<Object> callback);

    @GET("/api/notifications")
    void getNotifications(AbstractCallback<NotificationObject[]> callback);

    /**
     * The caller assembles the multipart body, so it decides which profile fields and files are
     * sent.
     */
    @POST("/api/members/update")
    void updateProfile(@Body MultipartTypedOutput body, AbstractCallback<Object> callback);

    @GET("/api/podcasts/popular")
    void getPopular(AbstractCallback<PopularObject> callback);

    @GET("/api/members/{memberId}/report")
    void reportUser(@Path("memberId") String memberId, AbstractCallback<Object> callback);

    @GET("/api/episodes/report/{id}")
    void reportYapp(@Path("id") String episodeId,AbstractCallback<Object> callback);

    @GET("/api/episodes/{episode_id}/comments/{comment_id}/report")
    void reportComment(@Path("episode_id") String episodeId, @Path("comment_id") String commentId, AbstractCallback<Object> callback);

    @GET("/api/episodes/{id}/comments/mentions")
    void getMentions(@Path("id") String episodeId, AbstractCallback<List<MemberObject>> callback);

    @POST("/api/podcasts/episodes/{episodeID}/delete")
    void deletePermanently(@Path("episodeID") String episodeId, AbstractCallback<Object> callback);

    /**
     * With a return type and no callback, Retrofit runs this synchronously on the calling thread
     * and throws RetrofitError on failure; calling it on Android's main thread raises
     * NetworkOnMainThreadException.
     */
    @POST("/api/podcasts/episodes/upload")
    SuccessResponse.SuccessRequestResponse uploadYapp(@Body MultipartTypedOutput body);


    /**
     * Email signup sends every value as a multipart part so the photo file travels in the same
     * request; signupSocial below posts form fields and no photo.
     */
    @Multipart
    @POST("/signup")
    void signup(@Part("email") String email, @Part("username") String login, @Part("password") String password, @Part("name") String name, @Part("photo") TypedFile file, AbstractCallback<MemberObject> callback);

    @FormUrlEncoded
    @POST("/signup")
    void signupSocial(@Field("email") String email, @Field("social_id") long socialId, @Field("social_platform") String platform, @Field("username") String login, @Field("name") String name, AbstractCallback<MemberObject> callback);

}
