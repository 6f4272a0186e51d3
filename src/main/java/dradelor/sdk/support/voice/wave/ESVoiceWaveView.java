/*
 * A custom Android View that animates voice input through a small state machine: INIT shows a
 * pulsing still image, WAVE bends three bitmaps with a bitmap mesh whose middle row follows sine
 * curves, FOCUS shrinks a gradient lens toward the center, and LOADING sweeps a dot with a
 * gradient tail back and forth. Callers drive it through show, onSpeak, setStatus and hide. Each
 * accepted state change cancels running animators and starts the one for the new state. Its update
 * listeners write shared fields (phase, waveAmplitude, rectF, rectF2, paints, tailWidth) that
 * onDraw reads. clear recycles the bitmaps and sets END, which only INIT can leave.
 */
package dradelor.sdk.support.voice.wave;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import net.jafama.FastMath;

public class ESVoiceWaveView extends View {
    private static final String TAG = "WaveView";
    /**
     * VOICE_DURATION is the amplitude tween length in ms, FOCUS_DURATION the focus shrink and
     * WAVE_DURATION one sweep of the phase; COMET_DURATION is both the INIT pulse period and the
     * loading cycle, and an eighth of it is the volume scale pulse.
     */
    public static final int VOICE_DURATION = 100;
    public static final int FOCUS_DURATION = 800;
    public static final int WAVE_DURATION = 40000;
    public static final int COMET_DURATION = 2000;
    /**
     * Volumes below this are ignored by onSpeak until one sample reaches it; volumes at or below
     * it are raised by 3.
     */
    public static final int ACTIVE_VOL = 4;

    /**
     * END is both the starting state and the state after clear; onDraw draws nothing for it.
     */
    public enum Status {
        INIT,
        WAVE,
        FOCUS,
        LOADING,
        END
    }
    /**
     * These sizes are pixel values that initialize sets through autoSize, so they follow screen
     * density and are rebuilt on each size change.
     */
    public int LOADING_CIRCLE_WITH;
    /**
     * CIRCLE_OVAL_RATE1 caps OVAL_RATE growth during focus, FOCUS_INT_100 is the half-width below
     * which the lens starts to round, and RECT_SPACE_INT_40 is the negative bound for mRectSpace.
     */
    public int CIRCLE_OVAL_RATE1;
    public int FOCUS_INT_100;
    public int RECT_SPACE_INT_40;
    public float maxInitScale = 1.2f;
    /**
     * rectOffset is the loading dot's left x in the current frame and lastRectOffset the previous
     * one; comparing them gives the travel direction.
     */
    public int rectOffset = 0;
    public int lastRectOffset = 0;
    public int PADDING_HEIGHT;
    /**
     * onSizeChanged replaces this with a tenth of the view height; a clamped volume of 15 maps to
     * twice this value.
     */
    public int mWaveMaxHeight = 120;
    public int mRectSpace;
    public int rectWith;
    public int rectHeight;
    /**
     * Divisor for how far the Bezier control points sit inward from the lens ends in drawFocus; a
     * larger value keeps them closer to the ends.
     */
    public float OVAL_RATE;
    /**
     * tailWidth is the current loading tail length, derived each frame from maxTailLength.
     */
    public float tailWidth;
    public int maxTailLength;

    /**
     * Divisor that sets how far the back lens reaches past the front lens in drawFocus; a larger
     * value means a shorter overhang.
     */
    public float ovalBackgroundRate;

    private static final float mFrequency = 0.025f;

    /**
     * Half the view height; the y of the center line for the focus and loading shapes and the
     * vertical center of the INIT image.
     */
    private float mCenterY;
    private Status mStatus = Status.END;
    private int mWL; // 波长
    private boolean isLeft = true;
    /**
     * Destination of the INIT image, centered on mWL / 2 and mCenterY.
     */
    private Rect mDestRect;

    private Paint paint;
    /**
     * Each vertex array holds interleaved x,y pairs, row by row, MESH_WIDTH + 1 vertices per row
     * and MESH_HEIGHT + 1 rows.
     */
    private float[] staticVerts; // 原始顶点坐标
    private float[] targetVerts; // 标记顶点坐标
    private float[] targetVerts2; // 标记顶点坐标
    private float[] targetVerts3; // 标记顶点坐标

    /**
     * MESH_HEIGHT of 2 gives three vertex rows: top, middle and bottom; only the middle row is
     * moved by the wave.
     */
    private int MESH_WIDTH;
    private int MESH_HEIGHT;
    private int VERTS_COUNT;
    private int bitmapWidth;// 初始图片宽度
    private int bitmapHeight;// 初始图片高度
    private float waveNumber;
    /**
     * Plus PADDING_HEIGHT this equals the rest y of the middle mesh row, which caclutTargetVerts
     * uses to pick that row out.
     */
    private int centerBitmap;// 归位的时候，图片中心的坐标

