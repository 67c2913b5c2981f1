package com.calbera.turkvod.retrofit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the home screen's ApiInterface: Gson parses the answers and RxJava2 wraps the calls.
 */
public class RetrofitClient {

    private static final String BASE_URL = "http://media-portal.example/";

    public static ApiInterface getRetrofitClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
