/*
 * Hosts a page's content widget and an optional nav bar, and rebuilds both on each data update.
 * updateData first tears down the old children (detach, release images, destroy), then applies the
 * page's theme, creates new widgets from the page's content and navbar, adds them with a layout
 * based on the nav type, binds them and passes on the active state. Focus moves to the content on
 * a later pass of the message loop. releaseImages, destroy and onActiveChange are forwarded to
 * both children.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.NavBar;
import com.melsadex.join.homed.stb.component.ds.Page;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class PageContainerWidget extends BaseContainerWidget<Page> {

	/**
	 * Both children are owned by this widget and are replaced on every updateData.
	 */
	protected BaseContainerWidget<? extends Container> content;
	protected BaseNavBarWidget<? extends NavBar> mNavBarWidget;

	public PageContainerWidget(Context context) {
		super(context);
	}

	@Override
	public void releaseImages() {
		super.releaseImages();
		ItemHolder.releaseViewBg(this);
		if (content != null)
			content.releaseImages();
		if(mNavBarWidget!=null){
			mNavBarWidget.releaseImages();
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		if (content != null)
			content.destroy();
		// After destroy the fields are cleared, so later releaseImages or onActiveChange calls
		// skip the children.
		content = null;

		if(mNavBarWidget != null){
			mNavBarWidget.destroy();
		}
		mNavBarWidget = null;
	}

	@Override
	public void bind(ImageFetcher i, ServiceHelper s, ThemeManager.Theme t, Container container) {

		if (theme != t && container == null) {
			t.setBackground(this, imageFetcher);
		}
		super.bind(i, s, t, container);
	}

	@Override
	protected void updateData() {
		super.updateData();

		Log.d(TAG, "updateData content : " + content + ";mContainer : " + mContainer);

		if (content != null) {
			// The content is removed only if it is still attached to this widget.
			if (content.getParent() == this)
				removeView(content);

			// This call also releases this widget's background and the nav bar's images, not just
			// the content's.
			releaseImages();
			content.destroy();
		}

		if((mNavBarWidget!=null)){
			if(mNavBarWidget.getParent() == this){
				removeView(mNavBarWidget);
			}
			mNavBarWidget.releaseImages();
			mNavBarWidget.destroy();
		}

		// When there is no page, the widget stays empty after the teardown.
		if (mContainer == null)
			return;

		// The page's own theme replaces whatever theme bind was given.
		ThemeManager.Theme t = ThemeManager.getTheme(mContainer.theme);
		t.setBackground(this, imageFetcher);
		theme = t;

		content = create(getContext(), mContainer.content);
		Log.d(TAG, "updateData content : " + content + ";mContainer.content : " + mContainer.content+" ;navbar : "+mContainer.navbar);
		if(mContainer.navbar != null){
			mNavBarWidget = BaseNavBarWidget.create(getContext(),mContainer.navbar);
			Log.d(TAG, "updateData mNavBarWidget : " + mNavBarWidget);
			// For nav type 1000 the bar is full width and 72dp tall, and the content fills the
			// rest below a 72dp top margin. Any other type gets a 300x101dp bar, and the content
			// is added with default layout params.
			if(mContainer.navbar.nav_type == 1000){
				addView(mNavBarWidget, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,SysUtils.dp2px(72)));
			}else{
				addView(mNavBarWidget, new RelativeLayout.LayoutParams(SysUtils.dp2px(300),SysUtils.dp2px(101)));
			}

			mNavBarWidget.bind(imageFetcher, serviceHelper, t,mContainer.navbar,mContainer.name);
			mNavBarWidget.setActive(isActive);

			if(mContainer.navbar.nav_type == 1000){
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				rp.topMargin = SysUtils.dp2px(72);
				addView(content,rp);
			}else{
				// Only when the nav bar has a filter are the nav bar and the content linked, so
				// the bar can drive the content's list.
				if( mContainer.navbar.filter != null) {
					mNavBarWidget.setContainerWidget(content);
					content.setListContainer(mContainer.navbar.filter);
				}
				addView(content);
			}
		}else{
			addView(content);
		}
		// The content is bound only after it has been added, using the same theme as the nav bar.
		content.bind(imageFetcher, serviceHelper, t, mContainer.content);
		content.setActive(isActive);
		// Posting the request lets the new views be attached and laid out before focus is asked
		// for. The null check covers a destroy that runs before the posted task.
		post(new Runnable() {
			@Override
			public void run() {
				if (content != null)
					content.requestFocus();
			}
		});
	}

	@Override
	protected void onActiveChange(boolean _isActive) {
		super.onActiveChange(_isActive);

		if (content != null)
			content.setActive(_isActive);
		if (mNavBarWidget != null){
			mNavBarWidget.setActive(_isActive);
		}
	}
	
	@Override
	public View getActiveSelectorView() {
		// The selector comes from the content when there is one; otherwise the base class's is
		// used.
		return content != null ? content.getActiveSelectorView() : super.getActiveSelectorView();
	}

}
