package com.telvofen.noon.services;

import android.content.Context;
import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.telvofen.noon.utils.ConnectionUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base transliteration service, which should be extended and implement the {@link #transliterate(String, TransliterationCallback)} method.
 */
public abstract class TransliterateService implements OkCacheControl.NetworkMonitor, OkCacheControl.MaxAgeControl {

    /**
     * Set by initWebService and read by isOnline, so a subclass must call initWebService before
     * any request runs.
     */
    private Context mContext;

    /**
     * Initiates the web service.
     *
     * @param url     base url of the service
     * @param context used for the cache directory and connectivity checks
     * @return the configured Retrofit instance
     */
    protected Retrofit initWebService(String url, Context context) {
        mContext = context;
        Cache cache = null;
        try {
            // Cache limit is 10 * 1024 * 1024 = 10,485,760 bytes, kept in the "responses" folder
            // under the app cache dir.
            cache = new Cache(new File(context.getCacheDir(), "responses"), 10 * 1024 * 1024);
            // Empties the cache each time a service is built, so entries from an earlier instance
            // are not reused.
            cache.evictAll();
        } catch (IOException e) {
            // Here cache stays null and the client is built with no cache.
            Log.w("Cache cannot be started", e);
        }

        // This instance supplies both the online check and the max age used by the cache policy.
        OkHttpClient okHttpClient = OkCacheControl.on(new OkHttpClient.Builder())
                .overrideServerCachePolicy(this)
                .forceCacheWhenOffline(this)
                .apply().cache(cache).build();

        return new Retrofit.Builder()
                // The system property noon.service.url, when set, replaces the fixed base url.
                .baseUrl(System.getProperty("noon.service.url", url))
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Handles the transliteration call based on the provider service implementation
     *
     * @param term     text to transliterate
     * @param callback receives the results or the failure
     */
    public abstract void transliterate(String term, final TransliterationCallback callback);

    @Override
    public boolean isOnline() {
        // Relies on mContext, which is null until initWebService has run.
        return ConnectionUtil.isThereInternetConnection(mContext);
    }

    @Override
    public long getMaxAge() {
        // Read from cache for as long as possible
        return Integer.MAX_VALUE;
    }
}
