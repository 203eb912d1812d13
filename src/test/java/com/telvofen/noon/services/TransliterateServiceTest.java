/*
 * Tests the two transliteration clients against a MockWebServer whose address goes into
 * noon.service.url. They cover how each reply shape is parsed, the errors handed to onFailure, and
 * the cache policy, which keeps replies marked no-cache and answers from the cache when offline.
 * lookup turns the asynchronous callback into a return value by running the main looper until a
 * result arrives or 5 s pass.
 */
package com.telvofen.noon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telvofen.noon.services.google.GoogleService;
import com.telvofen.noon.services.yamli.YamliService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransliterateServiceTest {

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        mServer.start();
        System.setProperty("noon.service.url", mServer.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("noon.service.url");
        mServer.shutdown();
    }

    /** The list handed to onResponse or the error handed to onFailure. */
    private static Object lookup(TransliterateService service, String term) throws InterruptedException {
        // Holds whichever callback fires first; stays null if neither fires within 5 s.
        AtomicReference<Object> result = new AtomicReference<>();
        service.transliterate(term, new TransliterationCallback() {
            @Override
            public void onResponse(List<String> response) {
                result.set(response);
            }

            @Override
            public void onFailure(Throwable error) {
                result.set(error);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Running the looper lets callbacks that were posted to the main thread execute.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void yamliStripsSuffixesAndReportsErrors() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"r\":\"سلام/0|سلم/1|x\",\"w\":\"salam\"}"));
        YamliService service = new YamliService(context());
        // The suffixes "/0" and "/1" are stripped, and "x", which has none, comes through
        // unchanged.
        assertEquals(List.of("سلام", "سلم", "x"), lookup(service, "salam"));
        assertTrue(mServer.takeRequest().getPath().contains("word=salam"));

        // With the server shut down, the next lookup reaches onFailure with an IOException.
        mServer.shutdown();
        assertTrue(lookup(service, "other") instanceof IOException);
    }

    @Test
    public void googleReadsCandidatesOfSuccessOnly() throws Exception {
        mServer.enqueue(new MockResponse().setBody("[\"SUCCESS\", [[\"salam\", [\"سلام\", \"سلم\"]]]]"));
        mServer.enqueue(new MockResponse().setBody("[\"FAILED_TO_PROCESS\", []]"));
        GoogleService service = new GoogleService(context());
        assertEquals(List.of("سلام", "سلم"), lookup(service, "salam"));
        // The Google request goes to /request with the term as text, followed by itc.
        assertTrue(mServer.takeRequest().getPath().startsWith("/request?text=salam&itc="));
        // A reply whose status is not SUCCESS reaches onFailure.
        assertTrue(lookup(service, "salam2") instanceof Throwable);
    }

    @Test
    public void answersMarkedNoCacheAreCached() throws Exception {
        mServer.enqueue(new MockResponse().setHeader("Cache-Control", "no-cache")
                .setBody("{\"r\":\"سلام/0\"}"));
        YamliService service = new YamliService(context());
        assertEquals(List.of("سلام"), lookup(service, "salam"));
        assertEquals(List.of("سلام"), lookup(service, "salam"));
        // Only one request reaches the server: the second lookup is served from the cache despite
        // the no-cache header.
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void offlineAnswersFromCacheOnly() throws Exception {
        mServer.enqueue(new MockResponse().setBody("[\"SUCCESS\", [[\"salam\", [\"سلام\"]]]]"));
        GoogleService service = new GoogleService(context());
        assertEquals(List.of("سلام"), lookup(service, "salam"));

        ConnectivityManager connectivity =
                (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the client treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of("سلام"), lookup(service, "salam"));
        // A term that was never cached fails while offline instead of reaching the server, so the
        // count stays at one.
        assertTrue(lookup(service, "kalam") instanceof Throwable);
        assertEquals(1, mServer.getRequestCount());
    }
}
