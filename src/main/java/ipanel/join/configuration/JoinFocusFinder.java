package ipanel.join.configuration;

import android.graphics.Rect;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Focus search for TV layouts. Among the focusables that lie in the direction of the move, a view
 * that overlaps the focused one across the move (in its beam) wins over one that does not; among
 * equals the nearest by 13 * major distance^2 + minor distance^2 wins. A focusable container
 * (a pager or adapter layout adds itself through addFocusables) is a candidate like any view, so
 * it can be returned and then place focus on its own child. The root, the focused view and its
 * ancestors are never returned; a focused view outside root counts as none. Forward and backward moves follow the framework's order.
 */
public class JoinFocusFinder implements IFocusFinder {
    private static final JoinFocusFinder sInstance = new JoinFocusFinder();

    private final Rect mFocusedRect = new Rect();
    private final Rect mCandidateRect = new Rect();
    private final ArrayList<View> mFocusables = new ArrayList<View>();

    public static JoinFocusFinder getInstance() {
        return sInstance;
    }

    @Override
    public View findNextFocus(ViewGroup root, View focused, int direction) {
        if (direction == View.FOCUS_FORWARD || direction == View.FOCUS_BACKWARD) {
            return FocusFinder.getInstance().findNextFocus(root, focused, direction);
        }
        if (focused != null && !isAncestor(root, focused)) {
            focused = null;
        }
        if (focused != null) {
            View user = findUserSetNextFocus(root, focused, direction);
            if (user != null) {
                return user;
            }
            focused.getFocusedRect(mFocusedRect);
            root.offsetDescendantRectToMyCoords(focused, mFocusedRect);
        } else {
            // Entering from the edge the move starts at: the top left for right and down, the
            // bottom right for left and up.
            int x = root.getScrollX(), y = root.getScrollY();
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_UP) {
                x += root.getWidth();
                y += root.getHeight();
            }
            mFocusedRect.set(x, y, x, y);
        }
        return findNextFocus(root, focused, mFocusedRect, direction);
    }

    /**
     * @param rect the rectangle to move from, in root's coordinates
     */
    public View findNextFocusFromRect(ViewGroup root, Rect rect, int direction) {
        mFocusedRect.set(rect);
        return findNextFocus(root, null, mFocusedRect, direction);
    }

    /**
     * Moves focus inside root for a D-pad key press.
     *
     * @return true when another view took focus
     */
    public boolean searchFocus(ViewGroup root, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            default:
                return false;
        }
        View focused = root.findFocus();
        View next = findNextFocus(root, focused, direction);
        return next != null && next != focused && next.requestFocus(direction);
    }

    private View findUserSetNextFocus(ViewGroup root, View focused, int direction) {
        int id;
        switch (direction) {
            case View.FOCUS_LEFT:
                id = focused.getNextFocusLeftId();
                break;
            case View.FOCUS_RIGHT:
                id = focused.getNextFocusRightId();
                break;
            case View.FOCUS_UP:
                id = focused.getNextFocusUpId();
                break;
            default:
                id = focused.getNextFocusDownId();
                break;
        }
        if (id == View.NO_ID) {
            return null;
        }
        View v = root.findViewById(id);
        return v != null && v.isFocusable() && v.isShown() ? v : null;
    }

    private View findNextFocus(ViewGroup root, View focused, Rect from, int direction) {
        mFocusables.clear();
        root.addFocusables(mFocusables, direction);
        View best = null;
        boolean bestInBeam = false;
        long bestDistance = Long.MAX_VALUE;
        for (View v : mFocusables) {
            if (v == root || v == focused || (focused != null && isAncestor(v, focused))) {
                continue;
            }
            v.getFocusedRect(mCandidateRect);
            root.offsetDescendantRectToMyCoords(v, mCandidateRect);
            if (!isCandidate(from, mCandidateRect, direction)) {
                continue;
            }
            boolean inBeam = inBeam(from, mCandidateRect, direction);
            long major = majorDistance(from, mCandidateRect, direction);
            long minor = minorDistance(from, mCandidateRect, direction);
            long distance = 13 * major * major + minor * minor;
            if (best == null || (inBeam && !bestInBeam) || (inBeam == bestInBeam && distance < bestDistance)) {
                best = v;
                bestInBeam = inBeam;
                bestDistance = distance;
            }
        }
        mFocusables.clear();
        return best;
    }

    private static boolean isAncestor(View candidate, View focused) {
        for (ViewParent p = focused.getParent(); p instanceof View; p = p.getParent()) {
            if (p == candidate) {
                return true;
            }
        }
        return false;
    }

    /** Whether dest lies in the direction of the move from src. */
    static boolean isCandidate(Rect src, Rect dest, int direction) {
        switch (direction) {
            case View.FOCUS_LEFT:
                return (src.right > dest.right || src.left >= dest.right) && src.left > dest.left;
            case View.FOCUS_RIGHT:
                return (src.left < dest.left || src.right <= dest.left) && src.right < dest.right;
            case View.FOCUS_UP:
                return (src.bottom > dest.bottom || src.top >= dest.bottom) && src.top > dest.top;
            default:
                return (src.top < dest.top || src.bottom <= dest.top) && src.bottom < dest.bottom;
        }
    }

    /** Whether dest overlaps src across the move. */
    static boolean inBeam(Rect src, Rect dest, int direction) {
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            return dest.bottom > src.top && dest.top < src.bottom;
        }
        return dest.right > src.left && dest.left < src.right;
    }

    /** Gap from the edge of src to the near edge of dest along the move, 0 when they overlap. */
    static long majorDistance(Rect src, Rect dest, int direction) {
        switch (direction) {
            case View.FOCUS_LEFT:
                return Math.max(0, src.left - dest.right);
            case View.FOCUS_RIGHT:
                return Math.max(0, dest.left - src.right);
            case View.FOCUS_UP:
                return Math.max(0, src.top - dest.bottom);
            default:
                return Math.max(0, dest.top - src.bottom);
        }
    }

    /** Offset of the centres across the move. */
    static long minorDistance(Rect src, Rect dest, int direction) {
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            return Math.abs(src.centerY() - dest.centerY());
        }
        return Math.abs(src.centerX() - dest.centerX());
    }
}
