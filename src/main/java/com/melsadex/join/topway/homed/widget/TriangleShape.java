/*
 * A RectShape that fills a triangle placed at one of eight corners or edge midpoints of its
 * bounds. The path is rebuilt from the bounds rect on each resize, and draw fills that stored
 * path. createTriangle wraps a shape in a ShapeDrawable set to fill with a single colour.
 */
package com.melsadex.join.topway.homed.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * <pre>
 *     desc   : 三角形
 * </pre>
 */
public class TriangleShape extends RectShape {

    Path path = new Path();
    Position position;

    public TriangleShape(Position position) {
        this.position = position;
    }

    @Override
    protected void onResize(float width, float height) {
        super.onResize(width, height);
        RectF r = rect();
        // After reset the path starts at (0,0), the rect's top-left corner, so the first three
        // cases begin there without moveTo.
        path.reset();
        switch (position) {
            // Corner cases put the right angle at the named corner.
            case TOP_LEFT:
                path.lineTo(r.right, r.top);
                path.lineTo(r.left, r.bottom);
                break;
            case TOP_RIGHT:
                path.lineTo(r.right, r.top);
                path.lineTo(r.right, r.bottom);
                break;
            case BOTTOM_LEFT:
                path.lineTo(r.left, r.bottom);
                path.lineTo(r.right, r.bottom);
                break;
            case BOTTOM_RIGHT:
                path.moveTo(r.left, r.bottom);
                path.lineTo(r.right, r.top);
                path.lineTo(r.right, r.bottom);
                break;
            // Edge cases put the apex at the named edge's midpoint and the base along the opposite
            // edge; for width 20 and height 10, TOP_CENTER gives (10,0), (0,10) and (20,10).
            case TOP_CENTER:
                path.moveTo(r.centerX(), 0);
                path.lineTo(r.left, r.bottom);
                path.lineTo(r.right, r.bottom);
                break;
            case BOTTOM_CENTER:
                path.moveTo(r.centerX(), r.bottom);
                path.lineTo(r.left, r.top);
                path.lineTo(r.right, r.top);
                break;
            case LEFT_CENTER:
                path.moveTo(r.left, r.centerY());
                path.lineTo(r.right, r.top);
                path.lineTo(r.right, r.bottom);
                break;
            case RIGHT_CENTER:
                path.moveTo(r.right, r.centerY());
                path.lineTo(r.left, r.top);
                path.lineTo(r.left, r.bottom);

                break;
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Anti-aliasing is switched on in the paint that the caller passes in.
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
    }

    @Override
    public RectShape clone() throws CloneNotSupportedException {
        TriangleShape shape = (TriangleShape) super.clone();
        // The copy gets its own Path, so a later resize of one shape leaves the other's triangle
        // intact.
        shape.path = new Path(this.path);
        shape.position = position;
        return shape;
    }

    public static ShapeDrawable createTriangle(Position position, int color) {
        ShapeDrawable sd = new ShapeDrawable(new TriangleShape(position));
        sd.getPaint().setColor(color);
        sd.getPaint().setStyle(Paint.Style.FILL);
        return sd;
    }

    public enum Position {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, BOTTOM_CENTER, LEFT_CENTER, RIGHT_CENTER,
    }
}
