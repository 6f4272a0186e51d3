/*
 * A vertical pager built from a View description: the constructor applies each optional bind
 * (offscreen limit, key freezing, focus offset, page margin, scroll duration, adapter pages) only
 * when that bind is present. It installs one internal page-change listener on the superclass and
 * forwards every callback to the listener stored by setOnPageChangeListener. While frame control
 * is on, scroll states 1 and 2 freeze the shared focus frame and state 0 schedules a frame update.
 */
package ipanel.join.widget;

import android.content.Context;
import android.support.v4.view.VerticalViewPager2;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.ConfigState;
import ipanel.join.configuration.View;

import org.json.JSONArray;
import org.json.JSONException;

public class VerticalPager2 extends VerticalViewPager2 implements IConfigView {

	public static final String PROP_FREEZE_KEY_WHEN_SCROLL="freezeKeyWhenScroll";
	public static final String PROP_FOCUS_ITEM_OFFSET="focusItemOffset";

	public static final String PROP_PAGE_MARGIN = "pageMargin";
	public static final String PROP_PAGE_SCROLL_DURATION = "pageScrollDuration";

	private View mData;

	private boolean mControlFrame=true;

	private boolean mShowFocusFrame=false;

	public VerticalPager2(Context context, View data) {
		super(context);

		mData = data;
		setShouldSetSelectedStatus(true);
		// This default is kept unless the freezeKeyWhenScroll bind below overrides it.
		setFreezeKeyWhenScrolling(true);
		PropertyUtils.setCommonProperties(this, data);

		Bind bind = data.getBindByName("offScreenPageLimit");
		if (bind != null) {
			// A non-numeric value makes Integer.parseInt throw out of the constructor; the numeric
			// binds below behave the same.
			setOffscreenPageLimit(Integer.parseInt(bind.getValue().getvalue()));
		}

		Bind propBind = data.getBindByName(PROP_FREEZE_KEY_WHEN_SCROLL);
		if (propBind != null) {
			setFreezeKeyWhenScrolling(Boolean.parseBoolean(propBind.getValue().getvalue()));
		}

		propBind = data.getBindByName(PROP_FOCUS_ITEM_OFFSET);
		if (propBind != null) {
			setFocusItemOffset(Integer.parseInt(propBind.getValue().getvalue()));
		}

		propBind = data.getBindByName(PROP_PAGE_MARGIN);
		if (propBind != null) {
			setPageMargin(Integer.parseInt(propBind.getValue().getvalue()));
		}

		propBind = data.getBindByName(PROP_PAGE_SCROLL_DURATION);
		if (propBind != null) {
			setPageScrollDuration(Integer.parseInt(propBind.getValue().getvalue()));
		}

		// Calls super because the override below only stores the caller's listener, which this
		// wrapper then forwards to.
		super.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mControlFrame) {
					switch (state) {
						case 1:
						case 2:
							ConfigState.getInstance().getFrameListener().freezeFrame();
							break;
						case 0:
							// Posted so the frame update runs on a later pass of the message queue
							// rather than inside the scroll-state callback.
							VerticalPager2.this.post(new Runnable() {
								@Override
								public void run() {
									ConfigState.getInstance().getFrameListener().updateFrame();
								}
							});
							break;
						default:
							break;
					}
				}
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});

		propBind = data.getBindByName("FragmentPagerAdapter");
		if (propBind != null) {
			try {
				// Reads an array value directly; on JSONException no adapter is set here.
				JSONArray jsa =propBind.getValue().getArrayValue();
				setAdapter(new BasicPagerAdapter(jsa));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// When both adapter binds exist, this one is set last and replaces the adapter set above.
		propBind = data.getBindByName("LoopPagerAdapter");
		if(propBind!=null) {
			try {
				// The value is parsed from its string form, and true is passed as the adapter's
				// second argument.
				JSONArray jsa =new JSONArray(propBind.getValue().getvalue());
				setAdapter(new BasicPagerAdapter(jsa,true));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With false, freeze and update calls stop but callbacks are still forwarded.
	 */
	public void setControlFrame(boolean control) {
		mControlFrame = control;
	}

	private VerticalViewPager2.OnPageChangeListener mPageChangeListener;

	@Override
	public void setOnPageChangeListener(VerticalViewPager2.OnPageChangeListener listener) {
		// Null until set, so the forwarding calls above check it first.
		mPageChangeListener = listener;
	}

	public android.view.View getViewByPosition(int pos) {
		// Finds a page only through the tag format "_BasicPagerAdapter_" plus the position;
		// returns null when no child view carries that tag.
		return findViewWithTag("_BasicPagerAdapter_" + pos);
	}
	@Override
	public View getViewData() {
		return mData;
	}

	@Override
	public void onAction(String eventType) {
		ActionUtils.handleAction(this, mData, eventType);
	}

	@Override
	public boolean showFocusFrame() {
		return mShowFocusFrame;
	}

	@Override
	public void setShowFocusFrame(boolean show) {
		mShowFocusFrame=show;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}
}
