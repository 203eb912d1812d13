/*
 * Builds a horizontal strip of tappable text views, one per suggestion. setSuggestions rebuilds
 * the whole row on each call, and each view reports its position to the service given to
 * setService, so that service has to be set before any tap.
 */
package com.telvofen.noon.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Strip above the keyboard that shows the suggestions in a row. Tapping one hands its index to
 * the service.
 */
public class CandidateView extends LinearLayout {

    private NoonInputMethod mService;

    public CandidateView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.BLACK);
        // A minimum height of 48 dp, converted to pixels by screen density, so the strip keeps its
        // height even with no views in it.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
    }

    public void setService(NoonInputMethod service) {
        mService = service;
    }

    public void setSuggestions(List<String> suggestions, boolean completions,
                               boolean typedWordValid) {
        // Old views are removed first, so a null list leaves the strip empty.
        clear();
        if (suggestions == null) {
            return;
        }
        for (int i = 0; i < suggestions.size(); i++) {
            // Copied into a final local so that each click lambda captures its own position.
            final int index = i;
            TextView view = new TextView(getContext());
            view.setText(suggestions.get(i));
            view.setTextColor(Color.WHITE);
            view.setTextSize(20);
            view.setGravity(Gravity.CENTER);
            view.setPadding(24, 8, 24, 8);
            // Hands the zero-based position in the list as given, not the text, to the service.
            view.setOnClickListener(v -> mService.pickSuggestionManually(index));
            addView(view);
        }
    }

    public void clear() {
        removeAllViews();
    }
}
