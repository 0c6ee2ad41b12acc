/*
 * Retrofit declarations of the backend HTTP calls; each method returns a Call that the caller
 * executes or enqueues, and its body is converted by the factory given to Retrofit.
 * @FormUrlEncoded POSTs send @Field values in the request body, while @Query values go in the URL.
 * Paths beginning with "/" resolve against the base URL's host root, reaching both the
 * /webapp/Common.WebApp.Api endpoints and the versioned /QuikTrak and /QuikProtect ones.
 */
package com.obnonex.ttclive.Interface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.Models.User;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ServiceApi {


    /**
     * Posts the credentials as form fields and converts the reply into a User.
     */
    @FormUrlEncoded
    @POST("/webapp/Common.WebApp.Api/Login.json?")
    Call<User> login(@Field("username") String userName, @Field("password") String password);

    /**
     * Returns raw JsonArray rows for the callers to interpret themselves.
     */
    @GET("/webapp/Common.WebApp.Api/GetPosInfoArray.json?")
    Call<ArrayList<JsonArray>> getTrakObject(@Query("assets") String assets);

    /**
     * Twelve query parameters, bound by position: id, code, name, speedUnit, initMileage,
     * initAccHours, tag and attr1 to attr5; Retrofit omits any parameter passed as null.
     */
    @GET("/webapp/Common.WebApp.Api/SetAssetInfo.json?")
    Call<TrekObj> updateAssetInfo(@Query("id") String id, @Query("code") String code, @Query("name") String name, @Query("speedUnit") String speedUnit, @Query("initMileage") String initMileage, @Query("initAccHours") String initAccHours, @Query("tag") String tag, @Query("attr1") String attr1, @Query("attr2") String attr2, @Query("attr3") String attr3, @Query("attr4") String attr4, @Query("attr5") String attr5);

    /**
     * Sends every user field as a query parameter on a GET.
     */
    @GET("/webapp/Common.WebApp.Api/ChangeUserInfo.json?")
    Call<User> updateUser(@Query("code") String code, @Query("firstName") String firstName, @Query("surName") String surName, @Query("mobile") String mobile, @Query("phone") String phone, @Query("email") String email);

    /**
     * Sends the old, new and confirmation passwords plus the code as form fields.
     */
    @FormUrlEncoded
    @POST("/webapp/Common.WebApp.Api/ChangePassword.json?")
    Call<User> changePassword(@Field("oldPwd") String oldPwd, @Field("newPwd") String newPwd, @Field("confirmPwd") String confirmPwd, @Field("code") String code);


    /**
     * Sends the mail address as the "mail" query parameter and returns the reply as a raw
     * JsonObject.
     */
    @GET("/webapp/Common.WebApp.Api/CheckMailBeforeResetPassword.json?")
    Call<JsonObject> checkEmail(@Query("mail") String mail);


    /**
     * Credentials travel as form fields in the body, while the app key, device type and both
     * tokens go in the URL on the same POST.
     */
    @FormUrlEncoded
    @POST("/QuikTrak/V1/User/Auth?")
    Call<JsonObject> loginWithToken(
            @Field("UserName") String userName,
            @Field("Password") String password,
            @Query("AppKey") String appKey,
            @Query("DeviceType") String deviceType,
            @Query("DeviceToken") String deviceToken,
            @Query("mobileToken") String token);

    // Just inform that token refreshed; OnRefresh token;
    @GET("/QuikProtect/v1/client/RefreshToken")
    Call<JsonObject> refreshToken(
            @Query("mobileToken") String token,
            @Query("deviceToken") String newDeviceToken);


    /**
     * The third argument is sent as the "_" query parameter.
     */
    @GET("/QuikTrak/v1/User/Version?")
    Call<JsonObject> getAppVersion(
            @Query("MajorToken") String majorToken,
            @Query("MinorToken") String token,
            @Query("_") long time);


    /**
     * Returns a raw ResponseBody, so callers parse the history themselves; "b" and "e" carry the
     * begin and end dates.
     */
    @GET("/webapp/Common.WebApp.Api/GetHisPosArray.json?")
    Call<ResponseBody> getHistoryGPSInfo(
            @Query("code") String token,
            @Query("id") String ID,
            @Query("b") String beginDate,
            @Query("e") String endDate);

    /**
     * Sends the auth token, device token and features string as query parameters.
     */
    @GET("/QuikTrak/v1/User/AlertNoticeConfig?")
    Call<JsonObject> sendUserPushes(
            @Query("MinorToken") String auth_token,
            @Query("deviceToken") String device_token,
            @Query("features") String features);
}
