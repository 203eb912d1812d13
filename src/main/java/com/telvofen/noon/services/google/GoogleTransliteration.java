/*
 * Declares one GET call on the request path relative to the base url; Retrofit adds each argument
 * as a query parameter, and GoogleService reads the returned ResponseBody as a byte stream.
 */
package com.telvofen.noon.services.google;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit API declaration
 */
interface GoogleTransliteration {
    @GET("request")
    Observable<ResponseBody> transliterate(@Query("text") String term,
                                           @Query("itc") String ctx,
                                           @Query("num") String num,
                                           @Query("cp") String cp,
                                           @Query("cs") String cs);
}
