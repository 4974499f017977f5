/*
 * Wraps the laundry service's REST calls in static methods that take a Retrofit callback and
 * enqueue the request. One Retrofit proxy is cached and rebuilt only when AppConfig.SERVER_URL
 * changes. The user and location ids are read from AppConfig at each call, and the bearer token at
 * each request.
 */
package com.evvolin.kiosoft2.modules;

import android.os.Handler;
import android.os.Looper;

import com.evvolin.kiosoft2.RoomStatus.RoomStatesBean;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.responseModels.VerifyTokenResponse;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The laundry service's HTTP API, at AppConfig.SERVER_URL. Every call carries the signed-in
 * session (AppConfig.TOKEN_LIST) and answers on the main thread.
 */
public class WbApiModule {

    /**
     * Paths are relative to SERVER_URL, which must end in "/" for Retrofit to accept it as a base
     * URL.
     */
    interface LaundryApi {
        @GET("locations/{locationId}/rooms")
        Call<LocationResponse> getLocation(@Path("locationId") String locationId);

        @GET("locations/{locationId}/rooms/{roomId}/status")
        Call<RoomStatesBean> getRoomStatus(@Path("locationId") String locationId, @Path("roomId") String roomId);

        @GET("users/{userId}/value-token")
        Call<TokenResponse> getToken(@Path("userId") String userId, @Query("device") String device);

        @POST("users/{userId}/session/verify")
        Call<VerifyTokenResponse> verifyToken(@Path("userId") String userId);

        @FormUrlEncoded
        @POST("users/{userId}/machine-updates")
        Call<VerifyTokenResponse> sendMachineUpdate(@Path("userId") String userId, @Field("token") String token);
    }

    /**
     * The cached proxy and the address it was built for; comparing the two detects a changed
     * SERVER_URL.
     */
    private static LaundryApi api;
    private static String apiUrl;

    private static LaundryApi api() {
        if (api == null || !AppConfig.SERVER_URL.equals(apiUrl)) {
            // The interceptor reads TOKEN_LIST on every request, so a new token takes effect
            // without rebuilding the client.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + AppConfig.TOKEN_LIST).build()))
                    .build();
            // Posting through this handler makes every onResponse and onFailure run on the main
            // thread, where views may be touched.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(AppConfig.SERVER_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(LaundryApi.class);
            // Recorded only after a successful build, so a failed build is retried on the next
            // call.
            apiUrl = AppConfig.SERVER_URL;
        }
        return api;
    }

    public static void getLocation(Callback<LocationResponse> callback) {
        api().getLocation(AppConfig.LOCATION_ID).enqueue(callback);
    }

    public static void getNewRoomStatus(Callback<RoomStatesBean> callback, String locationId, String roomId) {
        api().getRoomStatus(locationId, roomId).enqueue(callback);
    }

    /** A value token for the user; device names the machine it is meant for, "" for none. */
    public static void getToken(Callback<TokenResponse> callback, String device) {
        // Sent as ?device=... in the query string.
        api().getToken(AppConfig.USER_ID, device).enqueue(callback);
    }

    public static void verifyToken(Callback<VerifyTokenResponse> callback) {
        api().verifyToken(AppConfig.USER_ID).enqueue(callback);
    }

    /** Sends one queued machine update. */
    public static void verifyTokenBackground(Callback<VerifyTokenResponse> callback, String token) {
        // The token travels as the form field "token" in a POST body to the machine-updates path.
        api().sendMachineUpdate(AppConfig.USER_ID, token).enqueue(callback);
    }
}
