/*
 * Runs the real NoonInputMethod inside Robolectric. Session builds an editor with the requested
 * input type, binds the service to it by hand, shows its input view and reads the keyboard view
 * and candidate strip out of private fields. type feeds keys through the keyboard view's listener,
 * and settle waits for pending lookups. The other helpers read back the suggestions, the keyboard
 * in view and the logged analytics events. The run test takes its keys and input words from system
 * properties and prints the resulting state.
 */
package com.telvofen.noon.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the keyboard as the system does: the real service bound to a real editor, its views
 * created and shown. Run it with
 * {@code mvn -q test -Dtest=KeyboardRun -Dkeys="<noon>marhaba<space>" [-Dinput=text,go]}.
 * The tests share its binding.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRun {

    /** Key names in {@code -Dkeys}; {@code <pick:N>} taps suggestion N, {@code <N>} sends raw code N. */
    static final Map<String, Integer> KEYS = Map.of("noon", -272, "shift", Keyboard.KEYCODE_SHIFT,
            "del", Keyboard.KEYCODE_DELETE, "mode", Keyboard.KEYCODE_MODE_CHANGE,
            "enter", 10, "space", 32);

    /** {@code -Dinput} words: {input type, ime options}. */
    static final Map<String, int[]> INPUTS = Map.ofEntries(
            Map.entry("text", new int[]{InputType.TYPE_CLASS_TEXT, 0}),
            Map.entry("number", new int[]{InputType.TYPE_CLASS_NUMBER, 0}),
            Map.entry("date", new int[]{InputType.TYPE_CLASS_DATETIME, 0}),
            Map.entry("phone", new int[]{InputType.TYPE_CLASS_PHONE, 0}),
            Map.entry("password", new int[]{InputType.TYPE_TEXT_VARIATION_PASSWORD, 0}),
            Map.entry("email", new int[]{InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0}),
            Map.entry("uri", new int[]{InputType.TYPE_TEXT_VARIATION_URI, 0}),
            Map.entry("filter", new int[]{InputType.TYPE_TEXT_VARIATION_FILTER, 0}),
            Map.entry("autocomplete", new int[]{InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, 0}),
            Map.entry("multiline", new int[]{InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0}),
            Map.entry("go", new int[]{0, EditorInfo.IME_ACTION_GO}),
            Map.entry("next", new int[]{0, EditorInfo.IME_ACTION_NEXT}),
            Map.entry("search", new int[]{0, EditorInfo.IME_ACTION_SEARCH}),
            Map.entry("send", new int[]{0, EditorInfo.IME_ACTION_SEND}));

    /** The service bound to an editor, with its views. */
    static final class Session {
        final NoonInputMethod service;
        final EditText editor;
        /**
         * Read from the service's private fields only after the input view is shown, so these are
         * the views the service itself draws into.
         */
        final KeyboardView keyboardView;
        final CandidateView strip;

        /**
         * @param input words of {@link #INPUTS}, comma-separated; a variation without a class is text
         */
        Session(String input) {
            int inputType = 0;
            int imeOptions = 0;
            // Each word's pair is OR-ed in, so "text,go" gives TYPE_CLASS_TEXT with IME_ACTION_GO.
            for (String word : input.split(",")) {
                int[] flags = INPUTS.get(word.trim());
                inputType |= flags[0];
                imeOptions |= flags[1];
            }
            // Variation and flag words carry no class bits, so "password" alone gets
            // TYPE_CLASS_TEXT added here, while "number" keeps its own class.
            if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
                inputType |= InputType.TYPE_CLASS_TEXT;
            }
            // The activity is set up with window focus before the editor is added and asked for
            // focus.
            Activity activity = Robolectric.buildActivity(Activity.class).setup()
                    .windowFocusChanged(true).get();
            editor = new EditText(activity);
            editor.setInputType(inputType);
            editor.setImeOptions(imeOptions);
            activity.setContentView(editor);
            editor.requestFocus();

            service = Robolectric.setupService(NoonInputMethod.class);
            // The window token that the system would hand over in attachToken.
            IBinder token = new Binder();
            // The service's own field and its window both get the same token; the window's is set
            // through its setToken method.
            ReflectionHelpers.setField(InputMethodService.class, service, "mToken", token);
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mWindow"),
                    "setToken", ClassParameter.from(IBinder.class, token));

            EditorInfo editorInfo = new EditorInfo();
            // The EditorInfo filled by the editor's onCreateInputConnection carries the input type
            // and IME options set above to the service; showSoftInput then shows its input view.
            InputMethod inputMethod = (InputMethod) service.onCreateInputMethodInterface();
            inputMethod.startInput(editor.onCreateInputConnection(editorInfo), editorInfo);
            inputMethod.showSoftInput(0, null);
            // Runs the work that starting and showing the input posted, so the view fields below
            // are filled.
            shadowOf(Looper.getMainLooper()).idle();
            keyboardView = ReflectionHelpers.getField(service, "mInputView");
            strip = ReflectionHelpers.getField(service, "mCandidateView");
        }

        /** Presses each key of {@code keys} through the keyboard view's listener. */
        void type(String keys) {
            // Tokens are matched in order: <pick:N>, <N> with an optional minus, <name> looked up
            // in KEYS, and otherwise any single character, newline included because of (?s). For
            // example, "<noon>ab<pick:1>" yields -272, 'a' and 'b', then a tap on the second
            // suggestion.
            Matcher m = Pattern.compile("<pick:(\\d+)>|<(-?\\d+)>|<(\\w+)>|(?s).").matcher(keys);
            while (m.find()) {
                int code;
                if (m.group(1) != null) {
                    // Settling first makes the tapped child belong to the latest lookup rather
                    // than an older one.
                    settle();
                    strip.getChildAt(Integer.parseInt(m.group(1))).performClick();
                    continue;
                } else if (m.group(2) != null) {
                    code = Integer.parseInt(m.group(2));
                } else if (m.group(3) != null) {
                    code = KEYS.get(m.group(3));
                } else {
                    code = m.group().charAt(0);
                }
                // Before a separator commits the word, pending suggestions get time to arrive, as
                // they would for a user who paused.
                if (service.isWordSeparator(code)) {
                    settle();
                }
                // Keys reach the same listener that a touch on the view would reach, in press,
                // key, release order.
                KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(
                        keyboardView, "getOnKeyboardActionListener");
                listener.onPress(code);
                listener.onKey(code, new int[]{code});
                listener.onRelease(code);
                // Work posted by the key runs before the next key is pressed.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /**
         * Waits while a lookup may be under way: past the 400 ms throttle, then until the answers
         * have stopped coming in on the main looper.
         */
        void settle() {
            // No lookup can be pending when transliteration is off or nothing is being composed,
            // so both waits are skipped.
            boolean on = ReflectionHelpers.getField(service, "mTransliteration");
            if (!on || ((StringBuilder) ReflectionHelpers.getField(service, "mComposing")).length() == 0) {
                return;
            }
            // 450 ms clears the 400 ms throttle with 50 ms to spare.
            sleep(450);
            Object list = ReflectionHelpers.getField(service, "mCandidateList");
            long end = System.currentTimeMillis() + 5000;
            long quietUntil = Long.MAX_VALUE;
            // Ends 5 s after the throttle wait at the latest, or 300 ms after mCandidateList last
            // changed. If it never changes, quietUntil stays at Long.MAX_VALUE and the full 5 s is
            // spent.
            while (System.currentTimeMillis() < Math.min(end, quietUntil)) {
                shadowOf(Looper.getMainLooper()).idle();
                Object now = ReflectionHelpers.getField(service, "mCandidateList");
                // Compared by reference, so each list the service assigns counts as an answer,
                // even one equal in content to the last.
                if (now != list) {
                    list = now;
                    quietUntil = System.currentTimeMillis() + 300;
                }
                sleep(20);
            }
        }

        List<String> suggestions() {
            List<String> shown = new ArrayList<>();
            // Each child is read as a TextView, which is how CandidateView.setSuggestions adds
            // them.
            for (int i = 0; i < strip.getChildCount(); i++) {
                shown.add(((TextView) strip.getChildAt(i)).getText().toString());
            }
            return shown;
        }

        /** The name of the keyboard in view, as the service's field holds it. */
        String keyboardName() {
            for (String name : new String[]{"mMainKeyboard", "mSymbolsKeyboard", "mSymbolsShiftedKeyboard"}) {
                // Compares by identity against each keyboard field; returns null when the view
                // shows a keyboard held in none of the three.
                if (ReflectionHelpers.getField(service, name) == keyboardView.getKeyboard()) {
                    return name;
                }
            }
            return null;
        }

        List<String> analyticsEvents() {
            List<String> events = new ArrayList<>();
            // Analytics events are read back from the log that Robolectric captures under this
            // tag, one message per event.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
                events.add(item.msg);
            }
            return events;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() {
        // Defaults are a text field and no keys; the settle after typing lets the last lookup
        // finish before anything is printed.
        Session run = new Session(System.getProperty("input", "text"));
        run.type(System.getProperty("keys", ""));
        run.settle();
        System.out.println("editor: " + run.editor.getText());
        System.out.println("suggestions: " + run.suggestions());
        System.out.println("keyboard: " + run.keyboardName());
        System.out.println("analytics: " + run.analyticsEvents());
    }
}
