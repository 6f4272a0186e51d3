/*
 * Creates, tracks and removes the player's overlay fragments by uid. initDefaultConfig fills the
 * config map, and HomedDataManager.initConfig then adjusts it. showUI looks the uid up there,
 * gives the operator app the first chance, and hides the uid's exclusive peers. It then either
 * refreshes the fragment already shown or makes, adds and shows a new one. mShown holds what is on
 * screen and mCurrent holds the fragment that gets keys; hideFragment is the one path that takes a
 * fragment out of both.
 */
package com.melsadex.join.topway.homed.live.manager.impl;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.KeyEvent;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the overlays by uid. Each uid has a UIConfig (fragment class, duration, level), made by
 * initDefaultConfig() and then changed by the player and operator apps (HomedDataManager.initConfig).
 * Level 1 overlays go into the first container, one at a time, and the last one shown is the current
 * UI that gets the keys; level 2 overlays (captions, state icons, messages) go into the second
 * container and stay beside it. A hidden overlay is removed; showing it again makes a new one.
 */
public abstract class BaseUIManagerImpl extends UIManager {
    static final String TAG = "BaseUIManagerImpl";

    /**
     * Told when an overlay is shown or hidden.
     */
    public interface OnUIChangedListener {
        /**
         * shown is true after each showUI that gets through, including a refresh, and false after
         * hideFragment removes the overlay. Nothing is reported when the operator app handles the
         * uid.
         */
        void onUIChanged(int uid, boolean shown);
    }

    /**
     * Per-uid settings. The no-argument constructor leaves the class null, and showUI ignores such
     * a config until setC is called.
     */
    public static class UIConfig {
        public int uid;
        public long duration = DEFAULT_DURATION_OF_SHOW_UI;
        public int level = 1;
        public boolean disabled;
        private Class<?> c;
        /**
         * Holds the duration given to the four-argument constructor, which resetDuration goes back
         * to. With the no-argument constructor it stays DEFAULT_DURATION_OF_SHOW_UI.
         */
        private long defaultDuration = DEFAULT_DURATION_OF_SHOW_UI;

        public UIConfig() {
        }

        public UIConfig(int uid, Class<?> c, long duration, int level) {
            this.uid = uid;
            this.c = c;
            this.duration = defaultDuration = duration;
            this.level = level;
        }

        public Class<?> getC() {
            return c;
        }

        public void setC(Class<?> c) {
            this.c = c;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * Back to the duration the config was made with.
         */
        public void resetDuration() {
            duration = defaultDuration;
        }

        @Override
        public String toString() {
            return "UIConfig[" + uid + ", " + (c != null ? c.getSimpleName() : null) + ", " + duration + ", level " + level + "]";
        }
    }

    protected final Activity mActivity;
    protected final IManager mManager;
    protected final int mFirstLevelId;
    protected final int mSecondLevelId;
    protected final OnUIChangedListener mListener;
    /**
     * getConfigMap hands this map out live, so changes made through it apply to the next showUI.
     * reloadConfig rebuilds it.
     */
    protected final HashMap<Integer, UIConfig> mConfigMap = new HashMap<>();
    /**
     * The shown overlays by uid, in the order they were shown.
     */
    protected final Map<Integer, UIFragment> mShown = new LinkedHashMap<>();
    /**
     * The last level-1 overlay shown. It is null once that overlay is hidden, and then no overlay
     * gets keys.
     */
    protected UIFragment mCurrent;
    protected boolean mPaused;

    /**
     * The activity must implement IManager.
     */
    public BaseUIManagerImpl(Activity activity, int firstLevelId, int secondLevelId, OnUIChangedListener listener) {
        mActivity = activity;
        // Throws ClassCastException if the activity does not implement IManager.
        mManager = (IManager) activity;
        mFirstLevelId = firstLevelId;
        mSecondLevelId = secondLevelId;
        mListener = listener;
        // Calls the abstract initDefaultConfig while this constructor runs. That happens before a
        // subclass's own constructor body and field initialisers, so the override must not rely on
        // subclass fields.
        loadConfig();
    }

    /**
     * Puts this player's uids with their fragment classes into the config map.
     */
    protected abstract void initDefaultConfig(HashMap<Integer, UIConfig> config);

    protected void addConfig(int uid, Class<? extends UIFragment> c, long duration, int level) {
        mConfigMap.put(uid, new UIConfig(uid, c, duration, level));
    }

    private void loadConfig() {
        // The map is cleared first so a reload drops uids that are no longer configured. Defaults
        // go in before initConfig so it can change or replace them.
        mConfigMap.clear();
        initDefaultConfig(mConfigMap);
        HomedDataManager.initConfig(mManager, mConfigMap);
    }

    @Override
    public void reloadConfig() {
        loadConfig();
    }

    @Override
    public UIConfig getConfigUI(int uid) {
        return mConfigMap.get(uid);
    }

    @Override
    public HashMap<Integer, UIConfig> getConfigMap() {
        return mConfigMap;
    }

