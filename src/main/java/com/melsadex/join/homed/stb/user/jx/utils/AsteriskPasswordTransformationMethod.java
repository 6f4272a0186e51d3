/*
 * Wraps the typed text in a sequence that keeps its length but reads back as stars, so the field
 * shows one '*' for each character.
 */
package com.melsadex.join.homed.stb.user.jx.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows each character of a password as '*' (the platform shows dots).
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        return new CharSequence() {
            @Override
            public int length() {
                // The same length as the text, so cursor and selection positions still line up
                // with it.
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }

            @Override
            public String toString() {
                // Built from length() so that the string matches what charAt shows.
                char[] stars = new char[length()];
                java.util.Arrays.fill(stars, '*');
                return new String(stars);
            }
        };
    }
}
