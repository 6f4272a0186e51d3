package com.melsadex.join.topway.homed.live.base;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;

import ipanel.join.configuration.JoinFocusFinder;

/**
 * Root of the player overlays. A UIManager creates one for a uid, hands it the show value, adds it to
 * a container and calls onShow and onRefresh; a new value for a shown uid only calls onRefresh. The
 * hide timer is message MSG_HIDE on mHandler, whose default handling hides the fragment.
 */
public abstract class UIFragment extends Fragment implements IUIControl {
    /**
     * The what of the hide-timer message.
     */
    public static final int MSG_HIDE = 0x3e7;

    protected String TAG = getClass().getSimpleName();

    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleFragmentMessage(msg);
        }
    };

    /**
     * changeFocus searches with the configuration's JoinFocusFinder instead of the platform's.
     */
    protected boolean useJoinFocusFinder;

    private IManager mManager;
    private int mUID = -1;
    private Object mValue;

    /**
     * Called by the UIManager before the fragment is added.
     */
    public void attach(IManager manager, int uid) {
        mManager = manager;
        mUID = uid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    public void handleFragmentMessage(Message msg) {
        if (msg.what == MSG_HIDE) {
            UIManager um = getUIManager();
            if (um != null) {
                um.hideFragment(this);
            }
        }
    }

    public IManager getManager() {
        if (mManager == null && getActivity() instanceof IManager) {
            mManager = (IManager) getActivity();
        }
        return mManager;
    }

    public UIManager getUIManager() {
        IManager m = getManager();
        return m != null ? m.getUIManager() : null;
    }

    public SettingManager getSettingManager() {
        return getManager().getSettingManager();
    }

    public int getUID() {
        return mUID;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Restarts the hide timer with the duration of this uid's config. A duration of 0 or less keeps
     * the fragment until it is hidden.
     */
    public void resetHideTimer() {
        mHandler.removeMessages(MSG_HIDE);
        UIManager um = getUIManager();
        BaseUIManagerImpl.UIConfig config = um != null ? um.getConfigUI(mUID) : null;
        long duration = config != null ? config.getDuration() : UIManager.DEFAULT_DURATION_OF_SHOW_UI;
        if (duration > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE, duration);
        }
    }

    public void cancelHideTimer() {
        mHandler.removeMessages(MSG_HIDE);
    }

    /**
     * Moves the focus inside this fragment's view in the direction of a DPAD key. Returns false when
     * the key is no direction or no view takes the focus.
     */
    public boolean changeFocus(int keyCode) {
        int direction;
        switch (keyCode) {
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
        View root = getView();
        if (!(root instanceof ViewGroup)) {
            return false;
        }
        View focused = root.findFocus();
        View next = useJoinFocusFinder ? JoinFocusFinder.getInstance().findNextFocus((ViewGroup) root, focused, direction)
                : FocusFinder.getInstance().findNextFocus((ViewGroup) root, focused, direction);
        return next != null && next.requestFocus(direction);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onDataChange(int what, Object message) {
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
