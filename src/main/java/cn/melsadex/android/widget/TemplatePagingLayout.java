/*
 * A FrameLayout that shows one template view at a time and pages through adapter items in chunks,
 * each page holding as many items as its template's itemsInPage. setAdapter adds every template
 * view as a child, then populateItems splits the item count into PageInfo entries and assigns
 * templates round-robin starting from the template offset. D-pad keys first try to move focus
 * normally; when focus cannot move, a key along the paging axis changes the page, binding it
 * through the adapter and swapping which template is visible. A weakly held data-set observer
 * reruns populateItems, posting the work to the view's handler when one is available.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TemplatePagingLayout extends FrameLayout {

	public final static int DIRECTION_VERTICAL = 1;
	/**
	 * Equals 2; getDelatFor compares these with ==, so exactly one paging axis is active at a
	 * time.
	 */
	public final static int DIRECTION_HORIZONTAL = DIRECTION_VERTICAL << 1;
	
	private TemplatePagingAdapter mAdapter;

	private List<TemplatePage> mTemplateList;
	/**
	 * Page p uses template (offset + p) % templateCount, so with 3 templates and offset 1, page 0
	 * uses template 1 and page 2 uses template 0; a change takes effect at the next populateItems.
	 */
	private int mTemplateOffset = 0;
	private int mPageIndex;
	private int mPagingDirection = DIRECTION_VERTICAL;

	private List<PageInfo> mInfos;

	private boolean mEnablePageLooping = false;
	private boolean mEnablePagingEffect = false;
	private int mPagingAnimationDuration = 250;

	/**
	 * Holds the layout only through a WeakReference, so the adapter's registration does not keep
	 * the layout strongly reachable.
	 */
	private MyDataSetObser mDataObserver = new MyDataSetObser(this);

	static final String TAG = TemplatePagingLayout.class.getSimpleName();

	public TemplatePagingLayout(Context context) {
		super(context);
	}

	public TemplatePagingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemplatePagingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only key-down presses are examined; key-up events and non-arrow keys go straight to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = arrowScroll(View.FOCUS_UP);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = arrowScroll(View.FOCUS_DOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = arrowScroll(View.FOCUS_LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = arrowScroll(View.FOCUS_RIGHT);
				break;
			}
		}

		if (handled) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Returns false until an adapter is set and pages are built. It moves focus within the current
	 * page first, and pages only when no other focusable exists in that direction or the focus
	 * request fails.
	 */
	public boolean arrowScroll(int direction) {
		if((mAdapter==null)||
				(mTemplateList==null)||
				(mInfos==null)){
			return false;
		}
        View currentFocused = findFocus();
        // Treats focus on the layout itself as no focus, so FocusFinder searches from the edge.
        if (currentFocused == this) currentFocused = null;
        boolean handled = false;

        View nextFocused = FocusFinder.getInstance().findNextFocus(this,
                currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            handled = nextFocused.requestFocus();
        }

        if (handled) {
            invalidate();
        }
        
        if(!handled){
        	handled = doPaging(direction);
        }
        
        return handled;
    }

	private boolean doPaging(int direction) {
		// With zero or one page there is nothing to page to.
		if(mInfos.size()<=1){
			return false;
		}
		
		int delat = getDelatFor(direction);
		// A delta of 0 means the key runs across the paging axis, for example LEFT in vertical
		// mode, so the key falls through to the superclass.
		return delat!=0 && changePageBy(delat);
	}

	public boolean pageUp(){
		return changePageBy(-1);
	}
	
	public boolean pageDown(){
		return changePageBy(1);
	}
	
	public boolean changePageBy(int delta){
		if(mInfos.size()<=1){
			return false;
		}
		if (mEnablePageLooping) {
			// Adding the size keeps the dividend non-negative for deltas down to minus the size:
			// with 4 pages at index 0 and delta -1, (0 + 4 - 1) % 4 = 3. Without looping, moves
			// past either end return false.
			setPage((mPageIndex+mInfos.size()+delta)%mInfos.size());
			return true;
		} else {
			int newIndex = mPageIndex + delta;
			if (newIndex >= 0 && newIndex < mInfos.size()) {
				setPage(newIndex);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Only stores the index; populateItems later clamps it and binds that page.
	 */
	public void setPageIndex(int pageIndex){
		mPageIndex = pageIndex;
	}
	
	public void setTemplateOffset(int templateOffset){
		mTemplateOffset = templateOffset;
	}
	
	public void setEnablePagingEffect(boolean on){
		mEnablePagingEffect = on;
	}
	
	public void setPagingAnimationDuration(int duration){
		mPagingAnimationDuration = duration;
	}
	
	/**
	 * Binds the new page first; if its template differs from
	 * the current page's template, switches templates afterwards,
	 * otherwise just moves focus into the page.
	 * @param newIndex
	 */
	private void setPage (int newIndex) {
		// An unchanged index skips rebinding and any visibility or focus changes.
		if(mPageIndex==newIndex){
			return;
		}
		PageInfo oldPageInfo = mInfos.get(mPageIndex);
		mPageIndex = newIndex;
		PageInfo newPageInfo = mInfos.get(mPageIndex);
		
		// The adapter fills the new page before any visibility swap, so the page is never shown
		// with stale content.
		bindPage(oldPageInfo, newPageInfo);
		
		// When the template changes, the new view is shown and focused, every other template
		// except the old one is hidden, and translatePage then hides the old one. When it stays
		// the same, the view is already visible, so focus just moves to the first forward
		// focusable.
		if(newPageInfo.templatePage!=oldPageInfo.templatePage){
			newPageInfo.templatePage.pageView.setVisibility(View.VISIBLE);
			newPageInfo.templatePage.pageView.requestFocus();
			for(TemplatePage tp:mTemplateList){
				if((tp!=oldPageInfo.templatePage)
						&&(tp!=newPageInfo.templatePage)){
					tp.pageView.setVisibility(View.INVISIBLE);
				}
			}
			translatePage(oldPageInfo, newPageInfo);
		}else{
			//focus
            View nextFocused = FocusFinder.getInstance().findNextFocus(this,
                    null, View.FOCUS_FORWARD);
            if (nextFocused != null) {
            	nextFocused.requestFocus();
            }
		}
	}
	
	private void translatePage(PageInfo oldPageInfo, PageInfo newPageInfo) {
		// A null old page means initial population, so there is nothing to hide.
		if(oldPageInfo!=null){
			if(oldPageInfo.templatePage!=newPageInfo.templatePage){
				oldPageInfo.templatePage.pageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void bindPage(PageInfo oldPageInfo, PageInfo newPageInfo) {
		// The adapter receives the old template, or null on initial binding, plus the adapter
		// position of the new page's first item.
		mAdapter.bindTemplatePage(oldPageInfo==null?null:oldPageInfo.templatePage,
				newPageInfo.templatePage, newPageInfo.itemStartIndex);
	}
	
	public int getDelatFor(int direction){
		switch (direction) {
        case View.FOCUS_LEFT:
            if(mPagingDirection==DIRECTION_HORIZONTAL){
            	return -1;
            }
            break;
        case View.FOCUS_UP:
            if(mPagingDirection==DIRECTION_VERTICAL){
            	return -1;
            }
            break;
        case View.FOCUS_RIGHT:
            if(mPagingDirection==DIRECTION_HORIZONTAL){
            	return 1;
            }
            break;
        case View.FOCUS_DOWN:
            if(mPagingDirection==DIRECTION_VERTICAL){
            	return 1;
            }
            break;
		}
		return 0;
	}
	
	public TemplatePagingAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Cancels any queued repopulation and moves the observer registration to the new adapter
	 * before resetting page state, so a late notification cannot rebuild from the old adapter.
	 */
	public synchronized void setAdapter(TemplatePagingAdapter adapter) {
		mDataObserver.removePendingTask();
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		
		mInfos = null;
		mPageIndex = 0;
		mTemplateList = null;
		
		// Drops the old template views before the new adapter's views are added as children.
		removeAllViews();
		
		if (adapter != null) {
			initTemplates();
			populateItems();
		}
	}

	private void initTemplates() {
		mTemplateList = mAdapter.getTemplatePages();
		for (TemplatePage p : mTemplateList) {
			addView(p.pageView);
		}
	}

	public void populateItems() {
		// Hides every template first; only the current page's template is made visible below.
		for(TemplatePage p:mTemplateList){
			p.pageView.setVisibility(View.INVISIBLE);
		}
		
		mInfos = new ArrayList<PageInfo>();
		
		PageInfo info;
		// Each page starts where the previous one ended, stepping by its own template's
		// itemsInPage. For example, 10 items with templates of 4 and 3 items and offset 0 give
		// pages starting at 0, 4 and 8, which is 3 pages.
		for(int i=0, count=mAdapter.getCount(), pageIndex=0;
				i<count;
				i+=info.templatePage.itemsInPage,pageIndex++){
			info = new PageInfo();
			info.pageIndex = pageIndex;
			info.itemStartIndex = i;
			info.templatePage = mTemplateList.get((mTemplateOffset+pageIndex)%mTemplateList.size());
			mInfos.add(info);
		}
		
		// Keeps the index in range: index 5 with 3 pages becomes 2, and with no pages min gives
		// -1, which max raises to 0.
		mPageIndex = Math.max(0, Math.min(mPageIndex, mInfos.size()-1));
		// An empty adapter leaves every template hidden.
		if(mInfos.size()>0){
			PageInfo newPageInfo =mInfos.get(mPageIndex);
			newPageInfo.templatePage.pageView.setVisibility(View.VISIBLE);
			bindPage(null, newPageInfo);
			translatePage(null, newPageInfo);
		}
	}

	private static class MyDataSetObser extends DataSetObserver {
		final WeakReference<TemplatePagingLayout> hostRef;

		public MyDataSetObser(TemplatePagingLayout host) {
			hostRef = new WeakReference<TemplatePagingLayout>(host);
		}

		/**
		 * Set while a posted populate is queued or a populate is running.
		 */
		volatile boolean pendingTask = false;

		Runnable task = new Runnable() {
			@Override
			public void run() {
				MyDataSetObser.this.doPopulate(true);
			}
		};

		@Override
		public void onChanged() {
			TemplatePagingLayout host = hostRef.get();
			if (host == null) {
				return;
			}

			// Cancels any queued populate, so a burst of notifications leads to one rebuild.
			Handler handler = removePendingTask();

			// With no child views, or no handler because the view is not attached, it populates at
			// once on the calling thread.
			if ((host.getChildCount() == 0) || (handler == null)) {
				doPopulate(false);
				return;
			}

			// A still-pending task is reposted with a 20 ms delay, which spreads out rapid
			// notifications; otherwise it is posted to run next.
			if (pendingTask) {
				handler.postDelayed(task, 20);
			} else {
				pendingTask = true;
				handler.post(task);
			}
		}

		private Handler removePendingTask() {
			TemplatePagingLayout host = hostRef.get();
			if (host == null) {
				return null;
			}
			Handler handler = host.getHandler();
			if (handler != null) {
				handler.removeCallbacks(task);
			}

			return handler;
		}

		public void doPopulate(boolean checkAttach) {
			TemplatePagingLayout host = hostRef.get();
			if (host == null) {
				return;
			}

			// Posted runs skip the rebuild if the view has left its window.
			if (checkAttach && (host.getWindowToken() == null)) {
				return;
			}
			pendingTask = true;
			if (checkAttach) {
				// Posted runs print any exception and remove all child views, while direct runs
				// let the exception reach the caller.
				try {
					host.populateItems();
				} catch (Exception e) {
					e.printStackTrace();
					host.removeAllViews();
				}
			} else {
				host.populateItems();
			}
			pendingTask = false;
		}
	}

	protected class PageInfo {
		int pageIndex;
		//adapter position
		int itemStartIndex;
		TemplatePage templatePage;
	}

	public static abstract class TemplatePagingAdapter extends BaseAdapter {

		/**
		 * Pages are drawn through bindTemplatePage, so getView is final and returns null.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
		
		public abstract List<TemplatePage> getTemplatePages();
		
		/**
		 * Subclass just populate the new TemplatePage.
		 * @param oldPage maybe null for initialization
		 * @param newPage
		 * @param startIndex
		 */
		public abstract void bindTemplatePage(TemplatePage oldPage, TemplatePage newPage, int startIndex);

	}

	public static class TemplatePage {
		public final View pageView;
		public final int itemsInPage;
		public int extraItemsInPage;
		
		public String pageId;

		public TemplatePage(View pageView, int itemsInPage) {
			this.pageView = pageView;
			this.itemsInPage = itemsInPage;
		}
		
		public TemplatePage setPageId(String pageId){
			this.pageId = pageId;
			return this;
		}
		
		public TemplatePage setExtraItemsInPage(int extraItemsInPage){
			this.extraItemsInPage = extraItemsInPage;
			return this;
		}

	}

}
