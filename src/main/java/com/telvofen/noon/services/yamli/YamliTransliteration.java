package com.telvofen.noon.services.yamli;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit API declaration
 */
public interface YamliTransliteration {
    /**
     * Implement Yamli Transliteration API
     *
     * @param url        request url relative to the base url
     * @param term       is the input in English characters
     * @param tool       the kind of agent accessing the service
     * @param account_id The Yamli Account ID
     * @param prot       The protocol accessing the service
     * @param hostname   The hostname parameter
     * @param path       The path parameter
     * @param build      The build parameter
     * @return the transliteration model
     */
    @GET
    Call<YamliTransliterationModel> transliterate(@Url String url,
                                                  @Query("word") String term,
                                                  @Query("tool") String tool,
                                                  @Query("account_id") String account_id,
                                                  @Query("prot") String prot,
                                                  @Query("hostname") String hostname,
                                                  @Query("path") String path,
                                                  @Query("build") String build);
}
