package ipanel.join.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.melsadex.android.widget.ScrollTextView;

/**
 * The scrolling text of configured layouts; subclasses read their data and binds themselves.
 */
public class ScrollTxtView extends ScrollTextView {

    public ScrollTxtView(Context context) {
        super(context);
    }

    public ScrollTxtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
