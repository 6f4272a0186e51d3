/*
 * A LinearLayout that keeps the configured view it came from. It applies the common binds through
 * PropertyUtils and hands each event, with that data, to ActionUtils. The focus frame flag starts
 * false and is only stored here for callers to query.
 */
package ipanel.join.widget;

import android.content.Context;
import android.util.AttributeSet;

import ipanel.join.configuration.View;

/**
 * A {@link android.widget.LinearLayout} that can be created from a configured {@link View}.
 */
public class LinearLayout extends android.widget.LinearLayout implements IConfigView {
    private View mData;
    private boolean mShowFocusFrame = false;

    public LinearLayout(Context context) {
        super(context);
    }

    public LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the constructor that ScreenFragment.createView finds by reflection. The context-only
     * and XML constructors leave mData null, so an action then finds no bind.
     */
    public LinearLayout(Context context, View data) {
        super(context);
        mData = data;
        PropertyUtils.setCommonProperties(this, data);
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
