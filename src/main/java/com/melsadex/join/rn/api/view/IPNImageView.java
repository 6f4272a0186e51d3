/*
 * Shows an image for React Native from a `source` map and can round its corners. `setSource` can
 * first put in a theme default. It then uses a state drawable built from the map right away, or
 * hands a fetch task to the shared `ImageFetcher`. Any drawable is stretched to the view's full
 * size. The view measures itself from the drawable's intrinsic size. `setRadius` picks how corners
 * are cut: an outline clip on API 21+ when `outline` is 1, or else a mask path that `draw` paints
 * with the xfermode `setRadius` chose. React `ImageLoadEvent`s go out only while
 * `shouldNotifyLoadEvents` is true.
 */
package com.melsadex.join.rn.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.image.ImageLoadEvent;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.rn.RNApplication;
import com.melsadex.join.rn.util.JsonConvert;

public class IPNImageView extends BgImgView  {
    public static final String TAG ="IPNImage";
    /**
     * Masks the corners in `draw`. Its xfermode is set only in `setRadius`: DST_OUT erases what
     * the path covers, and DST_IN keeps only what it covers.
     */
    private final Paint mClipPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The clip path and rect are reused on each draw, so no new objects are made for the rounded
     * shape.
     */
    private final Path clipPath=new Path();
    private final RectF rect=new RectF();
    /**
     * The radius is used as given, with no unit change. A value of zero or less turns all corner
     * rounding off.
     */
    private float radius;
    public boolean enableHardwareLayer=(BusinessConfig.sCornerLayerType==1);//圆角是否开启硬件加速
    /**
     * Any value other than 1 makes the view use the layer mask path, even on API 21+.
     */
    public int outline=1;//圆角是否使用 outline
    /**
     * A value of 1 picks the corner-difference path with DST_OUT from API 19 on. Above API 27 that
     * path is used whatever this holds. `setRadius` and `draw` must see the same value, since the
     * xfermode and the path shape are paired.
     */
    public int cornerClipType= BusinessConfig.sCornerClipType;
    /**
     * The source is kept so that `setSourceReleased(false)` can load it again.
     */
    private ReadableMap source;
    public boolean shouldNotifyLoadEvents =false;

