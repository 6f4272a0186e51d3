package com.melsadex.join.homed.stbportal.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.melsadex.join.homed.stbportal.domain.MenuEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the content page of a column: the class named by MenuEntry.fragmentCls (the part before a
 * '|'), else BaseMenuFragment. The default home keeps one page per column id (getFragment);
 * other portals make a new one each time (createFragment).
 */
public class FragmentFactory {
    static final String TAG = FragmentFactory.class.getSimpleName();

    /**
     * A column page, framework or support fragment.
     */
    public interface IPortalFragment {
        void setEntry(MenuEntry entry);

        MenuEntry getMenuEntry();

        /**
         * Scrolls back to the first line; false when already there.
         */
        boolean backToTop();

        void onClientActivityDetached();
    }

    /**
     * A page that moves focus itself for a key coming from the title bar.
     */
    public interface IPortalFragmentFocus {
        boolean focusForKey(KeyEvent event);
    }

    private static final Map<String, Object> sCache = new HashMap<String, Object>();

    public static synchronized Object getFragment(MenuEntry entry) {
        Object fragment = sCache.get(entry.id);
        if (fragment == null) {
            fragment = createFragment(entry);
            sCache.put(entry.id, fragment);
        }
        return fragment;
    }

    public static Object createFragment(MenuEntry entry) {
        Object fragment = null;
        if (!TextUtils.isEmpty(entry.fragmentCls)) {
            String cls = entry.fragmentCls.split("\\|")[0];
            try {
                fragment = Class.forName(cls).newInstance();
            } catch (Exception e) {
                Log.w(TAG, "failed to create fragment " + cls + " for " + entry.name, e);
            }
        }
        if (fragment == null) {
            fragment = new BaseMenuFragment();
        }
        if (fragment instanceof IPortalFragment) {
            ((IPortalFragment) fragment).setEntry(entry);
        }
        return fragment;
    }

    public static synchronized boolean hasFragment(String id) {
        return sCache.containsKey(id);
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }

    /**
     * Frees the bitmaps of the kept pages; they load again when shown.
     */
    public static synchronized void releaseResources() {
        for (Object fragment : sCache.values()) {
            if (fragment instanceof BaseMenuFragment) {
                ((BaseMenuFragment) fragment).forceReleaseBitmaps();
            }
        }
    }
}
