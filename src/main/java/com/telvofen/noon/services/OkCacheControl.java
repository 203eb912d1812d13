package com.telvofen.noon.services;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Cache policy for an OkHttp client: responses are kept for the age that a {@link MaxAgeControl}
 * gives, whatever the server says, and while a {@link NetworkMonitor} reports no connection
 * requests are answered from the cache only.
 */
public final class OkCacheControl {

    public interface NetworkMonitor {
        boolean isOnline();
    }

    public interface MaxAgeControl {
        /**
         * @return how long a response stays fresh, in seconds
         */
        long getMaxAge();
    }

    private final OkHttpClient.Builder mBuilder;
    private MaxAgeControl mMaxAgeControl;
    private NetworkMonitor mNetworkMonitor;

    private OkCacheControl(OkHttpClient.Builder builder) {
        mBuilder = builder;
    }

    public static OkCacheControl on(OkHttpClient.Builder builder) {
        return new OkCacheControl(builder);
    }

    public OkCacheControl overrideServerCachePolicy(MaxAgeControl maxAgeControl) {
        mMaxAgeControl = maxAgeControl;
        return this;
    }

    public OkCacheControl forceCacheWhenOffline(NetworkMonitor networkMonitor) {
        mNetworkMonitor = networkMonitor;
        return this;
    }

    public OkHttpClient.Builder apply() {
        if (mNetworkMonitor != null) {
            mBuilder.addInterceptor(chain -> {
                Request request = chain.request();
                if (!mNetworkMonitor.isOnline()) {
                    request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
                }
                return chain.proceed(request);
            });
        }
        if (mMaxAgeControl != null) {
            // A network interceptor rewrites the response before the cache stores it.
            mBuilder.addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=" + mMaxAgeControl.getMaxAge())
                    .build());
        }
        return mBuilder;
    }
}
