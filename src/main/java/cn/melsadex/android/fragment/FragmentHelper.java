package cn.melsadex.android.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import cn.melsadex.android.Log;

/**
 * Shows the registered {@link BaseFragment}s of an activity in one container, by their uid.
 * <p>
 * A fragment shown with hide set becomes the current one and hides the one before, which is
 * kept on a back stack and shown again when the back key hides the current one. A fragment
 * shown without hide is laid over the others. Fragments with an auto-hide delay hide after that
 * long without a key press.
 */
public class FragmentHelper {
    static final String TAG = FragmentHelper.class.getSimpleName();
    static final int MSG_AUTO_HIDE = 1;
    static final int MSG_AUTO_HIDE_CURRENT = 2;

    protected final Activity activity;
    protected final FragmentManager fm;
    protected final int containerId;
    protected final Map<String, BaseFragment<?>> fMaps = new LinkedHashMap<>();
    protected String currentFragmentTag;
    protected final LinkedList<String> backStack = new LinkedList<>();

    protected final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_HIDE || msg.what == MSG_AUTO_HIDE_CURRENT) {
                String uid = msg.what == MSG_AUTO_HIDE ? (String) msg.obj : currentFragmentTag;
                Log.d(TAG, "auto hide " + uid);
                if (uid != null) {
                    hideFragmentBy(uid);
                }
            }
            return true;
        }
    });

    public FragmentHelper(Activity activity, int containerId) {
        this.activity = activity;
        this.fm = activity.getFragmentManager();
        this.containerId = containerId;
    }

    /**
     * Registers a fragment under its uid. One the manager kept under that uid (after a restore)
     * is used instead.
     */
    public void register(BaseFragment<?> fragment) {
        String uid = fragment.getUID();
        Fragment existing = fm.findFragmentByTag(uid);
        fMaps.put(uid, existing instanceof BaseFragment ? (BaseFragment<?>) existing : fragment);
    }

    public BaseFragment<?> getFragmentBy(String uid) {
        return fMaps.get(uid);
    }

    public BaseFragment<?> getCurrentFragment() {
        return currentFragmentTag == null ? null : fMaps.get(currentFragmentTag);
    }

    public boolean isFragmentVisible(String uid) {
        BaseFragment<?> f = fMaps.get(uid);
        return f != null && isShown(f);
    }

    private static boolean isShown(BaseFragment<?> f) {
        return f.isAdded() && !f.isDetached() && !f.isHidden();
    }

    /**
     * @return the fragments shown now, in the order they were registered
     */
    public List<BaseFragment<?>> getVisibleFragments() {
        List<BaseFragment<?>> list = new ArrayList<>();
        for (BaseFragment<?> f : fMaps.values()) {
            if (isShown(f)) {
                list.add(f);
            }
        }
        return list;
    }

    public void showFragment(Class<?> cls) {
        showFragment(cls, true);
    }

    public void showFragment(Class<?> cls, boolean hide) {
        showFragment(cls, null, hide);
    }

    public void showFragment(Class<?> cls, Object data, boolean hide) {
        showFragment(cls.getSimpleName(), data, hide);
    }

    public void showFragment(String uid) {
        showFragment(uid, null, true);
    }

    public void showFragment(String uid, boolean hide) {
        showFragment(uid, null, hide);
    }

    /**
     * @param data handed to the fragment's setData
     * @param hide makes it the current fragment and hides the current one
     */
    public void showFragment(String uid, Object data, boolean hide) {
        BaseFragment<?> fr = fMaps.get(uid);
        if (fr == null || fm.isDestroyed()) {
            Log.w(TAG, "showFragment: no fragment " + uid);
            return;
        }
        fr.setData(data);
        FragmentTransaction transaction = fm.beginTransaction();
        if (hide) {
            BaseFragment<?> last = getCurrentFragment();
            backStack.remove(uid);
            if (last != null && last != fr) {
                if (isShown(last)) {
                    transaction.detach(last);
                }
                backStack.remove(currentFragmentTag);
                backStack.push(currentFragmentTag);
                handler.removeMessages(MSG_AUTO_HIDE, currentFragmentTag.intern());
            }
            currentFragmentTag = uid;
        }
        if (fr.isDetached()) {
            transaction.attach(fr);
        } else if (!fr.isAdded()) {
            transaction.add(containerId, fr, uid);
        } else {
            fr.updateDisplay();
            View view = fr.getView();
            if (view != null) {
                view.bringToFront();
            }
        }
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        scheduleAutoHide(uid, fr.getAutoHideDelay());
    }

    /**
     * Hides the fragment. When it is the current one, the one before it becomes current again
     * without being shown.
     */
    public void hideFragmentBy(String uid) {
        BaseFragment<?> fr = fMaps.get(uid);
        handler.removeMessages(MSG_AUTO_HIDE, uid.intern());
        backStack.remove(uid);
        if (uid.equals(currentFragmentTag)) {
            currentFragmentTag = backStack.poll();
        }
        if (fr != null && isShown(fr) && !fm.isDestroyed()) {
            fm.beginTransaction().detach(fr).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * Hides every fragment in the container, registered or kept by the manager.
     */
    public void hideAllFragments() {
        handler.removeCallbacksAndMessages(null);
        backStack.clear();
        currentFragmentTag = null;
        if (fm.isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof BaseFragment && f.getId() == containerId && !f.isDetached()) {
                transaction.detach(f);
            }
        }
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Hides the current fragment after delay milliseconds; 0 or less leaves it shown.
     */
    protected void autoHide(long delay) {
        handler.removeMessages(MSG_AUTO_HIDE_CURRENT);
        if (delay > 0) {
            handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_CURRENT, delay);
        }
    }

    private void scheduleAutoHide(String uid, long delay) {
        // messages are matched by the identity of their uid
        uid = uid.intern();
        handler.removeMessages(MSG_AUTO_HIDE, uid);
        if (delay > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_HIDE, uid), delay);
        }
    }

    /**
     * Restarts the auto-hide time of every fragment shown.
     */
    public void resetAutoHide() {
        for (BaseFragment<?> f : getVisibleFragments()) {
            scheduleAutoHide(f.getUID(), f.getAutoHideDelay());
        }
    }

    public void removeMsgs() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * @return the shown fragments, highest priority first, the current one first among equals
     */
    protected List<BaseFragment<?>> getKeyTargets() {
        List<BaseFragment<?>> list = getVisibleFragments();
        BaseFragment<?> current = getCurrentFragment();
        if (current != null && list.remove(current)) {
            list.add(0, current);
        }
        Collections.sort(list, new Comparator<BaseFragment<?>>() {
            @Override
            public int compare(BaseFragment<?> l, BaseFragment<?> r) {
                return r.getPriority() - l.getPriority();
            }
        });
        return list;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (BaseFragment<?> f : getKeyTargets()) {
            if (f.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        for (BaseFragment<?> f : getKeyTargets()) {
            if (f.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shown fragments may use the back key first. Else the current fragment is hidden and
     * the one before it shown again.
     *
     * @return false when no fragment was current or none is before it (the page is to close)
     */
    public boolean onBackPressed() {
        for (BaseFragment<?> f : getKeyTargets()) {
            if (f.onBackPressed()) {
                return true;
            }
        }
        String uid = currentFragmentTag;
        String previous = backStack.peek();
        if (uid == null || previous == null) {
            return false;
        }
        hideFragmentBy(uid);
        showFragment(previous, fMaps.get(previous).getData(), true);
        return true;
    }
}
