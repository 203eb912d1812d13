package com.telvofen.noon.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvofen.noon.R;
import com.telvofen.noon.services.TransliterateService;
import com.telvofen.noon.services.TransliterationCallback;
import com.telvofen.noon.services.yamli.YamliService;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Input method that keeps typed characters in mComposing and, while the noon key has
 * transliteration on, sends the composing word to mService and shows the returned suggestions. A
 * separator commits the first suggestion in place of the typed word.
 */
public class NoonInputMethod extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {

    private static final String TAG = NoonInputMethod.class.getSimpleName();

    private KeyboardView mInputView;
    private CandidateView mCandidateView;

    private String mWordSeparators;

    private NoonKeyboard mSymbolsKeyboard;
    private NoonKeyboard mSymbolsShiftedKeyboard;
    private NoonKeyboard mMainKeyboard;
    private NoonKeyboard mCurKeyboard;

    private FirebaseAnalytics mFirebaseAnalytics;

    private TransliterateService mService;

    private SharedPreferences mSettings;
    private Vibrator mVibrationService;

    private boolean mTransliteration;
    /**
     * Primary code of the key that toggles transliteration. getNoonKey needs every layout in use
     * to contain a key with this code.
     */
    private static final int NOON = -272;

    private List<String> mCandidateList;
    private StringBuilder mComposing = new StringBuilder();

    /**
     * Set only after a lookup failure. While set, mCandidateList holds just the connection error
     * text, so space and manual picks commit the typed text instead.
     */
    private boolean mTransliterationFailed = false;

