/*
 * End-to-end Robolectric tests of the keyboard service, driven through KeyboardRun.Session, with a
 * MockWebServer answering lookups. Its address goes into the noon.service.url system property
 * before each test builds its sessions, and every reply lists two candidates built from the
 * requested word. The tests cover composing and committing, the noon key and its strip, lookup
 * replies that arrive late or after a cursor move, the choice of keyboard and enter icon by field
 * type, special keys, and values set on the settings screen.
 */
package com.telvofen.noon.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.telvofen.noon.R;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoonInputMethodTest {

    private MockWebServer mServer;

    /** A Yamli-shaped answer whose candidates are "A:term" and "B:term". */
    @Before
    public void startServer() throws IOException {
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A recorded request holds only a path and query, so a dummy scheme and host are
                // put in front to let HttpUrl parse the word parameter.
                String word = HttpUrl.parse("http://x" + request.getPath()).queryParameter("word");
                // For word=salam the body is r = "A:salam/0|B:salam/1", which the tests expect to
                // show as A:salam and B:salam.
                return new MockResponse().setBody("{\"r\":\"A:" + word + "/0|B:" + word + "/1\"}");
            }
        });
        mServer.start();
        System.setProperty("noon.service.url", mServer.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        // Cleared so a later test doesn't reach a server that has stopped.
        System.clearProperty("noon.service.url");
        mServer.shutdown();
    }

    private static String text(KeyboardRun.Session session) {
        return session.editor.getText().toString();
    }

    private static boolean composing(KeyboardRun.Session session) {
        // A span start of -1 means there is no composing span, so the text is committed.
        return BaseInputConnection.getComposingSpanStart(session.editor.getText()) >= 0;
    }

    private static Keyboard.Key key(Object keyboard, int code) {
        for (Keyboard.Key key : ((Keyboard) keyboard).getKeys()) {
            // Matches on a key's first code only; returns null when no key has that code.
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    private static Object field(KeyboardRun.Session session, String name) {
        return ReflectionHelpers.getField(session.service, name);
    }

    /** Presses each key at once, with no wait for lookups, as a quick typist does. */
    private static void typeQuickly(KeyboardRun.Session session, String keys) {
        // Calls onKey directly, with no onPress or onRelease and no settle, so no lookup gets time
        // to answer between keys.
        for (char c : keys.toCharArray()) {
            session.service.onKey(c, new int[]{c});
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyboardAppears() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        assertEquals(R.id.keyboard, session.keyboardView.getId());
        assertSame(field(session, "mMainKeyboard"), session.keyboardView.getKeyboard());
        for (String name : new String[]{"mMainKeyboard", "mSymbolsKeyboard", "mSymbolsShiftedKeyboard"}) {
            // All three keyboards must carry the noon key (-272).
            assertNotNull(name, key(field(session, name), -272));
        }
        assertEquals("q", key(session.keyboardView.getKeyboard(), 'q').label);
    }

    @Test
    public void typingComposesAndSeparatorsCommit() {
        KeyboardRun.Session session = new KeyboardRun.Session("multiline");
        session.type("hi");
        assertEquals("hi", text(session));
        assertTrue(composing(session));
        // A comma keeps the text but ends the composing span.
        session.type(",");
        assertEquals("hi,", text(session));
        assertFalse(composing(session));
        session.type("a<enter>b");
        assertEquals("hi,a\nb", text(session));
        session.service.sendKey(3);
        // The digit from sendKey only appears after the editor's main looper has run.
        shadowOf(session.editor.getContext().getMainLooper()).idle();
        assertEquals("hi,a\nb3", text(session));
    }

    @Test
    public void noonKeyTogglesStripAndLogsEvent() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // The strip's parent frame is the part the noon key shows and hides.
        View frame = (View) session.strip.getParent();
        session.type("<noon>");
        assertEquals(View.VISIBLE, frame.getVisibility());
        session.type("<noon>");
        assertTrue(frame.getVisibility() != View.VISIBLE);
        // Exactly one event per toggle, in order.
        assertEquals(List.of("noon_service enabled=true", "noon_service enabled=false"),
                session.analyticsEvents());
    }

    @Test
    public void lookupShowsCandidatesAndSeparatorCommitsFirst() throws InterruptedException {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        session.type("<noon>salam");
        session.settle();
        assertEquals(List.of("A:salam", "B:salam"), session.suggestions());
        RecordedRequest last = null;
        // Takes every recorded request so that last ends up as the newest one.
        for (int i = mServer.getRequestCount(); i > 0; i--) {
            last = mServer.takeRequest();
        }
        assertTrue(last.getPath(), last.getPath().contains("word=salam"));
        session.type(" ");
        // The space commits the first candidate, not the typed word.
        assertEquals("A:salam ", text(session));

        // A reply that comes after its word was committed is not committed for the next word.
        session.type("sa");
        // Loops until the reply for "sa" has been posted to the main looper but not yet run, so it
        // lands only after the space below has committed.
        for (long end = System.currentTimeMillis() + 5000;
                shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        typeQuickly(session, " ");
        typeQuickly(session, "x ");
        // The late reply for "sa" is not committed for "x", so both words stay as typed.
        assertEquals("A:salam sa x ", text(session));

        // Nor are the suggestions of a word that a cursor move ended.
        session.type("kalb");
        session.settle();
        session.editor.setSelection(0);
        // The old cursor is at 17, the end of "A:salam sa x kalb"; the new cursor is at 0; the
        // composing span 13..17 covers "kalb". The move must end composing without committing a
        // candidate.
        session.service.onUpdateSelection(17, 17, 0, 0, 13, 17);
        typeQuickly(session, "y ");
        assertEquals("y A:salam sa x kalb", text(session));
    }

    @Test
    public void pickingCandidateCommitsIt() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // <pick:1> taps the second candidate.
        session.type("<noon>salam<pick:1>");
        assertEquals("B:salam", text(session));
        assertFalse(composing(session));
    }

    @Test
    public void unknownHostShowsErrorAndSeparatorCommitsTyped() {
        // A host under the reserved .invalid domain can't resolve, so every lookup fails.
        System.setProperty("noon.service.url", "http://noon.invalid/");
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        session.type("<noon>salam");
        session.settle();
        // The failure shows as a single entry holding the connection error text.
        assertEquals(List.of(session.service.getString(R.string.connection_error)), session.suggestions());
        // Tapping the error entry commits nothing: the typed word stays and is still composing.
        session.type("<pick:0>");
        assertEquals("salam", text(session));
        assertTrue(composing(session));
        session.type(" ");
        assertEquals("salam ", text(session));
    }

    @Test
    public void numberAndPhoneFieldsOpenSymbols() {
        for (String input : new String[]{"number", "phone"}) {
            KeyboardRun.Session session = new KeyboardRun.Session(input);
            // Number and phone fields open on the symbols keyboard, text fields on the main one.
            assertEquals(input, "mSymbolsKeyboard", session.keyboardName());
        }
        assertEquals("mMainKeyboard", new KeyboardRun.Session("text").keyboardName());
    }

    @Test
    public void restrictedFieldsGetNoTransliteration() {
        for (String input : new String[]{"password", "email", "uri", "filter", "autocomplete"}) {
            KeyboardRun.Session session = new KeyboardRun.Session(input);
            // The noon key is pressed, yet the word is committed as typed, and across all five
            // fields the server gets no request.
            session.type("<noon>ab ");
            assertEquals(input, "ab ", text(session));
        }
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void enterIconFollowsEditorAction() {
        String[][] cases = {{"go", "sym_keyboard_go_lxx_dark"}, {"next", "sym_keyboard_next_lxx_dark"},
                {"search", "sym_keyboard_search_lxx_dark"}, {"send", "sym_keyboard_send_lxx_dark"},
                {"text", "sym_keyboard_return_lxx_dark"}};
        for (String[] c : cases) {
            KeyboardRun.Session session = new KeyboardRun.Session(c[0]);
            Keyboard.Key enter = key(session.keyboardView.getKeyboard(), 10);
            // Robolectric records the drawable resource the icon was made from, and its entry name
            // identifies the icon.
            int resId = shadowOf(enter.icon).getCreatedFromResId();
            assertEquals(c[1], session.service.getResources().getResourceEntryName(resId));
        }
    }

    @Test
    public void backspaceDropsClearsOrDeletes() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // Backspace while composing shortens the composing word and leaves it composing.
        session.type("abc<del>");
        assertEquals("ab", text(session));
        assertTrue(composing(session));
        // The space commits "ab ", "x" starts a new word and backspace drops it, leaving the
        // committed text; the next backspace deletes the committed space.
        session.type(" x<del>");
        assertEquals("ab ", text(session));
        session.type("<del>");
        assertEquals("ab", text(session));
    }

    @Test
    public void shiftAndModeChangeKeepNoonState() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // Shift after "x" makes the next letter a capital, hence "xY".
        session.type("x<shift>");
        assertTrue(session.keyboardView.isShifted());
        // Turning noon on and then pressing mode opens symbols with the noon key still lit. Shift
        // toggles between the two symbol keyboards and keeps it lit.
        session.type("y<noon><mode>");
        assertEquals("xY", text(session));
        assertEquals("mSymbolsKeyboard", session.keyboardName());
        assertTrue(key(session.keyboardView.getKeyboard(), -272).on);
        session.type("<shift>");
        assertEquals("mSymbolsShiftedKeyboard", session.keyboardName());
        assertTrue(key(session.keyboardView.getKeyboard(), -272).on);
        session.type("<shift>");
        assertEquals("mSymbolsKeyboard", session.keyboardName());
        // Turning noon off before mode returns to the main keyboard with the key unlit.
        session.type("<noon><mode>");
        assertEquals("mMainKeyboard", session.keyboardName());
        assertFalse(key(session.keyboardView.getKeyboard(), -272).on);
    }

    @Test
    public void specialKeysInsertText() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // Each of these codes inserts a fixed piece of text, and the seven pieces together give
        // the string asserted below.
        session.type("<-108><-110><-111><-112><-114><-115><-116>");
        assertEquals(".com؟;):Plolhehe(K)", text(session));
        session.type(" ");
        session.editor.setSelection(0);
        // With the cursor at 0, the text goes in at the cursor and the cursor ends right after it,
        // at 3.
        session.type("<-114>");
        assertEquals("lol.com؟;):Plolhehe(K) ", text(session));
        assertEquals(3, session.editor.getSelectionStart());
    }

    @Test
    public void textKeyCommitsWordAndCursorMoveEndsComposing() {
        KeyboardRun.Session session = new KeyboardRun.Session("text");
        session.type("ab");
        // onText commits the composing "ab" together with the new text and ends composing.
        session.service.onText("xyz");
        assertEquals("abxyz", text(session));
        assertFalse(composing(session));
        session.editor.setSelection(5);
        session.type("cd");
        // The old cursor is at 7, the new one at 1, and the composing span 5..7 covers "cd". The
        // reported move ends composing, and the next "e" goes in at position 1.
        session.service.onUpdateSelection(7, 7, 1, 1, 5, 7);
        assertEquals("abxyzcd", text(session));
        assertFalse(composing(session));
        session.type("e");
        assertEquals("aebxyzcd", text(session));
    }

    @Test
    public void settingsScreenChangesLayoutColourAndVibration() {
        // Values are set through the real settings screen, so they are stored the way
        // SettingsActivity stores them before the session reads them.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("keyboard_layout")).setValue("AZERTY");
        ((CheckBoxPreference) settings.findPreference("vibrate")).setChecked(true);
        ((EditTextPreference) settings.findPreference("vibrate_level")).setText("50");
        ((ListPreference) settings.findPreference("keyboard_color")).setValue("-15064194");

        KeyboardRun.Session session = new KeyboardRun.Session("text");
        // The AZERTY layout puts "a" on its first key.
        assertEquals("a", session.keyboardView.getKeyboard().getKeys().get(0).label);
        assertEquals(0xFF1A237E, ((ColorDrawable) session.keyboardView.getBackground()).getColor());
        session.type("q");
        Vibrator vibrator = (Vibrator) session.service.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrate_level text "50" becomes a vibration of 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }
}
