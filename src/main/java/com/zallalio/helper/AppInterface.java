/*
 * Declares the three POST endpoints the app calls through Retrofit, each returning the server's
 * reply as a Gson JsonObject: a form-encoded message submission, and multipart rating and comment
 * submissions keyed by postId.
 */
package com.zallalio.helper;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AppInterface {
    @FormUrlEncoded
    @POST("post_message")
    Call<JsonObject> post_message(@Field("type") int type, @Field("string") String string);

    @Multipart
    @POST("post_rating")
    Call<JsonObject> post_rating(@Part("postId") RequestBody postId, @Part("rating") RequestBody rating);

    @Multipart
    @POST("post_comment")
    Call<JsonObject> post_comment(@Part("postId") RequestBody postId, @Part("comment") RequestBody comment);
}
