package com.melsadex.join.rn.api.view;

import android.util.TypedValue;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.MeasureUtil;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;

/**
 * Registered to JavaScript as "IPNText". The text view posts its state (IPNTextLocalData) to its
 * shadow node, which measures a copy of the view with it, so layout follows the state styles.
 */
public class IPNTextViewManager extends BaseViewManager<IPNTextView, IPNTextViewManager.IPNTextShadowNode> {
    public static final String TAG = "IPNText";
    ReactApplicationContext reactAppCtx;

    public IPNTextViewManager(ReactApplicationContext rctx) {
        reactAppCtx = rctx;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected IPNTextView createViewInstance(ThemedReactContext context) {
        IPNTextView view = new IPNTextView(context);
        // The styles follow the focused or selected state of the parent.
        view.setDuplicateParentStateEnabled(true);
        return view;
    }

    @Override
    public IPNTextShadowNode createShadowNodeInstance() {
        return new IPNTextShadowNode();
    }

    @Override
    public Class<IPNTextShadowNode> getShadowNodeClass() {
        return IPNTextShadowNode.class;
    }

    @Override
    public void updateExtraData(IPNTextView view, Object extraData) {
    }

    @ReactProp(name = "text")
    public void setText(IPNTextView view, String text) {
        view.setText(text);
    }

    @ReactProp(name = "color", customType = "Color")
    public void setColor(IPNTextView view, Integer color) {
        if (color != null) {
            view.setTextColor(color);
        }
    }

    /**
     * In dp, like the "size" of the styles.
     */
    @ReactProp(name = "fontSize")
    public void setFontSize(IPNTextView view, float size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    @ReactProp(name = "normalStyle")
    public void setNormalStyle(IPNTextView view, ReadableMap style) {
        view.setNormalStyle(style);
    }

    @ReactProp(name = "focusStyle")
    public void setFocusStyle(IPNTextView view, ReadableMap style) {
        view.setFocusStyle(style);
    }

    @ReactProp(name = "selectStyle")
    public void setSelectStyle(IPNTextView view, ReadableMap style) {
        view.setSelectStyle(style);
    }

    @ReactProp(name = "native_visibility")
    public void setNativeVisibility(IPNTextView view, int visibility) {
        view.setVisibility(visibility);
    }

    public static class IPNTextShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
        private IPNTextView measureView;
        private IPNTextLocalData localData;

        public IPNTextShadowNode() {
            setMeasureFunction(this);
        }

        @Override
        public void setThemedContext(ThemedReactContext themedContext) {
            super.setThemedContext(themedContext);
            measureView = new IPNTextView(themedContext);
            measureView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void setLocalData(Object data) {
            if (data instanceof IPNTextLocalData) {
                localData = (IPNTextLocalData) data;
                dirty();
            }
        }

        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
            if (localData != null) {
                localData.apply(measureView);
            }
            measureView.measure(MeasureUtil.getMeasureSpec(width, widthMode), MeasureUtil.getMeasureSpec(height, heightMode));
            return YogaMeasureOutput.make(measureView.getMeasuredWidth(), measureView.getMeasuredHeight());
        }
    }
}
