/*
 * Builds a new Gson-converting Retrofit client on every call; Retrofit accepts a base URL only if
 * it ends with a slash.
 */
package com.zallalio.helper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GetRetrofit {
    // The JVM system property api.url, when set, points every call at another server (this machine's).
    public Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
