package com.melsadex.join.homed.music.widget;

import com.melsadex.join.homed.music.utils.LyricData;

/**
 * Drives a LyricTextView from the playing time: the line at the time, and how much of it is sung.
 */
public class LyricTextViewWapper {
    private final LyricTextView view;
    private final LyricData data;
    private int lineNumber = -1;

    public LyricTextViewWapper(LyricTextView view, LyricData data) {
        this.view = view;
        this.data = data;
    }

    /**
     * The index of the line being sung (-1 before the first).
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public void setTimestamp(long timestamp) {
        int line = -1;
        for (int i = 0; i < data.lyricLines.size() && data.lyricLines.get(i).startTime <= timestamp; i++) {
            line = i;
        }
        if (line != lineNumber) {
            lineNumber = line;
            view.setText(line >= 0 ? data.lyricLines.get(line).toString() : "");
        }
        if (line >= 0) {
            LyricData.LyricLine current = data.lyricLines.get(line);
            long duration = 0;
            for (long d : current.durations) {
                duration += d;
            }
            view.setProgress(duration > 0 ? (timestamp - current.startTime) / (float) duration : 1f);
        }
    }
}
