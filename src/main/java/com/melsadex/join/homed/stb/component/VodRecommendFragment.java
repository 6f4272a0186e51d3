/*
 * Shows a Page handed in as the UI value over the player. It picks a container widget by page
 * subtype: StarPage, VodPage, else the plain page widget. The widget is kept across shows and
 * rebuilt only when the needed class changes. Every show rebinds it with the activity's fetcher,
 * service helper, the page's theme and the page. Hiding only deactivates it; destroying the
 * fragment releases it.
 */
package com.melsadex.join.homed.stb.component;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.Page;
import com.melsadex.join.homed.stb.component.ds.StarPage;
import com.melsadex.join.homed.stb.component.ds.VodPage;
import com.melsadex.join.homed.stb.component.widget.BaseContainerWidget;
import com.melsadex.join.homed.stb.component.widget.MoreDetailsContainerWidget;
import com.melsadex.join.homed.stb.component.widget.PageContainerWidget;
import com.melsadex.join.homed.stb.component.widget.StarContainerWidget;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;

/**
 * A server-described page shown over the player (the data of its UI): a person's page, the full
 * details of the programme (a VodPage), or any other page.
 */
public class VodRecommendFragment extends BaseFragment {

    /**
     * Kept between shows, so a show whose value is not a Page redisplays the last page.
     */
    public Page pageData;
    FrameLayout root;
    BaseContainerWidget<? extends Container> content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        root = new FrameLayout(inflater.getContext());
        return root;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (getValue() instanceof Page) {
            pageData = (Page) getValue();
        }
        if (pageData == null) {
            return;
        }
        Class<?> cls = pageData instanceof StarPage ? StarContainerWidget.class
                : pageData instanceof VodPage ? MoreDetailsContainerWidget.class : PageContainerWidget.class;
        // Comparing the exact class lets a repeated page of the same kind reuse the existing
        // widget instead of rebuilding it.
        if (content == null || content.getClass() != cls) {
            // The old widget is detached and released before its replacement is added, so root
            // holds one widget at a time.
            releaseContent();
            content = pageData instanceof StarPage ? new StarContainerWidget(getActivity())
                    : pageData instanceof VodPage ? new MoreDetailsContainerWidget(getActivity())
                    : new PageContainerWidget(getActivity());
            root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Binding happens on every show, even for a reused widget, so a new page of the same kind
        // replaces the old data.
        content.bind(getVodActivity().mFetcher, getVodActivity().loadingHelper.serviceHelper,
                ThemeManager.getTheme(pageData.theme), pageData);
        content.setActivityResumed(true);
        content.setActive(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        if (content != null) {
            content.setActive(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the widget reports that it moved back to its top; otherwise
        // default handling closes the UI.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && content != null && content.backToTop()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The widget is removed from root, then its content and images are released, and finally it is
     * destroyed. content is cleared so the next show builds a new widget.
     */
    void releaseContent() {
        if (content != null) {
            root.removeView(content);
            content.releaseContent();
            content.releaseImages();
            content.destroy();
            content = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseContent();
    }
}