    private boolean mAllowTransliteration;
    private int mVibrationDuration;
    private boolean mVibrate = false;
    /**
     * Every composing change is pushed here. The subscription made in transliteration() turns
     * these pushes into throttled lookups.
     */
    private Subject<String> mSubject = PublishSubject.create();
    private Disposable mSubscription;

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mService = new YamliService(getApplicationContext());
        mWordSeparators = getResources().getString(R.string.word_separators);
        mCandidateList = new ArrayList<>();
        mTransliteration = false;
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Subscribes once for the life of the service, before any input arrives.
        transliteration();
    }

    @Override
    public void onDestroy() {
        mSubscription.dispose();
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    private Keyboard.Key getNoonKey(NoonKeyboard keyboard) {
        return Observable.fromIterable(keyboard.getKeys())
                .filter(key -> key.codes[0] == NOON)
                .blockingFirst();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    public void onInitializeInterface() {
        // On a repeated call, read the toggle state from the old main keyboard's noon key before
        // it is replaced. On the first call the keyboards are still null and mTransliteration
        // keeps its false value from onCreate.
        if (mMainKeyboard != null && mSymbolsKeyboard != null && mSymbolsShiftedKeyboard != null) {
            mTransliteration = getNoonKey(mMainKeyboard).on;
        }

        mMainKeyboard = new NoonKeyboard(this, getSettingsKeyboardLayout());
        mSymbolsKeyboard = new NoonKeyboard(this, R.xml.symbols);
        mSymbolsShiftedKeyboard = new NoonKeyboard(this, R.xml.symbols_shift);
        setCurrentKeyboard(mMainKeyboard);
        // A freshly built keyboard has its noon key off, so the carried state is copied onto it.
        getNoonKey(mMainKeyboard).on = mTransliteration;
    }

    private int getSettingsKeyboardLayout() {
        // Any stored value other than "AZERTY", including a missing one, selects the QWERTY
        // layout.
        return mSettings.getString("keyboard_layout", "QWERTY").equals("AZERTY")
                ? R.xml.azerty : R.xml.qwerty;
    }

    @Override public View onCreateInputView() {
        FrameLayout inputLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.keyboard_input, null);

        mInputView = inputLayout.findViewById(R.id.keyboard);
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setProximityCorrectionEnabled(true);
        // Keeps the keyboard that onStartInput chose for the field.
        setCurrentKeyboard(mCurKeyboard);
        return inputLayout;
    }

    @Override
    public View onCreateCandidatesView() {
        mCandidateView = new CandidateView(this);
        mCandidateView.setService(this);
        // Starts empty. With null suggestions the strip is shown only if the extract view is.
        setSuggestions(null, false, false);
        return mCandidateView;
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        super.onComputeInsets(outInsets);
        // Outside fullscreen the content inset is set equal to the visible inset, so showing or
        // hiding the candidate strip does not resize the application.
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // A new field starts with no composing word, and updateCandidates then clears the
        // suggestions.
        mComposing.setLength(0);
        updateCandidates();
        // Reset for every field. Only the text class below turns it back on.
        mAllowTransliteration = false;
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                // Numbers and dates default to the symbols keyboard, with
                // no extra features.
                mCurKeyboard = mSymbolsKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
                // Phones also default to the symbols keyboard.
                mCurKeyboard = mSymbolsKeyboard;
                break;

            case InputType.TYPE_CLASS_TEXT:
                // Any kind of text starts out with transliteration allowed.
                mCurKeyboard = mMainKeyboard;
                mAllowTransliteration = true;
                // Do not allow transliteration for password, e-mail, URI and
                // filter fields, or when the editor does its own completion.

                int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                // The auto-complete flag is tested on the full inputType, not on the variation.
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        variation == InputType.TYPE_TEXT_VARIATION_FILTER ||
                        variation == InputType.TYPE_TEXT_VARIATION_URI ||
                        (attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    mAllowTransliteration = false;
                }
                updateShiftKeyState(attribute);
                break;

            default:
                // For all unknown input types, default to the alphabetic
                // keyboard with no special features.
                mCurKeyboard = mMainKeyboard;
                updateShiftKeyState(attribute);
        }

        // Update the label on the enter key, depending on what the
        // application says it will do.
        mCurKeyboard.setImeOptions(attribute.imeOptions);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        mComposing.setLength(0);
        updateCandidates();

        // Hide the strip so stale suggestions do not reappear in the next field.
        setCandidatesViewShown(false);

        mCurKeyboard = mMainKeyboard;
        if (mInputView != null) {
            mInputView.closing();
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        // Rebuilds the main keyboard and rereads layout, color and vibration settings each time
        // the view starts. This makes preference changes take effect.
        setKeyboardSettings();

        // Must follow setKeyboardSettings, which replaced mMainKeyboard with a new object. The
        // symbols keyboard that onStartInput chose for the field stays, and the enter key of the
        // keyboard in use follows the editor's action.
        setCurrentKeyboard(mCurKeyboard == mSymbolsKeyboard ? mSymbolsKeyboard : mMainKeyboard);
        mCurKeyboard.setImeOptions(attribute.imeOptions);

        mInputView.closing();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        if (mComposing.length() > 0) {
            // The cursor or selection moved away from the end of the composing region. Drop the
            // word, keep the text as typed in the editor, and end composing there.
            if (newSelStart != candidatesEnd
                    || newSelEnd != candidatesEnd) {
                mComposing.setLength(0);
                updateCandidates();
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.setSelection(newSelStart, newSelEnd);
                    ic.finishComposingText();
                }
            }
        }
    }

    @Override public void onKey(int primaryCode, int[] keyCodes) {
        if (isWordSeparator(primaryCode)) {
            // Handle separator
            if (mComposing.length() > 0) {
                handleSpace();
            }
            sendKey(primaryCode);
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                && mInputView != null) {
            Keyboard current = mInputView.getKeyboard();
            Keyboard nextKeyboard;
            // Mode change swaps between main and symbols, and shifted symbols also returns to
            // main. Each keyboard object has its own noon key, so the toggle state is copied onto
            // the target first.
            if (current == mSymbolsKeyboard || current == mSymbolsShiftedKeyboard) {
                getNoonKey(mMainKeyboard).on = mTransliteration;
                nextKeyboard = mMainKeyboard;
            } else {
                getNoonKey(mSymbolsKeyboard).on = mTransliteration;
                nextKeyboard = mSymbolsKeyboard;
            }
            setCurrentKeyboard(nextKeyboard);
            if (nextKeyboard == mSymbolsKeyboard) {
                nextKeyboard.setShifted(false);
            }
        } else if (primaryCode == NOON) {
            noonServiceClicked();
        } else {
            handleCharacter(primaryCode, keyCodes);
        }
    }

    private void noonServiceClicked() {
        mTransliteration = !mTransliteration;
        // Old suggestions are cleared whichever way the toggle goes.
        mCandidateView.clear();
        if (!mTransliteration) {
            setCandidatesViewShown(false);
        } else {
            setCandidatesViewShown(true);
        }

        Bundle params = new Bundle();
        // Logged as the string "true" or "false" for the new state.
        params.putString("enabled", String.valueOf(mTransliteration));
        mFirebaseAnalytics.logEvent("noon_service", params);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Helper to update the shift state of our keyboard based on the initial
     * editor state.
     */
    private void updateShiftKeyState(EditorInfo attr) {
        // Only the main keyboard follows the editor's caps mode. On the symbol keyboards shift
        // switches pages instead.
        if (attr != null
                && mInputView != null && mMainKeyboard == mInputView.getKeyboard()) {
            int caps = 0;
            EditorInfo ei = getCurrentInputEditorInfo();
            // A TYPE_NULL editor gives no caps mode, so shift stays off.
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShifted(caps != 0);
        }
    }

    private boolean isAlphabet(int code) {
        return Character.isLetter(code);
    }

    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * '\n' goes out as an ENTER key event rather than text.
     */
    public void sendKey(int keyCode) {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                // Raw codes 0–9, not the characters '0'–'9', map to digit key events; for example
                // 3 becomes KEYCODE_0 + 3, which is KEYCODE_3.
                if (keyCode >= 0 && keyCode <= 9) {
                    keyCode = keyCode + KeyEvent.KEYCODE_0;
                    keyDownUp(keyCode);
                } else {
                    // Other codes are committed as one char. The cast keeps only the low 16 bits.
                    getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    public void handleSpace() {
        // The first suggestion replaces the typed word unless the last lookup failed, because the
        // list then holds the error text.
        if (mCandidateList.size() > 0 && !mTransliterationFailed) {
            commitTyped(getCurrentInputConnection(), mCandidateList.get(0));
        } else {
            commitTyped(getCurrentInputConnection());
        }

        if (mInputView == null || mInputView.getKeyboard() == null) {
            return;
        }
        Keyboard keyboard = mInputView.getKeyboard();
        // After a word is finished, a symbols page returns to the main keyboard.
        if (keyboard == mSymbolsKeyboard || keyboard == mSymbolsShiftedKeyboard) {
            setCurrentKeyboard(mMainKeyboard);
        }
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The batch makes committing the pending word and the new text reach the editor as one
        // change.
        ic.beginBatchEdit();
        if (mComposing.length() > 0) {
            commitTyped(ic);
        }
        ic.commitText(text, 0);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void commitTyped(InputConnection inputConnection) {
        commitTyped(inputConnection, mComposing);
    }

    /**
     * The given text is committed only while something is composing. With nothing composing it is
     * ignored, but finishComposingText still runs.
     */
    private void commitTyped(InputConnection inputConnection, CharSequence text) {
        if (mComposing.length() > 0) {
            inputConnection.commitText(text, 1);
            mComposing.setLength(0);
            updateCandidates();
        }
        inputConnection.finishComposingText();
    }

    private void updateCandidates() {
        // Lookups need a composing word, the toggle on and a field that allows transliteration.
        // Otherwise the strip and the list are both cleared.
        if (mComposing.length() > 0 && mTransliteration && mAllowTransliteration) {
            fetchTransliterations();
        } else {
            setSuggestions(null, false, false);
            mCandidateList = new ArrayList<>();
        }
    }

    private void fetchTransliterations() {
        mSubject.onNext(mComposing.toString());
    }

    @SuppressLint("CheckResult")
    private void transliteration() {
        // throttleLast emits only the latest value in each 400 ms window. Typing "s", "sa", "sal"
        // within one window sends a single request, for "sal".
        mSubscription = mSubject.throttleLast(400, TimeUnit.MILLISECONDS)
                .subscribe(s -> mService.transliterate(s, new TransliterationCallback() {

                    @Override
                    public void onResponse(List<String> suggestionList) {
                        // A reply for a word that is no longer composing is dropped. An empty
                        // response empties the list without refreshing the strip or clearing the
                        // failure flag.
                        if (!s.contentEquals(mComposing)) {
                            return;
                        }
                        mCandidateList = suggestionList;
                        if (mCandidateList.size() > 0) {
                            mTransliterationFailed = false;
                            setSuggestions(mCandidateList, true, true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Only an UnknownHostException produces the connection message. Other
                        // failures leave the list and the strip as they were.
                        if (t instanceof UnknownHostException) {
                            mTransliterationFailed = true;
                            mCandidateList = new ArrayList<>();
                            mCandidateList.add(getString(R.string.connection_error));
                            mCandidateView.setClickable(false);
                            setSuggestions(mCandidateList, true, true);
                        }
                    }
                }));
    }

    public void setSuggestions(List<String> suggestions, boolean completions,
                               boolean typedWordValid) {
        // Shows the strip when there is something to show, but never hides it here.
        if ((suggestions != null && suggestions.size() > 0) || (isExtractViewShown())) {
            setCandidatesViewShown(true);
        }
        if (mCandidateView != null) {
            mCandidateView.setSuggestions(suggestions, completions, typedWordValid);
        }
    }

    private void handleBackspace() {
        int length = mComposing.length();
        // With more than one character, drop the last and redraw the composing text. With exactly
        // one, commit an empty string to remove the composing region. With none, the editor gets a
        // real DEL key event.
        if (length > 1) {
            mComposing.delete(length - 1, length);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            mCandidateList = new ArrayList<>();
            updateCandidates();
        } else if (length > 0) {
            mComposing.setLength(0);
            getCurrentInputConnection().commitText("", 0);
            mCandidateList = new ArrayList<>();
            updateCandidates();
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL);
            updateCandidates();
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void handleShift() {
        Keyboard currentKeyboard = mInputView.getKeyboard();
        // Shift toggles case on the main keyboard. On the symbol keyboards it flips between the
        // two symbol pages, copying the noon toggle state to the target page.
        if (mMainKeyboard == currentKeyboard) {
            mInputView.setShifted(!mInputView.isShifted());
        } else if (currentKeyboard == mSymbolsKeyboard) {
            mSymbolsKeyboard.setShifted(true);
            getNoonKey(mSymbolsShiftedKeyboard).on = mTransliteration;
            setCurrentKeyboard(mSymbolsShiftedKeyboard);
            mSymbolsShiftedKeyboard.setShifted(true);
        } else if (currentKeyboard == mSymbolsShiftedKeyboard) {
            mSymbolsShiftedKeyboard.setShifted(false);
            getNoonKey(mSymbolsKeyboard).on = mTransliteration;
            setCurrentKeyboard(mSymbolsKeyboard);
            mSymbolsKeyboard.setShifted(false);
        }
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        if (mInputView == null) {
            return;
        }
        // Re-enabled here because onPress may have turned previews off.
        mInputView.setPreviewEnabled(true);

        if (isInputViewShown()) {
            // Upper-casing applies only while the view is shown and shifted.
            if (mInputView.isShifted()) {
                primaryCode = Character.toUpperCase(primaryCode);
            }
        }

        // Special keys with codes below -107 insert fixed text.
        if (primaryCode < -107) {
            // A special code with no case here appends nothing but still redraws the composing
            // text.
            switch (primaryCode) {
                case -108: // '.com'
                    mComposing.append(".com");
                    break;

                case -110: // '؟'
                    mComposing.append("؟");
                    break;

                case -111: // ';)'
                    mComposing.append(";)");
                    break;

                case -112: // ':P'
                    mComposing.append(":P");
                    break;

                case -114: // 'lol'
                    mComposing.append("lol");
                    break;

                case -115: // 'hehe'
                    mComposing.append("hehe");
                    break;

                case -116: // '(K)'
                    mComposing.append("(K)");
                    break;
            }
            if (getCurrentInputConnection() != null) {
                getCurrentInputConnection().setComposingText(mComposing, 1);
                updateShiftKeyState(getCurrentInputEditorInfo());
                updateCandidates();
            }
        } else if (isAlphabet(primaryCode) && mAllowTransliteration) {
            mComposing.append((char) primaryCode);
            if (getCurrentInputConnection() != null) {
                getCurrentInputConnection().setComposingText(mComposing, 1);
                updateShiftKeyState(getCurrentInputEditorInfo());
                updateCandidates();
            }
        } else {
            mComposing.append(String.valueOf((char) primaryCode));
            if (getCurrentInputConnection() != null) {
                getCurrentInputConnection().setComposingText(mComposing, 1);
                updateCandidates();
            }
        }
    }

    private String getWordSeparators() {
        return mWordSeparators;
    }

    public boolean isWordSeparator(int code) {
        final String separators = getWordSeparators();
        // The code is cast to char before it is looked up in the separators resource string.
        return separators.contains(String.valueOf((char) code));
    }

    public void pickSuggestionManually(int index) {
        if (mComposing.length() > 0) {
            if (mCandidateList.size() > 0 && mCandidateList.size() > index && !mTransliterationFailed) {
                // This happens only while a word is composing and the last lookup did not fail.
                commitTyped(getCurrentInputConnection(), mCandidateList.get(index));
            }
        }
    }

    @Override public void onPress(int primaryCode) {
        decideToDisablePreviewPopup(primaryCode);
        vibrate();
    }

    @Override public void onRelease(int primaryCode) { }

    private void decideToDisablePreviewPopup(int primaryCode) {
        if (mInputView == null) {
            return;
        }
        // Key previews are shown only for non-negative codes other than space, newline and '.'.
        if (primaryCode >= 0 && primaryCode != ' '
                && primaryCode != '\n' && primaryCode != '.') {
            mInputView.setPreviewEnabled(true);
        } else {
            mInputView.setPreviewEnabled(false);
        }
    }

    private void vibrate() {
        // Vibrates only when the setting is on and the duration is positive. Any exception sets
        // the duration to 0 until setKeyboardSettings rereads it.
        if (mVibrationDuration > 0 && mVibrate) {
            try {
                mVibrationService.vibrate(mVibrationDuration);
            } catch (Exception e) {
                Log.w(TAG, "Failed to interact with vibrator! Disabling for now.");
                mVibrationDuration = 0;
            }
        }
    }

    @Override public void swipeLeft() { }
    @Override public void swipeRight() { }
    @Override public void swipeDown() { }
    @Override public void swipeUp() { }

    @Override public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return super.onKeyMultiple(keyCode, count, event);
    }

    private void setCurrentKeyboard(Keyboard nextKeyboard) {
        // Every keyboard passed in is a NoonKeyboard. Any other type would throw here.
        mCurKeyboard = (NoonKeyboard) nextKeyboard;
        if (mInputView != null) {
            mInputView.setKeyboard(mCurKeyboard);
        }
    }

    private void setKeyboardSettings() {
        mMainKeyboard = new NoonKeyboard(this, getSettingsKeyboardLayout());
        // The rebuilt keyboard's noon key is off, so the current toggle state is copied onto it.
        getNoonKey(mMainKeyboard).on = mTransliteration;
        mVibrate = mSettings.getBoolean("vibrate", false);
        mInputView.setBackgroundColor(mSettings.getInt("keyboard_color", Color.BLACK));
        // The level is stored as a string. A non-numeric value makes parseInt throw.
        mVibrationDuration = Integer.parseInt(mSettings.getString("vibrate_level", "30"));
        mVibrationService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }
}
