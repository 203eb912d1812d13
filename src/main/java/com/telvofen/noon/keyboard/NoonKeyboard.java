package com.telvofen.noon.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.EditorInfo;

import com.telvofen.noon.R;

/**
 * Keyboard that remembers its enter key so that the key's icon can follow the editor's action.
 */
class NoonKeyboard extends Keyboard {

    private Keyboard.Key mEnterKey;
    private Context mContext;

    /**
     * Key type created for every key of this keyboard.
     */
    static class NoonKey extends Keyboard.Key {
        public NoonKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }
    }

    NoonKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        mContext = context;
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
                                   XmlResourceParser parser) {
        Key key = new NoonKey(res, parent, x, y, parser);
        // Code 10 is '\n'. If a layout has several such keys, the last one created is kept.
        if (key.codes[0] == 10) {
            mEnterKey = key;
        }
        return key;
    }

    /**
     * Does nothing for layouts without an enter key.
     */
    void setImeOptions(int options) {
        if (mEnterKey == null) {
            return;
        }
        // IME_FLAG_NO_ENTER_ACTION is kept in the mask so that, when the flag is set, the value
        // matches no action case and the plain return icon is used.
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_go_lxx_dark);
                mEnterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_next_lxx_dark);
                mEnterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_search_lxx_dark);
                mEnterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_send_lxx_dark);
                mEnterKey.label = null;
                break;
            default:
                mEnterKey.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_return_lxx_dark);
                mEnterKey.label = null;
                break;
        }
    }
}
