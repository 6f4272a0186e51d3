/*
 * Paints a faded, upside-down copy of the children just below the lowest child bottom, using the
 * free space left in its own measured height. Layout sizes the reflection, reallocates the
 * offscreen bitmap when needed, and prepares the gradient paint and flip matrix. Drawing then
 * renders the children through that matrix into the bitmap, fades it and paints it under the
 * content. Nothing is mirrored before the first layout, and any child invalidation re-invalidates
 * this view so the mirror keeps up.
 */
package ipanel.join.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewParent;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;

/**
 * 倒影容器
 */
public class ReflectingFrameLayout extends FrameLayout {

    /**
     * Caps the reflection at 90% of the children's span; children from top 0 to bottom 200 allow
     * at most 180 px.
     */
    private static final float MAX_REFLECTION_RATIO = 0.9f;

    Canvas tempCanvas;
    Bitmap sourceBitmap;
    int reflectionHeight;
    private Paint paint;
    private Matrix vFlipMatrix;

    public ReflectingFrameLayout(Context context) {
        super(context);
        init();
    }

    public ReflectingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Optional alphaStart and alphaEnd binds replace the default colours, whose alpha sets the
     * fade at the top and bottom of the reflection.
     */
    public ReflectingFrameLayout(Context context, View viewConf) {
        super(context, viewConf);
        Bind prop = viewConf.getBindByName(PROP_ALPHA_START);
        if (prop != null) {
            mAlphaStart = PropertyUtils.parseColor(prop.getValue().getvalue());
        }
        prop = viewConf.getBindByName(PROP_ALPHA_END);
        if (prop != null) {
            mAlphaEnd = PropertyUtils.parseColor(prop.getValue().getvalue());
        }
        init();
    }

    public static final String PROP_ALPHA_START = "alphaStart";
    public static final String PROP_ALPHA_END = "alphaEnd";
    private int mAlphaStart = 0xaa000000;
    private int mAlphaEnd = 0x00000000;
    /**
     * The colours only reach the shader in onLayout, so the setters request a layout rather than a
     * plain redraw.
     */
    public void setAlphaStart(int alphaStart) {
        mAlphaStart = alphaStart;
        requestLayout();
    }

    public void setAlphaEnd(int alphaEnd) {
        mAlphaEnd = alphaEnd;
        requestLayout();
    }

    private void init() {
        setAddStatesFromChildren(true);
        // A container skips onDraw unless this is cleared, and then no reflection would be
        // painted.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        paint = new Paint();
        // DST_IN keeps pixels already drawn, scaled by the alpha of what is painted over them, so
        // painting the gradient fades the mirrored children.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        vFlipMatrix = new Matrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        reflectionHeight =  getReflectionHeight();
        int w = right - left;
        if (reflectionHeight > 0 && w > 0) {
            // 高度有变化，需要重新生成canvas以及bitmap
            if (sourceBitmap == null || sourceBitmap.getWidth() != getMeasuredWidth() || sourceBitmap.getHeight() != reflectionHeight) {
                sourceBitmap = Bitmap.createBitmap(w, reflectionHeight, Bitmap.Config.ARGB_8888);

                tempCanvas = new Canvas(sourceBitmap);
            }
            // Rebuilt on every layout, so alphas set after the first layout take effect.
            LinearGradient shader = new LinearGradient(0, 0, 0, reflectionHeight, mAlphaStart, mAlphaEnd, Shader.TileMode.MIRROR);
            paint.setShader(shader);

            // Maps y to maxBottom - y, so content just above the mirror line lands at the bitmap's
            // top; with maxBottom 200, a pixel at y 190 goes to row 10.
            vFlipMatrix.reset();
            vFlipMatrix.postScale(1, -1);
            vFlipMatrix.postTranslate(0, getMaxChildBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (reflectionHeight > 0 && tempCanvas != null) {
            tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Children are drawn flipped into this layer. The matrix is then reset so the gradient
            // covers rows 0 to reflectionHeight unflipped, and restoring merges the faded layer
            // into the bitmap.
            int saveCount = tempCanvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);

            tempCanvas.concat(vFlipMatrix);
            super.dispatchDraw(tempCanvas);

            tempCanvas.setMatrix(null);
            tempCanvas.drawPaint(paint);

            tempCanvas.restoreToCount(saveCount);

            // 绘制在原内容的下方，为镜面效果。
            int maxBottom = getMaxChildBottom();
            canvas.drawBitmap(sourceBitmap, 0, maxBottom, null);
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Invalidating this view as well reruns onDraw, so the mirror is redrawn whenever a child
        // changes.
        ViewParent parent = super.invalidateChildInParent(location, dirty);
        invalidate();
        return parent;
    }

    private int getMaxChildBottom() {
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            int b = child.getBottom();
            if (b > bottom) {
                bottom = b;
            }
        }
        return bottomOffset + bottom;
    }

    private int getMinChildTop() {
        // With no children this stays Integer.MAX_VALUE, so the span and reflection height go
        // negative and nothing is drawn.
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            int b = child.getTop();
            if (b < top) {
                top = b;
            }
        }
        return top;
    }

    private int getTotalChildHeight() {
        return getMaxChildBottom() - getMinChildTop();
    }

    private int getReflectionHeight() {
        int h = getMeasuredHeight();
        int childHeight = getTotalChildHeight();

        // Takes the smaller of the free space under the mirror line and the capped span; height
        // 300 with children from 0 to 200 gives min(100, 180) = 100 px.
        return (int) Math.min(h - getMaxChildBottom(), childHeight * MAX_REFLECTION_RATIO);
    }

    private int bottomOffset = 0;

    public int getBottomOffset() {
        return bottomOffset;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }
}
