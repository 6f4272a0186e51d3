/*
 * Draws text centred in the bounds over a shape filled with one color, with an optional stroked
 * border. Builder collects the colors, size, font, border and shape. buildRect forces a plain
 * rectangle and hands the builder to the constructor, which copies the settings and prepares a
 * text paint and a border paint. draw paints the fill through ShapeDrawable, then the border, then
 * the text.
 */
package cn.melsadex.android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A text (a letter or an icon-font glyph) centred on a filled rectangle or rounded rectangle,
 * with an optional border.
 */
public class TextDrawable extends ShapeDrawable {
    protected final Paint textPaint;
    protected final Paint borderPaint;
    protected final String text;
    /**
     * -1 reports no intrinsic size, and draw then sizes the text from the bounds.
     */
    protected final int width;
    protected final int height;
    /**
     * -1 means half the smaller of the width and height used in draw.
     */
    protected final int fontSize;
    protected final int borderThickness;
    /**
     * Corner radius for the border stroke; 0 for plain rectangles.
     */
    protected final float radius;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public String text = "";
        public int color = 0;
        public int width = -1;
        public int height = -1;
        public int textColor = 0xFFFFFFFF;
        public int fontSize = -1;
        public int borderThickness = 0;
        public int borderColor = 0;
        public Typeface font = Typeface.DEFAULT;
        /**
         * rect and roundRect set the shape and radius together, so the border follows the fill
         * outline.
         */
        public Shape shape = new RectShape();
        public float radius = 0;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder withBorder(int thickness, int color) {
            this.borderThickness = thickness;
            this.borderColor = color;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder rect() {
            this.shape = new RectShape();
            this.radius = 0;
            return this;
        }

        public Builder roundRect(int radius) {
            this.radius = radius;
            // All eight values, an x and a y radius for each corner, use the same radius.
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            this.shape = new RoundRectShape(radii, null, null);
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            // Replaces any earlier roundRect, so drawables built this way are always plain
            // rectangles.
            rect();
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }

    public TextDrawable(Builder builder) {
        super(builder.shape);
        // Null text becomes empty, so draw has nothing to show.
        text = builder.text == null ? "" : builder.text;
        width = builder.width;
        height = builder.height;
        fontSize = builder.fontSize;
        borderThickness = builder.borderThickness;
        radius = builder.radius;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(builder.borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on its path, which draw offsets by insetting half the thickness.
        borderPaint.setStrokeWidth(borderThickness);

        // The fill color goes on ShapeDrawable's own paint, which super.draw uses.
        getPaint().setColor(builder.color);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            RectF rect = new RectF(r);
            // Keeps the whole stroke inside the bounds; for example, a thickness of 4 insets by 2
            // on every side.
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        // For example, bounds of 80 by 60 with no set size or font size give a text size of 30.
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // vertically; for example, ascent -28 and descent 8 put the baseline 10 below the centre.
        float baseline = r.top + r.height() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        // The text paint aligns to centre, so x is the horizontal middle of the text.
        canvas.drawText(text, r.left + r.width() / 2f, baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
