package com.melsadex.join.homed.music.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads LRC lyrics ("[mm:ss.xx]text", several time tags a line allowed) into LyricData, lines by start time; each
 * line is one word that lasts until the next line starts.
 */
public class LyricFileAnalyse {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    /** How long the last line lasts. */
    static final long LAST_LINE_DURATION = 5000;

    private final LyricData lyricData = new LyricData();

    public LyricFileAnalyse(InputStream in, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                parseLine(line);
            }
        } finally {
            reader.close();
        }
        List<LyricData.LyricLine> lines = lyricData.lyricLines;
        Collections.sort(lines);
        for (int i = 0; i < lines.size(); i++) {
            long end = i + 1 < lines.size() ? lines.get(i + 1).startTime : lines.get(i).startTime + LAST_LINE_DURATION;
            LyricData.LyricLine line = lines.get(i);
            line.durations.set(0, end - line.startTime);
        }
    }

    private void parseLine(String line) {
        // the byte order mark the caller leaves in the stream stays on the first line
        if (line.startsWith("\ufeff")) {
            line = line.substring(1);
        }
        Matcher m = TIME_TAG.matcher(line);
        List<Long> starts = new ArrayList<>();
        int textStart = 0;
        while (m.find() && m.start() == textStart) {
            long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
            if (m.group(3) != null) {
                String fraction = (m.group(3) + "00").substring(0, 3);
                ms += Long.parseLong(fraction);
            }
            starts.add(ms);
            textStart = m.end();
        }
        String text = line.substring(textStart).trim();
        for (long start : starts) {
            LyricData.LyricLine lyricLine = new LyricData.LyricLine();
            lyricLine.startTime = start;
            lyricLine.addWord(text, 0);
            lyricData.lyricLines.add(lyricLine);
        }
    }

    public LyricData getLyricData() {
        return lyricData;
    }
}