    private boolean mIsShowWave = true;// 是否需要波浪
    /**
     * Set by the first onSpeak at or above ACTIVE_VOL and cleared only by clear; while set, show
     * no longer enters INIT.
     */
    private boolean isStart;// 是否已开始响应音量
    /**
     * Tweened by waveAAnimation and read on every phase frame; onSizeChanged and clear reset it to
     * mWaveMaxHeight.
     */
    private float waveAmplitude = 30;// 振幅
    private float phase;// 波浪偏移量 起始为 0
    private Paint paint2;
    private Paint mPaint;
    private Paint mPaint2;
    private Paint mPaint3;
    private LinearGradient mLinearGradient;
    private LinearGradient mLinearGradient2;
    private LinearGradient mLinearGradient3;
    private ValueAnimator mWavePhaseAnimation;
    private ValueAnimator mWaveAAnimation;
    private Path mPath;
    private Path mPath2;
    private ValueAnimator mFocusAnimation;
    private ValueAnimator mLoadingAnimation;
    private Bitmap bitmap;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private Bitmap mInitBitmap;

    private final Context mContext;
    /**
     * The three colors are gradient stops placed at floatArray positions; colors2 and colors3
     * repeat the same RGB with a small ARGB alpha byte, so the back layers are translucent.
     */
    private int[] colors;
    private int[] colors2;
    private int[] colors3;
    private float[] floatArray;
    /**
     * Only left and right of rectF and rectF2 are rewritten by the animations; drawing takes y
     * from mCenterY and rectHeight, so their top and bottom are unused.
     */
    private RectF rectF;
    private RectF rectF2;
    private LinearInterpolator mLinearInterpolator;

    public ESVoiceWaveView(Context context) {
        this(context, null);
    }

