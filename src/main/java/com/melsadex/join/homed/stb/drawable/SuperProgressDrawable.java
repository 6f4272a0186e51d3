/*
 * Copies an existing LayerDrawable's layers and ids into a progress drawable that paints coloured
 * time ranges below and above them. Callers set the duration in seconds, then the star sequence
 * and any keyed items. Each setter invalidates, so the next draw shows the change. A draw paints
 * the below-items, then the original layers, then the above-items, and the star ranges last, all
 * scaled by duration.
 */
package com.melsadex.join.homed.stb.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A progress bar's layers with time ranges marked on them: the star's scenes ([start, end] in
 * seconds, in the star colour) above the progress, and further keyed ranges in their own colour,
 * above or below it. Ranges are placed by the duration in seconds.
 */
public class SuperProgressDrawable extends LayerDrawable {
    static class ProgressItem {
        List<List<Integer>> ranges;
        int color;
        boolean above;
    }

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Insertion order is kept, so later items paint over earlier ones; adding under an existing
     * key replaces that item.
     */
    final Map<String, ProgressItem> progressItems = new LinkedHashMap<>();
    List<List<Integer>> starSequence;
    int starSequenceColor = 0xff6df411;
    long duration;

    public SuperProgressDrawable(LayerDrawable source) {
        super(layersOf(source));
        // Copying the ids keeps findDrawableByLayerId lookups working as they did on the source.
        for (int i = 0; i < source.getNumberOfLayers(); i++) {
            setId(i, source.getId(i));
        }
    }

    static Drawable[] layersOf(LayerDrawable source) {
        Drawable[] layers = new Drawable[source.getNumberOfLayers()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = source.getDrawable(i);
        }
        return layers;
    }

    public void setDuration(long seconds) {
        duration = seconds;
        invalidateSelf();
    }

    public void setStarSequence(List<List<Integer>> sequence) {
        starSequence = sequence;
        invalidateSelf();
    }

    public void setStarSequenceColor(int color) {
        starSequenceColor = color;
        invalidateSelf();
    }

    public void addProgressItem(String key, List<List<Integer>> ranges, int color, boolean above) {
        ProgressItem item = new ProgressItem();
        item.ranges = ranges;
        item.color = color;
        item.above = above;
        progressItems.put(key, item);
        invalidateSelf();
    }

    public void clearProgressItemMap() {
        progressItems.clear();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawItems(canvas, false);
        super.draw(canvas);
        drawItems(canvas, true);
        drawRanges(canvas, starSequence, starSequenceColor);
    }

    void drawItems(Canvas canvas, boolean above) {
        for (ProgressItem item : progressItems.values()) {
            if (item.above == above) {
                drawRanges(canvas, item.ranges, item.color);
            }
        }
    }

    void drawRanges(Canvas canvas, List<List<Integer>> ranges, int color) {
        // Nothing is drawn until a positive duration is set, which also keeps the division below
        // from dividing by zero.
        if (ranges == null || duration <= 0) {
            return;
        }
        Rect b = getBounds();
        paint.setColor(color);
        for (List<Integer> range : ranges) {
            if (range == null || range.size() < 2) {
                continue;
            }
            // Each range is clamped to 0..duration and mapped onto the width. With width 300,
            // duration 600 and range [60, 120], the bar spans 30 to 60 past the left edge.
            float start = b.left + b.width() * Math.max(0, range.get(0)) / (float) duration;
            float end = b.left + b.width() * Math.min(duration, range.get(1)) / (float) duration;
            // Empty or reversed ranges are skipped.
            if (end > start) {
                canvas.drawRect(start, b.top, Math.max(end, start + 1), b.bottom, paint);
            }
        }
    }
}
