package com.gallavio.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters shared by the text fields of the screens.
 */
public class InputFilters {

    /**
     * Drops emoji and other pictographs (symbol and surrogate characters) from the typed text.
     */
    public static final InputFilter EMOJI_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            boolean dropped = false;
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    dropped = true;
                } else {
                    kept.append(source.charAt(i));
                }
            }
            // null keeps the source as typed
            return dropped ? kept.toString() : null;
        }
    };
}