    public ESVoiceWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initialize runs here while mWL and mCenterY are still 0, so the positions derived from them
     * are recomputed when onSizeChanged calls initialize again.
     */
    public ESVoiceWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initialize();
        floatArray = new float[]{0.05f,0.50f,1.0f};
        colors = new int[]{Color.parseColor("#eb4c89"), Color.parseColor("#74fddb"), Color.parseColor("#266eff")};
        colors2 = new int[]{Color.parseColor("#15eb4c89"), Color.parseColor("#1574fddb"), Color.parseColor("#15266eff")};
        colors3 = new int[]{Color.parseColor("#11eb4c89"), Color.parseColor("#1174fddb"), Color.parseColor("#11266eff")};
        mLinearInterpolator = new LinearInterpolator();
        mLinearInterpolator1 = new LinearInterpolator();
        mLinearInterpolator2 = new LinearInterpolator();
        mLinearInterpolator3 = new LinearInterpolator();
        mDecelerateInterpolator = new DecelerateInterpolator();
    }

    /**
     * Converts the design sizes to pixels, reallocates the vertex arrays, paths and rects, derives
     * waveNumber and mDestRect from mWL and mCenterY, then loads the wave bitmaps and lays out the
     * mesh through init.
     */
    private void initialize() {
        int bitWidth = autoSize(400f).intValue();
        int bitHeight = autoSize(244f).intValue();
        PADDING_HEIGHT = autoSize(20f).intValue();
        LOADING_CIRCLE_WITH = autoSize(25f).intValue();
        CIRCLE_OVAL_RATE1 = autoSize(500f).intValue();
        FOCUS_INT_100 = autoSize(100f).intValue();
        RECT_SPACE_INT_40 = autoSize(40f).intValue();
        maxTailLength = autoSize(200f).intValue();
        mRectSpace = autoSize(100f).intValue();
        rectWith = autoSize(100f).intValue();
        rectHeight = autoSize(25f).intValue();
        tailWidth = autoSize(100f).intValue();
        ovalBackgroundRate = autoSize(10f).intValue();
        OVAL_RATE = autoSize(3f).intValue();

        // The column count scales with density: at density 3, autoSize(252) is 252 / 1.5 * 3 + 0.5
        // = 504.5, giving 504 columns, 505 * 3 = 1515 vertices and 3030 floats per array.
        MESH_WIDTH = autoSize(252f).intValue();
        MESH_HEIGHT = 2;
        VERTS_COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        staticVerts = new float[VERTS_COUNT * 2];
        targetVerts = new float[VERTS_COUNT * 2];
        targetVerts2 = new float[VERTS_COUNT * 2];
        targetVerts3 = new float[VERTS_COUNT * 2];
        mPath = new Path();
        mPath2 = new Path();
        rectF = new RectF(mWL / 2 - rectWith / 2, mCenterY / 2f - rectHeight / 2, mWL / 2 + rectWith / 2, mCenterY / 2f + rectHeight / 2);
        rectF2 = new RectF(mWL / 2 - rectWith / 2, mCenterY / 2f - rectHeight / 2, mWL / 2 + rectWith / 2, mCenterY / 2f + rectHeight / 2);

        // The sine argument spans 4.5π across the view width, that is 2.25 periods; with mWL still
        // 0 the float division gives infinity until onSizeChanged recomputes it.
        waveNumber = (float) (4.5f / mWL * Math.PI);
        int left = mWL / 2 - bitWidth / 2;
        int top = (int) (mCenterY - bitHeight / 2);
        int right = left + bitWidth;
        int bottom = top + bitHeight;
        mDestRect = new Rect(left, top, right, bottom);
        // Bitmaps are decoded only if absent, so resizing after the first load reuses them and
        // only rebuilds the vertex grid.
        init();
    }

    /**
     * 需要初始化的图片
     */
    private void initStateBitmap() {
        // Decoded once and kept until clear recycles it; a failed decode leaves it null, and the
        // next INIT entry tries again.
        if (mInitBitmap == null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                options.inScreenDensity = displayMetrics.densityDpi;
                options.inTargetDensity = displayMetrics.densityDpi;
                // With inDensity 240 and the target set to the screen dpi, the decoder scales the
                // image by densityDpi / 240, e.g. doubling it at 480 dpi.
                options.inDensity = 240;
                mInitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wave_000, options);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void init() {
        if (bitmap == null) {
            // A true result means loading failed, so the vertex grid is not built.
            if (initWaveBitmaps()) {
                return;
            }
        }
        initVerts();
    }

    /**
     * 需要绘制的波浪图片
     *  @return 加载失败时返回 true
     */
    private boolean initWaveBitmaps() {
        try {
            // 原始图片资源
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            options.inScreenDensity = displayMetrics.densityDpi;
            options.inTargetDensity = displayMetrics.densityDpi;
            options.inDensity = 240;

            // Mesh sizes come from the first bitmap only; the other two are drawn with the same
            // grid.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wave_111, options);
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wave_222, options);
            bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wave_333, options);

            // decodeResource returns null when it cannot decode, so a missing first bitmap throws
            // here and the method reports failure.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            centerBitmap = bitmapHeight / 2;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
        return false;
    }
    /**
     * 波浪图片需要的mesh 绘制
     *
     * @param canvas 画布
     */

    private void drawBitmapMesh(Canvas canvas) {
        if (bitmap != null) {
            // DENSITY_NONE stops the canvas from rescaling the bitmaps by density, so the mesh
            // coordinates map straight to pixels.
            canvas.setDensity(Bitmap.DENSITY_NONE);
            // Zero offsets and null colors mean each vertex array is read from its start and no
            // per-vertex tint is applied.
            canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0, null, 0, null);
            canvas.drawBitmapMesh(bitmap2, MESH_WIDTH, MESH_HEIGHT, targetVerts2, 0, null, 0, null);
            canvas.drawBitmapMesh(bitmap3, MESH_WIDTH, MESH_HEIGHT, targetVerts3, 0, null, 0, null);
        }
    }

    /**
     * 重新计算,与初始顶点坐标之差
     */
    private void caclutTargetVerts() {
        // The slot (i * 2 + 1) + MESH_WIDTH * 2 is the y of vertex MESH_WIDTH + i; the check keeps
        // only slots whose rest y equals the middle row's, so the top and bottom rows never move.
        for (int i = 0; i < MESH_WIDTH; ++i) {
            if (centerBitmap + PADDING_HEIGHT == staticVerts[(i * 2 + 1) + MESH_WIDTH * 2]) {
                // x is read from the top row at column i, so the argument is k·x minus the current
                // phase.
                float point = waveNumber * targetVerts[i * 2] - phase;
                // The middle row oscillates around a quarter of the bitmap height plus 10 px: with
                // height 200 and amplitude 30 the base is 200 / 4 + 10 = 60, so y runs from 30 to
                // 90.
                float v = (float) FastMath.sin(point) * waveAmplitude + bitmapHeight / 4 + 10f;
                // The second and third layers subtract a further 0.8 and 1.2 times phase, so they
                // drift at different speeds, and use 0.6 and 0.3 of the amplitude.
                float v2 = (float) FastMath.sin(point - phase * 0.8f) * 0.6f * waveAmplitude + bitmapHeight / 4 + 10f;
                float v3 = (float) FastMath.sin(point - phase * 1.2f) * 0.3f * waveAmplitude + bitmapHeight / 4 + 10f;
                targetVerts[(i * 2 + 1) + MESH_WIDTH * 2] = v;
                targetVerts2[(i * 2 + 1) + MESH_WIDTH * 2] = v2;
                targetVerts3[(i * 2 + 1) + MESH_WIDTH * 2] = v3;
            }
        }
    }

    /**
     * 初始化Verts 与 水平坐标
     */
    private void initVerts() {
        // Without a decoded bitmap there are no sizes to lay out, so the grid is left as
        // allocated.
        if (bitmap == null) {
            return;
        }
        int index = 0;
        for (int y = 0; y <= MESH_HEIGHT; y++) {
            // Integer arithmetic runs before the float conversion; rows land at 0, half height
            // plus PADDING_HEIGHT and full height plus twice PADDING_HEIGHT, e.g. 0, 127 and 254
            // for height 200 and padding 27.
            float fy = bitmapHeight * y / MESH_HEIGHT;
            if (y == 0) {
                fy = 0;
            }
            if (y == 1) {
                fy = fy + PADDING_HEIGHT;
            }

            if (y == 2) {
                fy = fy + PADDING_HEIGHT * 2;
            }
            for (int x = 0; x <= MESH_WIDTH; x++) {
                // Columns spread evenly over the bitmap width, shifted left by autoSize(-200f),
                // about 266 px at density 2, so the mesh starts off the left edge.
                float fx = bitmapWidth * x / MESH_WIDTH + autoSize(-200f);
                staticVerts[index * 2 + 0] = targetVerts[index * 2 + 0] = fx;
                staticVerts[index * 2 + 1] = targetVerts[index * 2 + 1] = fy;
                staticVerts[index * 2 + 0] = targetVerts2[index * 2 + 0] = fx;
                staticVerts[index * 2 + 1] = targetVerts2[index * 2 + 1] = fy;
                staticVerts[index * 2 + 0] = targetVerts3[index * 2 + 0] = fx;
                staticVerts[index * 2 + 1] = targetVerts3[index * 2 + 1] = fy;
                index += 1;
            }
        }
    }

    /**
     * 声音显示
     */
    public void show(boolean isShowWave) {
        mIsShowWave = isShowWave;
        // INIT is entered only before any loud speech and when not already in INIT; from END this
        // is the usual way back in.
        if (!isStart) {
            if (mStatus != Status.INIT) {
                setStatus(Status.INIT);
            } else {
                isStart = false;
                return;
            }
        }
    }
    private DecelerateInterpolator mDecelerateInterpolator;
    
    /**
     * 处理音量
     *
     * @param rst 声音音量大小
     */
    public void onSpeak(int rst) {
        // Quiet input before the first loud sample is dropped; once started, every sample is
        // handled.
        if (rst < ACTIVE_VOL && !isStart) {
            return;
        }
        this.isStart = true;
        // Volumes are lifted and clamped into 5..15 for started input: 4 becomes 7, 2 becomes 5,
        // 20 becomes 15.
        int rst2 = rst;
        if (rst2 <= ACTIVE_VOL) {
            rst2 += 3;
        }
        if (rst2 >= 15) {
            rst2 = 15;
        }
        if (!mIsShowWave) {
            // Without the wave, volume drives the horizontal scale of the INIT image instead.
            if (mStatus != Status.INIT) {
                setStatus(Status.INIT);
                setScaleX(2);
            }
            // The target scale is rst2 / 15 + 1 plus 0.6: volume 15 gives 2.6, volume 7 gives
            // about 2.07.
            maxInitScale = ((float) rst2 / 15) + 1;
            if (mBitmapObjectAnimator != null && mBitmapObjectAnimator.isRunning()) {
                // Cancelling the INIT pulse also fires its end callback, which sets scaleX to 1,
                // so the single-value volume animator starts from that current scale.
                mBitmapObjectAnimator.cancel();
            }
            bitmapAnimation(maxInitScale + 0.6f);

            return;
        }
        onWaveSpeak(rst2);
    }

    private void onWaveSpeak(int rst) {
        if (mStatus != Status.WAVE) {
            setStatus(Status.WAVE);
        }
        // Maps clamped volume to a target amplitude: with a 1200 px tall view mWaveMaxHeight is
        // 120, so volume 15 gives 240 and volume 7 gives 7 * 2 * 120 / 15 = 112.
        int waveHeight = rst * 2 * mWaveMaxHeight / 15;
        if (mWaveAAnimation != null && mWaveAAnimation.isRunning()) {
            mWaveAAnimation.removeAllUpdateListeners(); // 移除掉多余的监听点
            mWaveAAnimation.cancel();
        }
        // The new tween starts from the current waveAmplitude, so the amplitude moves on from
        // where the cancelled one stopped.
        waveAAnimation(waveHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 根据波长，确定sin(x) 中的 w的值
        mWL = w;
        mCenterY = h / 2;
        mWaveMaxHeight = h / 10;
        waveAmplitude = mWaveMaxHeight;
        maxTailLength = w / 3;
        lastRectOffset = w;
        initialize();
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        // After clear only INIT is accepted; every accepted change cancels all running animators
        // before starting the new one.
        if (mStatus == Status.END && status != Status.INIT) {
            return;
        }
        stopAllAnimations();
        switch (status) {
            case INIT: {
                // 初始状态
                initStateBitmap();
                initPaint();
                bitmapAnimation();
                mStatus = Status.INIT;
                break;
            }
            case WAVE: {
                mStatus = Status.WAVE;
                // The volume scale animator has no end listener, so scaleX is reset here.
                setScaleX(1);
                // clear recycles the wave bitmaps, so they are decoded again on each WAVE entry;
                // the vertex grid from the last initialize is reused.
                initWaveBitmaps();
                initPaint();
                wavePhaseAnimation();
                break;
            }
            case FOCUS:
                setScaleX(1);
                intRectPaint();
                focusAnimation();
                mStatus = Status.FOCUS;
                break;
            case LOADING: {
                mStatus = Status.LOADING;
                // 加载状态
                intRectPaint();
                // The loading sweep starts toward the left, so the tail first points right.
                isLeft = true;
                loadingAnimation();
                break;
            }
            // END and any other value only stop the animators and leave mStatus unchanged.
            default: {
                break;
            }
        }
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        // Builds three fill paints with the full-width gradients for the INIT and WAVE states.
        initShader();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mLinearGradient);
        /**
         *  用于设置画笔笔刷样式
         *  Cap.SQUARE    线外切
         *  Cap.BUTT     线内切
         *  Cap.ROUND 圆头
         */
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        /*
         * 用于设置线的连接处样式，为圆弧
         */
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setStyle(Paint.Style.FILL);
        mPaint2.setShader(mLinearGradient2);

        mPaint2.setStrokeCap(Paint.Cap.ROUND);
        mPaint2.setStrokeJoin(Paint.Join.ROUND);
        mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setStyle(Paint.Style.FILL);
        mPaint3.setShader(mLinearGradient3);
        mPaint3.setStrokeCap(Paint.Cap.ROUND);
        mPaint3.setStrokeJoin(Paint.Join.ROUND);
    }

    private void initShader() {
        // Gradients run horizontally across the whole view with stops at 5%, 50% and 100%; CLAMP
        // extends the end colors past the range.
        mLinearGradient = new LinearGradient(0, 0, mWL, 0, colors, floatArray, Shader.TileMode.CLAMP);
        mLinearGradient2 = new LinearGradient(0, 0, mWL, 0, colors2, floatArray, Shader.TileMode.CLAMP);
        mLinearGradient3 = new LinearGradient(0, 0, mWL, 0, colors3, floatArray, Shader.TileMode.CLAMP);
    }

    private void intRectPaint() {
        initShader();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mLinearGradient);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setStyle(Paint.Style.FILL);
        // mStatus is read as it stands when this runs: on FOCUS entry it is still the previous
        // state, on LOADING entry it is already LOADING; in other cases mPaint2 has no shader
        // until an animation frame sets one.
        if (mStatus == Status.WAVE) {
            mPaint2.setShader(mLinearGradient2);
        }
        if (mStatus == Status.LOADING) {
            mPaint2.setShader(mLinearGradient);
        }
        mPaint2.setStrokeCap(Paint.Cap.ROUND);
        mPaint2.setStrokeJoin(Paint.Join.ROUND);
        mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setStyle(Paint.Style.FILL);
        mPaint3.setShader(mLinearGradient3);
        mPaint3.setStrokeCap(Paint.Cap.ROUND);
        mPaint3.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * 波长移动
     */
    private void wavePhaseAnimation() {
        // Phase runs linearly from 0 to 100π in 40 s and restarts; 100π, 180π and 220π, the wrap
        // values for the three layers, are multiples of 2π, so the restart causes no jump.
        mWavePhaseAnimation = ValueAnimator.ofFloat(0, (float) Math.PI * 100);
        mWavePhaseAnimation.setDuration(WAVE_DURATION);
        mWavePhaseAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mWavePhaseAnimation.setInterpolator(mLinearInterpolator);
        // This is the only frame driver in WAVE: the amplitude tween does not invalidate, and its
        // value is picked up on the next phase frame.
        mWavePhaseAnimation.addUpdateListener(animation -> {
            if (mStatus != Status.WAVE) {
                return;
            }
            phase = (float) animation.getAnimatedValue();
            // 根据 phase 来确定 targetVerts 的数值
            caclutTargetVerts();
            // 这个是必须的，调用了才能绘图
            invalidate();
        });
        mWavePhaseAnimation.start();
    }

    /**
     * 声音到轨迹跳跃的动画
     *
     * @param rst 需要跳跃到的位置
     */
    private void waveAAnimation(int rst) {
        // 当前需要的高度
        mWaveAAnimation = ValueAnimator.ofInt((int) waveAmplitude, rst);
        mWaveAAnimation.setDuration(VOICE_DURATION);
        mWaveAAnimation.setInterpolator(mLinearInterpolator1);
        mWaveAAnimation.addUpdateListener(animation -> {
            if (mStatus != Status.WAVE) {
                return;
            }
            waveAmplitude = (int) animation.getAnimatedValue();
        });
        mWaveAAnimation.start();
    }

    private LinearInterpolator mLinearInterpolator1;
    private LinearInterpolator mLinearInterpolator2;
    private LinearInterpolator mLinearInterpolator3;

    /**
     * 根据音量缩放图片的动画
     *
     * @param scaleX 目标横向缩放比例
     */
    private void bitmapAnimation(float scaleX) {
        // A single value makes the animator start from the current scaleX; it restarts every 250
        // ms until cancelled.
        mBitmapObjectAnimator = ObjectAnimator.ofFloat(this, "scaleX", scaleX);
        mBitmapObjectAnimator.setInterpolator(mLinearInterpolator2);
        mBitmapObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBitmapObjectAnimator.setDuration(COMET_DURATION / 8);
        mBitmapObjectAnimator.start();
    }

    private ObjectAnimator mBitmapObjectAnimator;

    /**
     * 初始状态图片的缩放动画
     */
    private void bitmapAnimation() {
        // Pulses the width between 1.5 and 2 times over each 2 s cycle; the end callback also runs
        // on cancel, setting scaleX back to 1.
        mBitmapObjectAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.5f, 2f, 1.5f);
        mBitmapObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBitmapObjectAnimator.setDuration(COMET_DURATION);
        mBitmapObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setScaleX(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mBitmapObjectAnimator.start();
    }

    // 聚焦动画，结束后转入加载状态
    private void focusAnimation() {
        // rectWith is used here as a half-width, shrinking from mWL / 2 - 10 to 15 and then 10
        // with deceleration; the lens spans center ± rectWith.
        mFocusAnimation = ValueAnimator.ofInt((mWL / 2 - 10), 15, 10);
        mFocusAnimation.setDuration(FOCUS_DURATION);
        mFocusAnimation.setInterpolator(mDecelerateInterpolator);
        mFocusAnimation.addUpdateListener(animation -> {
            if (mStatus != Status.FOCUS) {
                return;
            }
            rectWith = (int) animation.getAnimatedValue();
            rectF.left = mWL / 2 - rectWith;
            rectF.right = mWL / 2 + rectWith;
            // These steps run once per frame, not per unit of time: once the half-width is small,
            // OVAL_RATE grows by 0.5 and ovalBackgroundRate by 1 each frame, and the gap shrinks
            // by 2 within its bounds.
            if (rectWith < FOCUS_INT_100 && OVAL_RATE < CIRCLE_OVAL_RATE1) {
                OVAL_RATE += 0.5;
                ovalBackgroundRate += 1;
                if (mRectSpace < FOCUS_INT_100 && mRectSpace > -RECT_SPACE_INT_40) {
                    mRectSpace -= 2;
                }
            } else {
                // While the lens is still wide, OVAL_RATE eases down by 0.2 per frame toward
                // autoSize(4) and the gap and overhang divisor are held at their defaults.
                if (OVAL_RATE > autoSize(4f).intValue()) {
                    OVAL_RATE -= 0.2;
                }
                mRectSpace = autoSize(20f).intValue();
                ovalBackgroundRate = autoSize(10f);
            }
            // Gradients are rebuilt each frame to span only the current lens, so the full color
            // range stays visible as it narrows.
            mLinearGradient = new LinearGradient(rectF.left, 0, rectF.right, 0, colors, floatArray, Shader.TileMode.CLAMP);
            mPaint.setShader(mLinearGradient);
            mLinearGradient2 = new LinearGradient(rectF.left, 0, rectF.right, 0, colors2, floatArray, Shader.TileMode.CLAMP);
            mPaint2.setShader(mLinearGradient2);
            invalidate();
        });
        mFocusAnimation.start();
        // Runs when the focus animation finishes and also when stopAllAnimations cancels it;
        // setStatus then refuses LOADING if clear has already set END.
        mFocusAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rectWith = LOADING_CIRCLE_WITH;
                mRectSpace = 0;
                setStatus(Status.LOADING);
            }
        });
    }

    /**
     * 加载动画
     */
    private void loadingAnimation() {
        // rectWith is now the full dot width and the gap is dropped, so the lens sizes from focus
        // do not carry over.
        rectWith = LOADING_CIRCLE_WITH;
        mRectSpace = 0;
        // Keyframes are evenly timed but uneven in distance, so the center-to-edge legs move at
        // half the speed of the edge-to-edge leg: at width 1080 each leg takes about 667 ms.
        mLoadingAnimation = ValueAnimator.ofInt(mWL / 2, 0, mWL, mWL / 2);
        mLoadingAnimation.setDuration(COMET_DURATION);
        mLoadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mLoadingAnimation.setInterpolator(mLinearInterpolator3);
        mLoadingAnimation.addUpdateListener(animation -> {
            if (mStatus != Status.LOADING) {
                return;
            }
            rectWith = LOADING_CIRCLE_WITH;
            mRectSpace = 0;
            rectOffset = (int) animation.getAnimatedValue();
            rectF.left = rectOffset;
            rectF.right = rectOffset + rectWith;
            rectF2.left = rectF.left;
            rectF2.right = rectF.right;
            // The starting lastRectOffset is the view width, so the first frame counts as moving
            // left; moving left puts the tail on the right.
            if (lastRectOffset >= rectOffset) {
                isLeft = true;
                float currentX = rectF.left;
                float middleX = mWL / 2;
                // Tail length is maxTailLength * (1 - |mWL/2 - x| / (mWL/2)): full at the center,
                // zero at either edge, e.g. half length at x = 270 in a 1080 px view.
                float deltaViewX = Math.abs(middleX - currentX);
                float rateIn = deltaViewX / middleX;
                float rateOut = 1 - rateIn;
                tailWidth = maxTailLength * rateOut;
                rectF2.right = rectF2.right + tailWidth;
                mLinearGradient = new LinearGradient(rectF.left, 0, rectF.right, 0, new int[]{Color.parseColor("#eb4c89"), Color.parseColor("#eb4c89"), Color.parseColor("#eb4c89")}, floatArray, Shader.TileMode.CLAMP);
                mPaint.setShader(mLinearGradient);
                mLinearGradient2 = new LinearGradient(rectF2.left, 0, rectF2.right, 0, colors, floatArray, Shader.TileMode.CLAMP);
                mPaint2.setShader(mLinearGradient2);
            } else {
                isLeft = false;
                float currentX = rectF.left;
                float maxOffsetX = mWL / 2;

                float deltaViewX = Math.abs(maxOffsetX - currentX);
                float rateIn = deltaViewX / maxOffsetX;
                float rateOut = 1 - rateIn;
                tailWidth = maxTailLength * rateOut;

                rectF2.left = rectF2.left - tailWidth;
                mLinearGradient = new LinearGradient(rectF.left, 0, rectF.right, 0, new int[]{Color.parseColor("#266eff"), Color.parseColor("#266eff"), Color.parseColor("#266eff")}, floatArray, Shader.TileMode.CLAMP);
                mPaint.setShader(mLinearGradient);
                mLinearGradient2 = new LinearGradient(rectF2.left, 0, rectF2.right, 0, colors,new float[]{0.05f,0.50f,1.0f}, Shader.TileMode.CLAMP);
                mPaint2.setShader(mLinearGradient2);
             }
             // Once the tail is no longer than the dot, near the edges, the head shows the full
             // three-color gradient instead of a single color.
             if(tailWidth <= rectWith){
                mLinearGradient = new LinearGradient(rectF.left, 0, rectF.right, 0, colors, floatArray, Shader.TileMode.CLAMP);
                mPaint.setShader(mLinearGradient);
            }
            lastRectOffset = rectOffset;
            invalidate();
        });
        mLoadingAnimation.start();
    }

    /**
     * 移除所有的动画
     */
    private void stopAllAnimations() {
        // Only running animators are cancelled and dropped; finished ones keep their references
        // until replaced.
        if (mWavePhaseAnimation != null && mWavePhaseAnimation.isRunning()) {
            mWavePhaseAnimation.cancel();
            mWavePhaseAnimation = null;
        }

        if (mWaveAAnimation != null && mWaveAAnimation.isRunning()) {
            mWaveAAnimation.cancel();
            mWaveAAnimation = null;
        }

        if (mFocusAnimation != null && mFocusAnimation.isRunning()) {
            mFocusAnimation.cancel();
            mFocusAnimation = null;
        }

        if (mLoadingAnimation != null && mLoadingAnimation.isRunning()) {
            mLoadingAnimation.cancel();
            mLoadingAnimation = null;
        }

        if (mBitmapObjectAnimator != null && mBitmapObjectAnimator.isRunning()) {
            mBitmapObjectAnimator.cancel();
            mBitmapObjectAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 根据类型绘制不同的图形
        try {
            // Any Throwable from drawing is printed rather than thrown out of onDraw.
            switch (mStatus) {
                case INIT: {
                    drawBitmap(canvas);
                    break;
                }
                case WAVE: {
                    drawBitmapMesh(canvas);
                    break;
                }
                case FOCUS: {
                    drawFocus(canvas);
                    break;
                }
                case LOADING: {
                    drawLoading(canvas);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The tail is a triangle from the dot's vertical edge, rectHeight tall, to a tip on the center
     * line; the tip is rectF2's right end when moving left and its left end otherwise.
     */
    private void drawLoading(Canvas canvas) {
        if (isLeft) {
            mPath2.reset();
            mPath2.moveTo(rectF.left, mCenterY + rectHeight / 2);
            mPath2.lineTo(rectF2.right, mCenterY);
            mPath2.lineTo(rectF.left, mCenterY - rectHeight / 2);
            mPath2.close();
            canvas.drawPath(mPath2, mPaint2);
        } else {
            mPath2.reset();
            mPath2.moveTo(rectF.left, mCenterY + rectHeight / 2);
            mPath2.lineTo(rectF2.left, mCenterY);
            mPath2.lineTo(rectF.left, mCenterY - rectHeight / 2);
            mPath2.close();
            canvas.drawPath(mPath2, mPaint2);
        }
        // The dot is centered on rectF.left, not on the middle of rectF, and uses the tail's
        // paint.
        canvas.drawCircle(rectF.left, mCenterY, LOADING_CIRCLE_WITH/2, mPaint2);
    }

    private void drawBitmap(Canvas canvas) {
        // Scales mInitBitmap into mDestRect; the pulsing width comes from the view's scaleX, not
        // from this draw.
        canvas.drawBitmap(mInitBitmap, null, mDestRect, mPaint);
    }

    private void drawFocus(Canvas canvas) {
        mPath.reset();
        mPath.moveTo(rectF.left, mCenterY);
        // Both control points sit rectHeight / 2 off the center line, so each cubic curve peaks at
        // three quarters of that: with rectHeight 33 the offset is 16 and the bulge about 12 px.
        mPath.cubicTo(rectF.left + rectWith / OVAL_RATE, mCenterY - rectHeight / 2, rectF.right - rectWith / OVAL_RATE, mCenterY - rectHeight / 2, rectF.right, mCenterY);
        mPath.moveTo(rectF.left, mCenterY);
        mPath.cubicTo(rectF.left + rectWith / OVAL_RATE, mCenterY + rectHeight / 2, rectF.right - rectWith / OVAL_RATE, mCenterY + rectHeight / 2, rectF.right, mCenterY);

        mPath2.reset();
        // The back lens shares the control points but its ends reach (mWL * 1.2 - 2 * rectWith) /
        // ovalBackgroundRate + mRectSpace past the front lens: 1080 px wide, half-width 15,
        // divisor 13 and gap 27 give about 124 px.
        mPath2.moveTo((rectF.left) - (mWL * 1.2f - rectWith * 2) / (ovalBackgroundRate) - mRectSpace, mCenterY);
        mPath2.cubicTo(rectF.left + (rectWith) / OVAL_RATE, mCenterY - rectHeight / 2, rectF.right - rectWith / OVAL_RATE, mCenterY - rectHeight / 2, rectF.right + (mWL * 1.2f - rectWith * 2) / (ovalBackgroundRate) + mRectSpace, mCenterY);
        mPath2.moveTo((rectF.left) - (mWL * 1.2f - rectWith * 2) / (ovalBackgroundRate) - mRectSpace, mCenterY);
        mPath2.cubicTo(rectF.left + (rectWith) / OVAL_RATE, mCenterY + rectHeight / 2, rectF.right - rectWith / OVAL_RATE, mCenterY + rectHeight / 2, rectF.right + (mWL * 1.2f - rectWith * 2) / (ovalBackgroundRate) + mRectSpace, mCenterY);

        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(mPath2, mPaint2);
    }
    private Float autoSize(Float pxValue) {
        // Design values are scaled as v / 1.5 * density + 0.5; at density 3, 100 gives 200.5,
        // which intValue callers truncate to 200.
        return dp2px(pxValue/1.5f);
    }

    private Float dp2px(Float dpValue) {
        final float scale = this.mContext.getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases bitmaps and animators when the view leaves its window.
        super.onDetachedFromWindow();
        clear();
    }

    public void hide() {
        // After this setStatus refuses every state but INIT, so onSpeak in wave mode shows nothing
        // until show or another INIT entry.
        clear();
    }

    private void clear() {
        // END is set before the animators are cancelled, so their update listeners and the focus
        // end callback see END and do nothing.
        mStatus = Status.END;
        isStart = false;
        if (mInitBitmap != null) {
            // Fields are nulled after recycling, so initStateBitmap and init decode them again
            // later.
            mInitBitmap.recycle();
            mInitBitmap = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (bitmap2 != null) {
            bitmap2.recycle();
            bitmap2 = null;
        }
        if (bitmap3 != null) {
            bitmap3.recycle();
            bitmap3 = null;
        }

        stopAllAnimations();
        waveAmplitude = mWaveMaxHeight;
    }
}