    public IPNImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // While the current drawable is not valid, the last working one still sets the size. With
        // neither, the view measures 0 by 0 whatever the spec says.
        Drawable drawable=isValidDrawable()?workingDrawable:lastWorkingDrawable;
        if (drawable!=null){
            width=drawable.getIntrinsicWidth();
            height=drawable.getIntrinsicHeight();
            width = Math.max(width, getSuggestedMinimumWidth());
            height = Math.max(height, getSuggestedMinimumHeight());
            // For example, an intrinsic width of 200 under AT_MOST 150 resolves to 150 with the
            // too-small state bit set, and under EXACTLY 300 it resolves to 300.
            width = resolveSizeAndState(width, widthMeasureSpec, 0);
            height = resolveSizeAndState(height, heightMeasureSpec, 0);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void draw(Canvas canvas){
        // The mask is drawn only when there is a radius and no outline clipping is in use.
        // Otherwise the outline, or nothing, shapes the view.
        if (radius>0&&(Build.VERSION.SDK_INT<21||!supportOutline())){
            int left=0,top=0,right=getWidth(),bottom=getHeight();
            // `saveLayer` gives an offscreen buffer, so the xfermode acts only on this view's
            // pixels and not on what lies under it. `restoreToCount` then puts the result back
            // onto the canvas.
            int cornerSave=canvas.saveLayer(left,top,right,bottom,null,Canvas.ALL_SAVE_FLAG);
            //保存透明层
            super.draw(canvas);
            //先画视图,然后画圆角,在svae 和 restore 里面的都是会生效的
            clipPath.reset();
            rect.set(left,top,right,bottom);
            clipPath.addRoundRect(rect,radius,radius, Path.Direction.CW);
            //裁剪Path,我们只绘制 clip path内的内容
            if (Build.VERSION.SDK_INT>27||(cornerClipType==1&&Build.VERSION.SDK_INT>=19)){
                Path path = new Path();
                path.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);
                // Taking the rounded rect away from the full rect leaves the four corner pieces,
                // and DST_OUT then clears them.
                path.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(path, mClipPaint);
            }else{
                // DST_IN with the rounded rect keeps only the pixels inside it, which gives the
                // same corners by the other route.
                canvas.drawPath(clipPath,mClipPaint);
            }
            canvas.restoreToCount(cornerSave);
        }else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed,int left,int top,int right,int bottom){
        super.onLayout(changed,left,top,right,bottom);
        // Bounds are set to the whole view, so the image fills it and its aspect ratio is ignored.
        if (workingDrawable!=null){//强制充满图片
            workingDrawable.setBounds(0,0,getWidth(),getHeight());
        }

    }
    @Override
    public void setDrawable(String key,Drawable drawable){
        super.setDrawable(key,drawable);
        // A drawable that arrives after layout, for example from a finished fetch, would miss the
        // bounds that `onLayout` sets. So they are applied here as well.
        if (workingDrawable!=null){//强制充满图片
            workingDrawable.setBounds(0,0,getWidth(),getHeight());
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // The outline route does not touch the layer type or the paint. The mask route below does
        // not set the outline provider.
        if (supportOutline()){
            setupOutline();
        }else {
            setLayer();//按配置开启硬件加速
            //圆角矩形的方式
            if (Build.VERSION.SDK_INT>27||(cornerClipType==1&&Build.VERSION.SDK_INT>=19)){
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }else {
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            // Drawing stays on when there is a radius or a background, so `draw` still runs and
            // can apply the mask.
            setWillNotDraw(getBackground()==null&&radius<=0);
            invalidate();
        }
    }

    private void setupOutline(){
        if (Build.VERSION.SDK_INT>=21){
            if (radius>0){
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The radius and the view size are read each time the outline is queried,
                        // so later size changes get a matching outline.
                        outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),radius);
                    }
                });
                setClipToOutline(true);
            }else {
                setOutlineProvider(null);
                setClipToOutline(false);
            }
        }


    }

    private boolean supportOutline(){
        return Build.VERSION.SDK_INT>=21&&outline==1;
    }
    public void setLayer(){
        // A hardware layer is used only when the config enables it and a radius exists. In every
        // other case any layer is removed.
        if (enableHardwareLayer&&radius>0){
            setLayerType(View.LAYER_TYPE_HARDWARE,null);

        }else {
            setLayerType(View.LAYER_TYPE_NONE,null);
        }
    }

    public void setSource(ReadableMap source){
        this.source=source;
        // A null source clears the shown images but stays stored, so releasing and restoring keeps
        // it null.
        if (source==null){
            clearDrawables();
        }else {
            int reactId=getId();
            // The dispatcher is looked up by the view's id. It may be null, and every dispatch
            // below checks for that. The context must be a `ReactContext` for the cast to work.
            EventDispatcher mEventDispatcher= UIManagerHelper.getEventDispatcherForReactTag((ReactContext) getContext(), reactId);
            //判断默认
            if (source.hasKey("default")){
                String def = source.getString("default");
                // "theme", in any letter case, always uses the static poster default. Any other
                // value is looked up in the theme as an image or gradient name.
                if ("theme".equalsIgnoreCase(def)) {
                    setDrawable(null, StaticResources.getPosterDefault());//强制使用默认海报图片，存在非动态资源的情况
                } else {
                    Drawable drawable = ThemeManager.forContext(getContext()).syncGetImgOrGradient(def);
                    setDrawable(null, drawable);
                }

                if (shouldNotifyLoadEvents&&mEventDispatcher!=null) {
                    // The onLoad event for the default carries the default's name as its source
                    // string.
                    notifyOnLoad(mEventDispatcher,  def);
                }
            }

            // A drawable built at once from the source replaces the default. Only when none is
            // built does an async fetch start. If there is no task either, the default, if any,
            // stays.
            Drawable drawable=JSResUtils.toStateDrawable(getContext(),source);

            if (drawable != null) {
                setDrawable(null, drawable);
                if (shouldNotifyLoadEvents&&mEventDispatcher!=null) {
                    //source，这个存在直接转成字符串的情况
                    notifyOnLoad(mEventDispatcher, JsonConvert.reactToGson(source).toString());
                }
            }else {
                //获取图片请求任务
                ImageFetchTask task=JSResUtils.toLoadTask(source);
                if (task!=null){
                    if (shouldNotifyLoadEvents&&mEventDispatcher!=null) {
                        mEventDispatcher.dispatchEvent(new ImageLoadEvent(reactId, ImageLoadEvent.ON_LOAD_START));
                    }
                    RNApplication app= RNApplication.sMe;
                    ImageFetcher fetcher = app.getReactNativeHost().getImgFetcher();
                    // Listeners are attached only when events are on. Only the two task types
                    // checked below report results. Status 0 sends onLoad with the first image URL
                    // and then onLoadEnd. Any other status sends onError with the status number as
                    // text.
                    if (shouldNotifyLoadEvents&&mEventDispatcher!=null) {
                        // 预加载不需要通知事件的
                        if (task instanceof BaseImageFetchTask) {
                            ((BaseImageFetchTask) task).setListener(s -> {
                                if (s == 0) {
                                    notifyOnLoad(mEventDispatcher, task.getImageUrl(0));
                                    mEventDispatcher.dispatchEvent(new ImageLoadEvent(reactId, ImageLoadEvent.ON_LOAD_END));
                                } else {
                                    // 加载失败的
                                    mEventDispatcher.dispatchEvent(new ImageLoadEvent(reactId, ImageLoadEvent.ON_ERROR, true, "" + s));
                                }
                            });
                        } else if (task instanceof StateListImageFetchTask) {
                            ((StateListImageFetchTask) task).setListener(s -> {
                                if (s == 0) {
                                    notifyOnLoad(mEventDispatcher, task.getImageUrl(0));
                                    mEventDispatcher.dispatchEvent(new ImageLoadEvent(reactId, ImageLoadEvent.ON_LOAD_END));
                                } else {
                                    // 加载失败的
                                    mEventDispatcher.dispatchEvent(new ImageLoadEvent(reactId, ImageLoadEvent.ON_ERROR, true, "" + s));
                                }
                            });
                        }
                    }

                    // The task goes to the fetcher held by the app's React Native host, found
                    // through the static `RNApplication.sMe`.
                    fetcher.loadDrawable(task,this);
                }
            }

        }
    }

    private void notifyOnLoad(EventDispatcher mEventDispatcher,String source){
        if (shouldNotifyLoadEvents&&mEventDispatcher!=null) {
            // onLoad reports the current drawable's intrinsic size. If there is no drawable, no
            // event is sent. The flag is checked again, so callers need not check it.
            Drawable dd = getDrawable(null);
            if (dd != null) {
                mEventDispatcher.dispatchEvent(new ImageLoadEvent(getId(), ImageLoadEvent.ON_LOAD, source, dd.getIntrinsicWidth(), dd.getIntrinsicHeight()));
            }
        }
    }

    //真正释放图片资源
    public void setSourceReleased(boolean sourceRelease) {
        // Releasing frees the drawables but keeps `source`. Restoring runs `setSource` again in
        // full, which can fetch again and send the load events again.
        if (sourceRelease) {
            clearDrawables();
        } else {
            setSource(source);
        }
    }
}
