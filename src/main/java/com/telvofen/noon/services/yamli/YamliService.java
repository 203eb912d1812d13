package com.telvofen.noon.services.yamli;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.telvofen.noon.services.TransliterateService;
import com.telvofen.noon.services.TransliterationCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Yamli Transliteration Web Service Wrapper.
 */
public class YamliService extends TransliterateService {
    private static final String API_URL = "https://api.yamli.com/transliterate.ashx/";
    private YamliTransliteration mTransliteration;

    /**
     * Initializes Service instance.
     *
     * @param context used to set up the web service
     */
    public YamliService(Context context) {
        Retrofit service = initWebService(API_URL, context);
        mTransliteration = service.create(YamliTransliteration.class);
    }

    /**
     * Call Yamli transliteration service
     *
     * @param term     to be transliterated from english to arabic
     * @param callback contains callback
     */
    @Override
    public void transliterate(final String term, final TransliterationCallback callback) {
        // An empty @Url resolves to the base URL itself. Empty strings are still sent as empty
        // query values.
        Call<YamliTransliterationModel> call = mTransliteration
                .transliterate("", term, "noon_keyboard", "", "",
                        "", "", "");
        // Asynchronous call
        call.enqueue(new Callback<YamliTransliterationModel>() {
            @Override
            public void onResponse(Call<YamliTransliterationModel> call, Response<YamliTransliterationModel> response) {
                // An error status, no body or no candidates field reaches onFailure.
                if (response != null && response.body() != null && response.body().getCandidates() != null) {
                    // The candidates come as one '|'-separated string. Arrays.asList gives a
                    // fixed-size list, so set works but add or remove would throw.
                    List<String> candidates = Arrays.asList(response.body().getCandidates().split("\\|"));
                /*
                 * Strip the two-character suffix from each suggestion
                 */
                    for (int i = 0; i < candidates.size(); i++) {
                        // Example: "abcd" becomes "ab". Entries of two characters or fewer are
                        // kept as they are.
                        if (candidates.get(i).length() > 2) {
                            candidates.set(i, candidates.get(i).substring(0, candidates.get(i).length() - 2));
                        }
                    }

                    callback.onResponse(candidates);
                } else {
                    callback.onFailure(new IOException("Yamli reply has no candidates"));
                }
            }

            @Override
            public void onFailure(Call<YamliTransliterationModel> call, Throwable error) {
                Crashlytics.log("Yamli Service call failed");
                Crashlytics.logException(error);
                callback.onFailure(error);
            }
        });
    }
}
