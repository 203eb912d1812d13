package com.telvofen.noon.services;

import java.util.List;

/**
 * Transliteration callback for presenter to implement
 */
public interface TransliterationCallback {
    /**
     * Receives the candidates in the order the service returned them.
     */
    void onResponse(List<String> response);

    /**
     * Receives request and parsing errors.
     */
    void onFailure(Throwable error);
}
