/*
 * A `TextView` that picks one of three style maps, normal, select or focus, from its drawable
 * state and applies it through `setTextStyle`. Each time text, padding, size, style or layout
 * changes, it sends a new `IPNTextLocalData` snapshot for its React id to `UIManagerModule`. When
 * it takes its state from its parent, it also keeps its own selected flag matched to that state,
 * so marquee text scrolls while highlighted.
 */
package com.melsadex.join.rn.api.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.UIManagerModule;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.util.Locale;

public class IPNTextView extends TextView{
	private ReadableMap normal;
    private ReadableMap select;
    private ReadableMap focus;
    private ReadableMap current;
	public IPNTextView(Context ctx) {
		super(ctx);
	}
	@Override
	protected void drawableStateChanged(){
		super.drawableStateChanged();
		int[] state=getDrawableState();
		ReadableMap next=null;
        boolean selected=false;
		if (state!=null){
			// Focused always wins, and selected is used only if focus has not been picked. For
			// example, state [selected, focused] gives focus. If focused has a null focus map and
			// selected is also set, select is used. With no match, normal is used.
			for (int i : state) {
                if (i==android.R.attr.state_focused){
                    selected=true;
                    next=focus;
                }else if (i==android.R.attr.state_selected){
                    selected=true;
                    if (next==null){
                        next=select;
                    }
                }
            }
		}
        if (next==null){
            next=normal;
        }
        // The selected flag follows the state only when the state is the parent's; in the view's
        // own state the flag it set on focus would stay and keep the select style.
        boolean nextSelect=selected;
        // The step is skipped only when a style is already applied and no map fits this state. The
        // old style then stays.
        if (current==null||next!=null) {
            //只更新状态
            if (getEllipsize()==TextUtils.TruncateAt.MARQUEE&&isDuplicateParentStateEnabled()){
                setSelected(nextSelect);//考虑高亮状态文本
            }
            if (current != next) {
                // Gravity is set to none before the style is applied and put back when the style
                // has no "gravity" key. So gravity changes only through a style that names one.
                int initGravity = getGravity();
                setGravity(Gravity.NO_GRAVITY);//防止更新布局
                setTextStyle(next);
                if (next==null||!next.hasKey("gravity")){
                    setGravity(initGravity);
                }
                int gravity=getGravity();
                if (initGravity!=gravity){
                    // The posted reset goes through none first, so the final `setGravity` is a
                    // real change and is applied again on a later loop pass.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            //就设置gravity,会触发重新布局
                            setGravity(Gravity.NO_GRAVITY);
                            setGravity(gravity);
                        }
                    });
                }
            }
        }
        //主要有跑马灯需要选中状态，边缘滑动到尽头一下，才能触发marquee 跑马灯。
       post(new Runnable() {
           @Override
           public void run() {
               if (isDuplicateParentStateEnabled()){
                   setSelected(nextSelect);//考虑高亮状态文本
               }
           }
       });

    }

	public void setFocusStyle(ReadableMap o) {
		focus=o;
        // Each setter runs the state choice again, so a new map shows at once if it fits the
        // current state.
        drawableStateChanged();
	}
    public void setNormalStyle(ReadableMap o){
        normal=o;
        drawableStateChanged();
    }

    public void setSelectStyle(ReadableMap o) {
        select=o;
        drawableStateChanged();
    }

    public ReadableMap getCurrent(){
        return current;
    }

    public void setTextStyle(ReadableMap o){
        // The check compares object identity. Passing the same map object again does nothing, even
        // if its contents have changed.
        if (current==o){
            return;
        }
        current=o;
        // A null style only turns off ellipsizing. Every other setting stays as the last style
        // left it.
        if (o==null){
            setEllipsize(null);
        }else {
            // These defaults are applied whenever their keys are missing: no line limit, marquee
            // repeat of 3, no added spacing, multiplier 1, and no width limit. Text, size, gravity
            // and alpha keep their earlier values when their keys are missing.
            TextUtils.TruncateAt ellipsize=null;
            int lineMax=Integer.MAX_VALUE;
            int marqueeRepeat=3;
            int lineMin=0;
            int minWidth=0;
            int maxWidth=Integer.MAX_VALUE;
            boolean mEms=false;
            float lineSpace=0;
            float lineMult=1.f;
            if (o.hasKey("truncate")){
                String es=o.getString("truncate");
                int repeat;
                if (es!=null){
                    // The name is upper-cased to match the enum, so "end" becomes END and
                    // "marquee" becomes MARQUEE. An unknown name throws IllegalArgumentException.
                    ellipsize=TextUtils.TruncateAt.valueOf(es.toUpperCase(Locale.ROOT));
                }
                // "marquee_repeat" is read only when "truncate" is present.
                if (o.hasKey("marquee_repeat")){
                    repeat=o.getInt("marquee_repeat");
                    marqueeRepeat=repeat;
                }
            }
            if (o.hasKey("lines")) {
                int lines = o.getInt("lines");
                // "lines" sets both the minimum and the maximum. A value of 1 also turns on
                // single-line mode below.
                lineMax = lines;
                lineMin = lines;
            }
            //行间距
            if (o.hasKey("line_space")) {
                lineSpace=SysUtils.dp2px((float)o.getDouble("line_space"));
            }
            //行间距乘法
            if (o.hasKey("line_mult")) {
                lineMult=(float)o.getDouble("line_mult");
            }
            if (o.hasKey("min_width")) {
                minWidth=SysUtils.dp2px(o.getInt("min_width"));
            }
            if (o.hasKey("max_width")) {
                maxWidth=SysUtils.dp2px(o.getInt("max_width"));
            }

            // Either ems key switches both bounds to `setMinEms` and `setMaxEms`. A bound without
            // its own ems key keeps the value already in it.
            if (o.hasKey("min_ems")) {
                minWidth = o.getInt("min_ems");
                mEms=true;
            }
            if (o.hasKey("max_ems")) {
                maxWidth = o.getInt("max_ems");
                mEms=true;
            }

            if (o.hasKey("text")) {
                String txt=o.getString("text");
                StringConfig.setHtmlText(this,txt);
            }

            //字体大小
            if (o.hasKey("size")) {
                //设定字体大小，单位为dp
                setTextSize(TypedValue.COMPLEX_UNIT_DIP,o.getInt("size"));
            }

            //对齐
            if (o.hasKey("gravity")){
                int gravity= ThemeWidgetBuilder.parseGravity(o.getString("gravity"));
                setGravity(gravity);
            }

            //透明度
            if (o.hasKey("alpha")) {
                float alpha=(float)o.getDouble("alpha");
                setAlpha(alpha);
            }

            //加粗
            if (o.hasKey("bold")){
                // Bold, strike and skew are reset to off when their keys are missing, so one
                // style's decoration never carries over into the next.
                boolean bold=o.getBoolean("bold");
                getPaint().setFakeBoldText(bold);
            }else {
                getPaint().setFakeBoldText(false);
            }
            //删除线
            if (o.hasKey("strike")){
                boolean squiggly=o.getBoolean("strike");
                getPaint().setStrikeThruText(squiggly);
            }else {
                getPaint().setStrikeThruText(false);
            }

            //文字横向倾斜
            if (o.hasKey("skewX")){
                float skewX=(float)o.getDouble("skewX");
                getPaint().setTextSkewX(skewX);
            }else {
                getPaint().setTextSkewX(0);
            }

            setEllipsize(ellipsize);
            setMarqueeRepeatLimit(marqueeRepeat);
            // Single-line mode is on only when min and max are both 1.
            setSingleLine(lineMin==lineMax&&lineMax==1);
            setMinLines(lineMin);
            setMaxLines(lineMax);
            setLineSpacing(lineSpace,lineMult);
            if (mEms){
                //单位有区别
                setMinEms(minWidth);
                setMaxEms(maxWidth);//单位不一样的
            }else {
                setMaxWidth(maxWidth);
                setMinWidth(minWidth);
            }

        }
        // A snapshot is sent even for a null style, since the ellipsize change can change the
        // size.
        onContentSizeChange();
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Each layout pass sends a fresh snapshot with the laid-out state.
        onContentSizeChange();
    }



    @Override
public void setPadding (int left, int top, int right, int bottom){
        super.setPadding(left,top,right,bottom);
        onContentSizeChange();
    }


    @Override
    public void setText(CharSequence text, BufferType type){
        super.setText(text,type);
        onContentSizeChange();
    }

    @Override
    public void setTextSize(float textSp){
        super.setTextSize(textSp);
        onContentSizeChange();

    }

    private void onContentSizeChange() {
        int id = getId();
        // A view without a React id, including one still being built by the `TextView`
        // constructor, sends nothing.
        if (id <= 0) {
            return;
        }
        ReactContext reactContext = UIManagerHelper.getReactContext(this);

        // A new snapshot is made on every call from setText, setPadding, setTextSize, layout and
        // setTextStyle.
        IPNTextLocalData localData=new IPNTextLocalData(this);
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        // This needs the context found for the view to give back a `UIManagerModule`.
        uiManager.setViewLocalData(id,localData);
    }

}
