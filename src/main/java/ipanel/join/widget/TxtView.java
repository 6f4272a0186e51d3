/*
 * A TextView built from a configured view. After the common binds it applies the text, colour and
 * size binds, each only when present, and it routes events to ActionUtils as the layout widgets
 * do. The only constructor takes (Context, View), which is the one ScreenFragment.createView looks
 * for.
 */
package ipanel.join.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;

/**
 * A TextView created from a configured {@link View}: binds "text", "textColor" and "textSize"
 * (pixels) besides the common ones.
 */
public class TxtView extends TextView implements IConfigView {
    public static final String PROP_TEXT = "text";
    public static final String PROP_TEXT_COLOR = "textColor";
    public static final String PROP_TEXT_SIZE = "textSize";

    private View mData;
    private boolean mShowFocusFrame = false;

    public TxtView(Context context, View data) {
        super(context);
        mData = data;
        PropertyUtils.setCommonProperties(this, data);
        // data must not be null here: setCommonProperties returns early on null, but this line
        // calls it directly.
        Bind b = data.getBindByName(PROP_TEXT);
        if (b != null) {
            setText(b.getValue().getvalue());
        }
        b = data.getBindByName(PROP_TEXT_COLOR);
        if (b != null) {
            // Using PropertyUtils.parseColor means the "0x" form works here as it does for
            // backgroundColor.
            setTextColor(PropertyUtils.parseColor(b.getValue().getvalue()));
        }
        b = data.getBindByName(PROP_TEXT_SIZE);
        if (b != null) {
            // COMPLEX_UNIT_PX takes the number as raw pixels, so "24" is 24 px whatever the screen
            // density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(b.getValue().getvalue()));
        }
    }

    @Override
    public View getViewData() {
        return mData;
    }

    @Override
    public void onAction(String eventType) {
        ActionUtils.handleAction(this, mData, eventType);
    }

    @Override
    public boolean showFocusFrame() {
        return mShowFocusFrame;
    }

    @Override
    public void setShowFocusFrame(boolean show) {
        mShowFocusFrame = show;
    }
}
