/*
 * Declares the Retrofit endpoints for login, registration and activation, and for the school,
 * provider and food-card calls. Each method returns a Call that the caller runs with execute or
 * enqueue. Path segments are filled from the arguments and the token travels as a query parameter.
 * Every call after login therefore depends on the session id and user id that login returns.
 */
package api;

import java.util.List;

import app.auth.SchoolInfo;
import app.auth.UserInfo;
import app.model4.LoginSession;
import app.model4.QrCodeResponse;

import requests.AuthRequest;
import requests.RegisterRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Ceepos food-card service (Retrofit, JSON bodies). Login answers with a session whose id is
 * the access token: every later call sends it as the access_token query parameter, and a call
 * with a missing or expired token fails with {"error":{"code":"AUTHORIZATION_REQUIRED",...}}
 * (AuthErrors.authRequiredError), after which the callers log in again with the stored
 * credentials. A login to an account whose e-mail is not verified yet fails with
 * LOGIN_FAILED_EMAIL_NOT_VERIFIED until activate succeeds with the mailed code.
 */
public interface AuthApi {

    /** Signs in; the session holds id (the access token), ttl and userId. */
    @POST("users/login")
    Call<LoginSession> login(@Body AuthRequest request);

    /** Creates an account; the answer is the new user, whose e-mail still needs activate. */
    @POST("users")
    Call<UserInfo> register(@Body RegisterRequest request);

    /** Verifies the e-mail of a new account with the code sent to it. */
    @FormUrlEncoded
    @POST("users/activate")
    Call<UserInfo> activate(@Field("email") String email, @Field("code") String code);

    /**
     * Reads the user named by the session's userId, with the access token sent as a query
     * parameter rather than a header.
     */
    @GET("users/{userId}")
    Call<UserInfo> getUserInfo(@Path("userId") String userId, @Query("access_token") String sessionId);

    /** The schools (sellers and their food providers) the user can pick from. */
    @GET("schools")
    Call<List<SchoolInfo>> getSchools(@Query("access_token") String sessionId);

    /** Makes the school the user's active seller. */
    @PUT("users/{userId}/activeSeller/{schoolId}")
    Call<Object> selectSchool(@Path("userId") String userId, @Path("schoolId") String schoolId, @Query("access_token") String sessionId);

    /** Makes the school's provider the user's active one; the answer is the updated user. */
    @PUT("customers/{uuid}/activeProvider/{providerId}")
    Call<UserInfo> activateProvider(@Path("uuid") String userUuid, @Path("providerId") String providerId, @Query("access_token") String sessionId);

    /** A fresh food-card code for the provider, "<prefix>:<card number>". */
    @GET("users/{userId}/providers/{providerId}/qrcode")
    Call<QrCodeResponse> fetchQrCode(@Path("userId") String userId, @Path("providerId") String providerId, @Query("access_token") String sessionId);
}
