/*
 * A RelativeLayout that keeps the configured view it was built from. It applies the common binds
 * through PropertyUtils and passes events, with that data, to ActionUtils. The focus frame flag
 * starts false and is only kept here for others to read.
 */
package ipanel.join.widget;

import android.content.Context;
import android.util.AttributeSet;

import ipanel.join.configuration.View;

/**
 * A {@link android.widget.RelativeLayout} that can be created from a configured {@link View}.
 */
public class RelativeLayout extends android.widget.RelativeLayout implements IConfigView {
    private View mData;
    private boolean mShowFocusFrame = false;

    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the constructor that reflection in ScreenFragment.createView uses. The XML
     * constructors leave mData null, so onAction then has no bind to run.
     */
    public RelativeLayout(Context context, View data) {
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
