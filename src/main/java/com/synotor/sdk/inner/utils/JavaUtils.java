/*
 * Substitutes every "%@" placeholder in a string and treats a null input as empty text;
 * buildCallback strips the placeholders by substituting nothing.
 */
package com.synotor.sdk.inner.utils;

import android.support.annotation.NonNull;

public class JavaUtils {

    public static @NonNull final String replacePlaceholder(@NonNull String original, @NonNull String replacement) {
        if (original == null) return "";
        if (replacement == null) replacement = "";
        return original.replace("%@", replacement);
    }

    public static @NonNull final String buildCallback(@NonNull String original) {
        return replacePlaceholder(original, "");
    }
}
