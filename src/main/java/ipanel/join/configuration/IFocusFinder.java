package ipanel.join.configuration;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view that takes focus next when it moves in a direction inside a root.
 */
public interface IFocusFinder {
    /**
     * @param focused the focused view, or null to enter root from its edge
     * @param direction View.FOCUS_LEFT, FOCUS_UP, FOCUS_RIGHT, FOCUS_DOWN, FOCUS_FORWARD or FOCUS_BACKWARD
     * @return the next view, or null
     */
    View findNextFocus(ViewGroup root, View focused, int direction);
}
