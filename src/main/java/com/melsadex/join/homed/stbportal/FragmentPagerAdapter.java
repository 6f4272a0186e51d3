/*
 * Drives a pager with fragments from either fragment manager. The adds, attaches and detaches of
 * one pager update are batched into at most one pending transaction per manager, and both are
 * committed in finishUpdate. instantiateItem looks up an existing fragment by tag, first in the
 * framework manager and then in the support manager, and calls getItem only when neither has it.
 * setPrimaryItem tracks the page being shown and switches menu visibility and the user-visible
 * hint so that only that page reports as visible.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of fragments for a pager of the activity, framework (android.app.Fragment) or support
 * fragments alike. Each page is added under the tag makeFragmentName(pager id, item id); a page
 * that leaves the pager is detached, not destroyed, and is attached again when it comes back.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final Activity activity;
    private android.app.FragmentTransaction curTransaction;
    private android.support.v4.app.FragmentTransaction curSupportTransaction;
    /**
     * The fragment currently shown as primary. Every other page is kept hidden relative to it.
     */
    private Object currentPrimaryItem;

    public FragmentPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The fragment of a position: an android.app.Fragment or a support Fragment.
     */
    public abstract Object getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    public static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    private android.support.v4.app.FragmentManager supportManager() {
        // Requires a FragmentActivity; with any other activity the cast throws, so
        // support-fragment pages need one.
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag is built from the pager's view id and the item id, so the same item in the same
        // pager finds its earlier fragment. For example, pager id 7 and item 2 give
        // "android:switcher:7:2".
        String name = makeFragmentName(container.getId(), getItemId(position));
        Object fragment = activity.getFragmentManager().findFragmentByTag(name);
        if (fragment == null && activity instanceof FragmentActivity) {
            fragment = supportManager().findFragmentByTag(name);
        }
        boolean found = fragment != null;
        // A fragment found by tag was detached earlier and is attached again, while a new one from
        // getItem is added under the tag.
        if (!found) {
            fragment = getItem(position);
        }
        // Anything that is not an android.app.Fragment is cast to a support Fragment, so getItem
        // must return one of these two types.
        if (fragment instanceof android.app.Fragment) {
            android.app.Fragment f = (android.app.Fragment) fragment;
            if (curTransaction == null) {
                curTransaction = activity.getFragmentManager().beginTransaction();
            }
            if (found) {
                curTransaction.attach(f);
            } else {
                curTransaction.add(container.getId(), f, name);
            }
            // New and reattached pages start hidden unless they are already the primary item;
            // setPrimaryItem later shows the current page.
            if (fragment != currentPrimaryItem) {
                f.setMenuVisibility(false);
                f.setUserVisibleHint(false);
            }
        } else {
            android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) fragment;
            if (curSupportTransaction == null) {
                curSupportTransaction = supportManager().beginTransaction();
            }
            if (found) {
                curSupportTransaction.attach(f);
            } else {
                curSupportTransaction.add(container.getId(), f, name);
            }
            if (fragment != currentPrimaryItem) {
                f.setMenuVisibility(false);
                f.setUserVisibleHint(false);
            }
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof android.app.Fragment) {
            if (curTransaction == null) {
                curTransaction = activity.getFragmentManager().beginTransaction();
            }
            // Detaching keeps the fragment registered under its tag, so instantiateItem can find
            // it again and attach it instead of creating a new one.
            curTransaction.detach((android.app.Fragment) object);
        } else {
            if (curSupportTransaction == null) {
                curSupportTransaction = supportManager().beginTransaction();
            }
            curSupportTransaction.detach((android.support.v4.app.Fragment) object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object == currentPrimaryItem) {
            return;
        }
        // Hides the old page before showing the new one; on the first call currentPrimaryItem is
        // null, and setVisible ignores it.
        setVisible(currentPrimaryItem, false);
        setVisible(object, true);
        currentPrimaryItem = object;
    }

    private static void setVisible(Object fragment, boolean visible) {
        if (fragment instanceof android.app.Fragment) {
            ((android.app.Fragment) fragment).setMenuVisibility(visible);
            ((android.app.Fragment) fragment).setUserVisibleHint(visible);
        } else if (fragment instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) fragment).setMenuVisibility(visible);
            ((android.support.v4.app.Fragment) fragment).setUserVisibleHint(visible);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Framework commits are asynchronous, so executePendingTransactions applies them at
            // once, and the support side uses commitNow to the same end. Allowing state loss lets
            // an update after the state has been saved go ahead instead of throwing.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            activity.getFragmentManager().executePendingTransactions();
        }
        if (curSupportTransaction != null) {
            curSupportTransaction.commitNowAllowingStateLoss();
            curSupportTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches the fragment's root view against the pager child, so a fragment that has no view
        // matches no child.
        View v = object instanceof android.app.Fragment ? ((android.app.Fragment) object).getView()
                : ((android.support.v4.app.Fragment) object).getView();
        return v == view;
    }

    @Override
    public Parcelable saveState() {
        // Saves nothing; after a restore, pages are found again in the fragment managers by their
        // tags.
        return null;
    }
}
