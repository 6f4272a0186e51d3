package cn.melsadex.android.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.melsadex.android.util.WeakRefHandler;

/**
 * A fragment shown and hidden by a {@link FragmentHelper}, identified by {@link #getUID()}.
 *
 * @param <A> the type of the host activity
 */
public abstract class BaseFragment<A extends Activity> extends Fragment {
    protected String TAG = getClass().getSimpleName();

    private Object data;

    private final Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleUiMsg(msg);
            return true;
        }
    };
    /** Messages sent here reach {@link #handleUiMsg(Message)}. */
    protected Handler mUiHandler = new WeakRefHandler(android.os.Looper.getMainLooper(), uiCallback);

    protected void handleUiMsg(Message msg) {
    }

    /**
     * The id under which the helper keeps this fragment: the simple class name.
     */
    public String getUID() {
        return getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    public A getHolder() {
        return (A) getActivity();
    }

    public Object getData() {
        return data;
    }

    /**
     * Called with the data of each showFragment call, before the fragment is shown.
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Called when the fragment, already shown, is shown again.
     */
    public void updateDisplay() {
    }

    /**
     * Fragments of higher priority are drawn above those of lower priority.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * @return milliseconds without a key press after which the fragment hides itself; 0 keeps it
     */
    public int getAutoHideDelay() {
        return 0;
    }

    /**
     * The host went to the background: drop what can be loaded again (images); subclasses reload it when resumed.
     */
    public void releaseResources() {
    }

    public void hideSelf() {
        Activity activity = getActivity();
        if (activity instanceof FragmentHolder) {
            FragmentHelper helper = ((FragmentHolder) activity).getFragmentHelper();
            if (helper != null) {
                helper.hideFragmentBy(getUID());
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * @return true when the fragment used the back key
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onDestroy() {
        mUiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
