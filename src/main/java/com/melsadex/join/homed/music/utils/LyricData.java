/*
 * Holds lyrics as a list of lines, each with a start time and parallel word and duration lists;
 * lines order by start time, so sorting lyricLines arranges them chronologically.
 */
package com.melsadex.join.homed.music.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LyricData {
    public List<LyricLine> lyricLines = new ArrayList<>();

    public static class LyricLine implements Comparable<LyricLine> {
        public long startTime; // 行起始时间
        public List<Long> durations = new ArrayList<>();
        public List<String> words = new ArrayList<>();

        /**
         * Appending to both lists together keeps each duration at the same index as its word.
         */
        public void addWord(String word, long duration) {
            durations.add(duration);
            words.add(word);
        }

        @Override
        public String toString() {
            return TextUtils.join("", words);
        }

        @Override
        public int compareTo(LyricLine another) {
            return Long.valueOf(this.startTime).compareTo(another.startTime);
        }
    }
}