    @Override
    public void showUI(int uid, Object data) {
        UIConfig config = mConfigMap.get(uid);
        if (config == null || config.disabled || config.getC() == null) {
            Log.d(TAG, "showUI no ui for " + uid + ": " + config);
            return;
        }
        // A nonzero return means the operator app took the uid, so nothing is added here and the
        // listener is not told.
        if (StbApp.sApp.mOpApp.uiManagerShowUI(mManager, config, data) != 0) {
            Log.d(TAG, "showUI " + uid + " handled by operator");
            return;
        }
        if (mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        // Peers are hidden first, so after this call this uid is the only member of its exclusive
        // groups left shown.
        hideExclusivePeers(uid);
        UIFragment fragment = mShown.get(uid);
        // When the uid is already shown, only the data and view are refreshed, with no new
        // transaction and no onShow.
        if (fragment != null) {
            fragment.setValue(data);
            fragment.onRefresh();
        } else {
            try {
                // Needs an accessible no-argument constructor. If creation fails, the call ends
                // with nothing shown and the current UI untouched.
                fragment = (UIFragment) config.getC().newInstance();
            } catch (Exception e) {
                Log.w(TAG, "showUI can't create " + config, e);
                return;
            }
            fragment.attach(mManager, uid);
            fragment.setValue(data);
            // A level-1 overlay replaces the current one, which is removed and reported as hidden.
            if (config.level == 1 && mCurrent != null) {
                hideFragment(mCurrent);
            }
            // Recorded before the transaction, so a hide during onShow can find it.
            mShown.put(uid, fragment);
            FragmentManager fm = mActivity.getFragmentManager();
            fm.beginTransaction()
                    .add(config.level == 1 ? mFirstLevelId : mSecondLevelId, fragment, "ui_" + uid)
                    .commitAllowingStateLoss();
            // Runs the add at once, so the fragment's view exists, or is known to be missing,
            // before the checks below.
            fm.executePendingTransactions();
            if (fragment.getView() == null) {
                // Added while the activity is still in onCreate, which gives fragments no view yet:
                // it is shown again once onCreate has returned.
                mShown.remove(uid);
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                StbApp.sApp.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The config is looked up again on this retry, so a reload in between
                        // takes effect.
                        showUI(uid, data);
                    }
                });
                return;
            }
            fragment.onShow();
            if (mShown.get(uid) != fragment) {
                // onShow hid it again
                return;
            }
            fragment.onRefresh();
        }
        if (config.level == 1) {
            mCurrent = fragment;
        }
        // While paused the timer is left off; setPaused(false) starts it later.
        if (!mPaused) {
            fragment.resetHideTimer();
        }
        if (mListener != null) {
            mListener.onUIChanged(uid, true);
        }
    }

    private void hideExclusivePeers(int uid) {
        // mExclusiveUids is inherited. A uid in several groups hides the peers in each one, and
        // hideUI does nothing for peers that are not shown.
        for (List<Integer> group : mExclusiveUids) {
            if (group.contains(uid)) {
                for (Integer other : group) {
                    if (other != uid) {
                        hideUI(other);
                    }
                }
            }
        }
    }

    @Override
    public void hideUI(int uid) {
        UIFragment fragment = mShown.get(uid);
        if (fragment != null) {
            hideFragment(fragment);
        }
    }

    @Override
    public void hideFragment(UIFragment fragment) {
        int uid = fragment.getUID();
        // Ignores a fragment that is no longer the one shown for its uid. Hiding twice therefore
        // neither calls onHide again nor tells the listener.
        if (mShown.get(uid) != fragment) {
            return;
        }
        mShown.remove(uid);
        if (mCurrent == fragment) {
            mCurrent = null;
        }
        // The timer is cancelled before onHide so it cannot hide the fragment a second time.
        fragment.cancelHideTimer();
        fragment.onHide();
        // Once the activity is destroyed, the remove transaction is skipped; the fragment still
        // leaves mShown and the listener is still told.
        if (!mActivity.isDestroyed()) {
            mActivity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (mListener != null) {
            mListener.onUIChanged(uid, false);
        }
    }

    @Override
    public void clearCurrentFragment() {
        // Iterates a copy because hideFragment removes entries from mShown.
        for (UIFragment fragment : new ArrayList<>(mShown.values())) {
            hideFragment(fragment);
        }
    }

    @Override
    public boolean detatchExclusiveFagment() {
        // Becomes true when at least one uid of any exclusive group was shown and has been hidden.
        boolean hidden = false;
        for (List<Integer> group : mExclusiveUids) {
            for (Integer uid : group) {
                if (mShown.containsKey(uid)) {
                    hideUI(uid);
                    hidden = true;
                }
            }
        }
        return hidden;
    }

    @Override
    public UIFragment getCurrentFragment() {
        return mCurrent;
    }

    @Override
    public int getCurrentUID() {
        return mCurrent != null ? mCurrent.getUID() : -1;
    }

    @Override
    public boolean isFragmentAdded(int uid) {
        return mShown.containsKey(uid);
    }

    /**
     * Hands a key to the current UI: keyCode is the (mapped) code to handle.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        UIFragment fragment = mCurrent;
        // Level-2 overlays never get keys, and neither does a current fragment that is not yet
        // added or is no longer added.
        if (fragment == null || !fragment.isAdded()) {
            return false;
        }
        // ACTION_UP goes to onKeyUp, and every other action goes to onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return fragment.onKeyUp(keyCode, event);
        }
        return fragment.onKeyDown(keyCode, event);
    }

    @Override
    public void resetHideTimer() {
        if (mCurrent != null && !mPaused) {
            mCurrent.resetHideTimer();
        }
    }

    /**
     * While paused no overlay hides by itself; on resume every shown overlay's timer starts again.
     */
    @Override
    public void setPaused(boolean pause) {
        mPaused = pause;
        // Iterates a copy, so a callback that hides an overlay does not break the loop.
        for (UIFragment fragment : new ArrayList<>(mShown.values())) {
            if (pause) {
                fragment.cancelHideTimer();
            } else {
                fragment.resetHideTimer();
            }
        }
    }

    @Override
    public void dispatchDataChange(int type, Object value) {
        // Reaches every shown overlay at both levels, in the order they were shown; iterating a
        // copy keeps the loop intact if a handler hides one.
        for (UIFragment fragment : new ArrayList<>(mShown.values())) {
            fragment.onDataChange(type, value);
        }
    }
}
