/*
 * Sends a term to the remote service through the Retrofit interface that initWebService builds,
 * then parses the JSON reply into candidate strings for the callback. The request runs on the
 * RxJava io scheduler, and both success and failure end at the caller's TransliterationCallback.
 */
package com.telvofen.noon.services.google;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.telvofen.noon.services.TransliterateService;
import com.telvofen.noon.services.TransliterationCallback;

import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;

import retrofit2.Retrofit;

/**
 * Google Transliteration Web Service Wrapper.
 */
public class GoogleService extends TransliterateService {
    private static final String TAG = "GoogleService";

    private static final String API_URL = "https://inputtools.google.com/";
    private GoogleTransliteration mTransliteration;

    /**
     * Initializes Service instance.
     *
     * @param context used to set up the web service
     */
    public GoogleService(Context context) {
        Retrofit service = initWebService(API_URL, context);
        mTransliteration = service.create(GoogleTransliteration.class);
    }

    /**
     * Call google transliteration service
     *
     * @param term     to be transliterated from english to arabic
     * @param callback contains callback
     */
    @Override
    public void transliterate(final String term, final TransliterationCallback callback) {
        // No observeOn is applied, so both callback methods run on an io scheduler thread rather
        // than the caller's thread; the four fixed strings after the term are sent as query values
        // unchanged.
        mTransliteration.transliterate(term, "ar-t-i0-und", "8", "0", "1")
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // The \A delimiter matches only at the start of input, so the whole body comes
                    // back as one token; an empty body gives the empty string, which the JSONArray
                    // constructor then rejects.
                    Scanner s = new Scanner(response.byteStream()).useDelimiter("\\A");
                    String result = s.hasNext() ? s.next() : "";
                    List<String> arabicResults = new ArrayList<>();

                    JSONArray array = new JSONArray(result);
                    if (!array.getString(0).equalsIgnoreCase("SUCCESS")) {
                        // RxJava routes any exception thrown inside this consumer, JSON parse
                        // errors included, to the error consumer below, so a status other than
                        // SUCCESS ends in callback.onFailure.
                        throw new UnknownHostException();
                    }
                    // Candidates are read from array[1][0][1]: for a body like
                    // ["SUCCESS",[["x",["a","b"]]]] the list passed on is [a, b].
                    JSONArray interResults = array.getJSONArray(1);
                    JSONArray firstResults = interResults.getJSONArray(0);
                    JSONArray secondResults = firstResults.getJSONArray(1);
                    if (firstResults != null) {
                        int length = secondResults.length();
                        for (int i = 0; i < length; i++) {
                            String elm = secondResults.get(i).toString();
                            arabicResults.add(elm);
                        }
                    }
                    callback.onResponse(arabicResults);
                }, error -> {
                    Crashlytics.log("Google Service call failed");
                    Crashlytics.logException(error);
                    callback.onFailure(error);
                });
    }
}
