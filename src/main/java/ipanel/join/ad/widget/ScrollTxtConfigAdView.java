/*
 * Scrolling text ad view. It reads a JSON ad description from a content URI, styles and positions
 * itself from that data, and scrolls the entries one after another. setAdUri loads the data and
 * installs the scroll-end listener. That listener advances through the entries and counts full
 * passes. After the last entry of a pass it either reloads the data or, once the loop limit is
 * reached, notifies the listener and hides. A content observer on the URI's parent reloads the
 * data on change; it is dropped on detach and restored on attach unless unregisterContentObserver
 * was called.
 */
package ipanel.join.ad.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsoluteLayout;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.widget.ScrollTextView;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;
import ipanel.join.widget.ActionUtils;
import ipanel.join.widget.IConfigView;
import ipanel.join.widget.PropertyUtils;
import ipanel.join.widget.ScrollTxtView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ScrollTxtConfigAdView extends ScrollTxtView implements IConfigView {
	/**
	 * Name of the binding in the View data whose value the config constructor passes to setAdUri.
	 */
	public static final String PROP_AD_URI = "AdUri";
	
	private static final String TAG = ScrollTxtConfigAdView.class.getSimpleName();

    private TextAd mTextAd ;
    private Uri mAdUri;
    private String mAdRootUri;
    private TextAd.FlyEntry mEntry;
    /**
     * Index of the entry now shown in flyEntrys; every data load resets it to 0.
     */
    private int mIndex = 0;
    /**
     * Full passes through the entry list since the last setAdUri.
     */
    private int mLoopCount = 0;
    /**
     * -1 loops forever; any other value hides the view once mLoopCount reaches it.
     */
    private int mLoopLimit = -1;

	
	 /**
	  * Set by unregisterContentObserver so onAttachedToWindow does not register again; setAdUri
	  * clears it.
	  */
	 private boolean disableContentObserve = false;
	 
	 ContentObserver mObserver;
	 {
		   // Runs before any constructor body, so the observer exists before setAdUri; the Handler
		   // uses the constructing thread's looper.
		   mObserver = new MyObserver(new Handler(), this);
	   }

	 /**
	  * Charset used to turn the raw ad bytes into text before JSON parsing.
	  */
	 public String mDataCharset = "GBK";
	
	/**
	 * Called with the pass count when scrolling stops: loop limit reached, load failure, or no
	 * entry to show.
	 */
	public static interface OnLoopCompleteListener {
		public void onLoopComplete(int loopCount);
	}
	private OnLoopCompleteListener mLoopCompleteListener;
	public void setOnLoopCompleteListener(OnLoopCompleteListener l) {
		mLoopCompleteListener = l;
	}
	
	ScrollTextView.OnScrollEndListener mScrollEndListener = new ScrollTextView.OnScrollEndListener() {
		
		@Override
		public void onScrollEnd() {
			// Example with 3 entries and limit 2: after entry 2 ends, mIndex becomes 3 and
			// mLoopCount 1, so data reloads; at the end of the second pass mLoopCount is 2, so the
			// listener fires and the view hides.
			if (mTextAd == null || mTextAd.flyads == null) {
				return;
			}
			mIndex += 1;
			if (mIndex >= mTextAd.flyads.flyEntrys.size()) {
				mLoopCount += 1;
				//Keep looping unless mLoopLimit has been set.
				if (mLoopLimit != -1 && mLoopCount >= mLoopLimit) { // as no need to loop any more
					if (mLoopCompleteListener != null) {
						mLoopCompleteListener.onLoopComplete(mLoopCount);
					}
					pauseScroll();
					setVisibility(android.view.View.GONE);
				} else { //Otherwise, start new loop.
					// Reloading rather than just resetting the index picks up edited data and
					// restarts at entry 0.
					updateAdData();
				}
			} else {
				showTextEntry();
			}
		}
	};
	
	 public ScrollTxtConfigAdView(Context context) {
	        super(context);
	    }

	    public ScrollTxtConfigAdView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    
	    /**
	     * The limit must be stored first because setAdUri loads and starts scrolling at once.
	     */
	    public void setAdUri(String contentUri, int loopLimit) {
	    	mLoopLimit = loopLimit;
	    	setAdUri(contentUri);
	    }
		/**
		 * A null contentUri throws NullPointerException at trim.
		 */
		public void setAdUri(String contentUri) {
			contentUri = contentUri.trim();
	        Log.d(TAG, "setAdUri uri="+contentUri);
	        mLoopCount = 0;
	        disableContentObserve = false;
	        // Drops the old registration so the observer listens only to the new root.
	        unregisterContentObserverInternal();
	        Uri uri = Uri.parse(contentUri);
	        mAdUri = uri;
	        mAdRootUri = contentUri.substring(0, contentUri.lastIndexOf('/')+1);
	        getContext().getContentResolver().registerContentObserver(Uri.parse(mAdRootUri), true, mObserver);
	        setOnScrollEndListener(mScrollEndListener);
	        updateAdData();
	    }
	    
	    /**
	     * Reads the whole stream, decodes it with mDataCharset and parses it into TextAd, then
	     * shows the view and applies layout, style and the first entry. Any exception, such as a
	     * missing stream, bad JSON or a non-numeric fontSize, reports the pass count, stops
	     * scrolling and hides the view. The content observer also calls this.
	     */
	    protected void updateAdData() {
	    	try {
	    		InputStream in = getContext().getContentResolver().openInputStream(mAdUri);
	    		String jsonString = new String(IOUtils.IS2ByteArray(in), mDataCharset);
	    		Log.d(TAG, mAdUri.toString());
	    		Log.d(TAG, jsonString);
	    		// Data may be wrapped as a script assignment ("var x = {...}")
	    		if (jsonString.trim().startsWith("var")) {
	    			// Keeps only the text after the first '=', e.g. "var ad = {"id":"1"}" becomes
	    			// "{"id":"1"}".
	    			jsonString = jsonString.substring(jsonString.indexOf('=') + 1).trim();
	    		}
	    		mTextAd = JSONUtil.fromJSON(jsonString, TextAd.class);
	    		mIndex = 0;
	    		setVisibility(android.view.View.VISIBLE);
	    		updateAdLayout();
	    		setupTextView();
	    		showTextEntry();
	    	}  catch(Exception e) {
	    		if (mLoopCompleteListener != null) {
	    			mLoopCompleteListener.onLoopComplete(mLoopCount);
	    		}
	    		pauseScroll();
				setVisibility(android.view.View.GONE);
	    		Log.w(TAG, "updateAdData exception", e);
	    	}
	    }
	    
	    /**
	     * runType "up" scrolls bottom to top; any other value, null included, scrolls right to
	     * left.
	     */
	    private void setupTextView() {
	    	if (mTextAd == null || mTextAd.flyads == null) {
	    		return;
	    	}
	    	setSpeed(mTextAd.flyads.speed);
	    	if (TextAd.TYPE_BOTTOM_TO_TOP.equals(mTextAd.flyads.runType)) {
	    		setScrollDirection(ScrollTextView.ScrollDirection.BOTTOM_TO_TOP);
	    	} else {
	    		setScrollDirection(ScrollTextView.ScrollDirection.RIGHT_TO_LEFT);
	    	}
	    	if (!TextUtils.isEmpty(mTextAd.flyads.fontColor)) {
	    		// An unparsable fontColor falls back to black; an empty one leaves the current
	    		// colour.
	    		int color = Color.BLACK;
	    		try {
	    			color = Color.parseColor(mTextAd.flyads.fontColor);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		setTextColor(color);
	    	}
	    	// fontSize is scaled by layoutFactor and applied in pixels, e.g. "24" at factor 1.5
	    	// gives 36px.
	    	setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutFactor * Integer.parseInt(mTextAd.flyads.fontSize));
	    	if (!TextUtils.isEmpty(mTextAd.flyads.backgroundColor)) {
	    		int color = Color.TRANSPARENT;
	    		try {
	    			color = Color.parseColor(mTextAd.flyads.backgroundColor);
	    		} catch(Exception e) {}
	    		if (!TextUtils.isEmpty(mTextAd.flyads.transparency)) {
	    			// Alpha is clamped to 0..255 ("300" gives 255) and replaces the colour's
	    			// alpha; an unparsable colour keeps RGB 0, so the result is black at that
	    			// alpha.
	    			int alpha = Integer.parseInt(mTextAd.flyads.transparency);
	    			alpha = Math.max(0, alpha);
	    			alpha = Math.min(255, alpha);
	    			color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	    		}
	    		setBackgroundColor(color);
	    	}
	    	if (!TextUtils.isEmpty(mTextAd.flyads.backgroundImage)) {
	    		// Resolved against mAdRootUri. It replaces any background colour set above; a
	    		// missing file is only logged.
	    		String url = mAdRootUri + mTextAd.flyads.backgroundImage;
	    		try {
					InputStream bmpIn = getContext().getContentResolver().openInputStream(Uri.parse(url));
					Bitmap bmp;
					try {
						bmp = BitmapFactory.decodeStream(bmpIn);
					} finally {
						if (bmpIn != null) {
							try {
								bmpIn.close();
							} catch (IOException e) {
							}
						}
					}
					setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
	    private void showTextEntry() {
	    	// With no data or mIndex past the end, it only notifies the listener and leaves the
	    	// text unchanged.
	    	if (mTextAd == null || mTextAd.flyads == null || mTextAd.flyads.flyEntrys.size() <= mIndex) {
	    		if (mLoopCompleteListener != null) {
	    			mLoopCompleteListener.onLoopComplete(mLoopCount);
	    		}
	    		return;
	    	}
	    	mEntry = mTextAd.flyads.flyEntrys.get(mIndex);
	    	Log.d(TAG, "showTextEntry content: " + mEntry.content);
	    	setText(mEntry.content);
	    	// Passes cycles minus one, never below zero: cycles 3 gives 2, cycles 0 gives 0.
	    	startScroll(Math.max(0, mEntry.cycles-1));
	    }
	    
	    @Override
	    protected void onAttachedToWindow() {
	    	super.onAttachedToWindow();
			// Restarts the current entry, since detaching paused the scroll.
			showTextEntry();
			if (mAdUri != null && !disableContentObserve) {
				getContext().getContentResolver().registerContentObserver(Uri.parse(mAdRootUri), true, mObserver);
			}
	    }
	    
	    @Override
	    protected void onDetachedFromWindow() {
	    	// Pauses and unregisters before super so no reload or scroll runs while detached.
	    	pauseScroll();
	    	unregisterContentObserverInternal();
	    	super.onDetachedFromWindow();
	    }
	    
	    private void unregisterContentObserverInternal() {
	    	getContext().getContentResolver().unregisterContentObserver(mObserver);
	    }
	    
	    public void unregisterContentObserver() {
	    	// The flag makes the unregistration survive reattachment until the next setAdUri.
	    	disableContentObserve = true;
	    	unregisterContentObserverInternal();
	    }
	    
	    /**
	     * Holds the view weakly so the resolver's registration does not keep it alive; once the
	     * view is collected, changes are ignored.
	     */
	    static class MyObserver extends ContentObserver {
	    	WeakReference<ScrollTxtConfigAdView> hostReference;
	    	public MyObserver(Handler handler, ScrollTxtConfigAdView host) {
				super(handler);
				hostReference = new WeakReference<ScrollTxtConfigAdView>(host);
			}
	    	@Override
	    	public void onChange(boolean selfChange) {
	    		super.onChange(selfChange);
	    		if (hostReference != null) {
	    			ScrollTxtConfigAdView host = hostReference.get();
	    			if (host != null) {
	    				host.updateAdData();
	    			}
	    		}
	    	}
	    }
	    
	    private boolean mEnableAutoLayout = false;
	    /**
	     * Scales both layout geometry and font size; font size picks up a new factor only on the
	     * next data load.
	     */
	    private float layoutFactor = 1.0f;
	    public void setAutoLayoutEnabled(boolean enable) {
	    	mEnableAutoLayout = enable;
	    	updateAdLayout();
	    }
	    
	    public void setLayoutFactor(float factor) {
	    	this.layoutFactor = factor;
	    	updateAdLayout();
	    }
	    
	    public void updateAdLayout() {
	    	// Acts only when enabled, the parent is an AbsoluteLayout and data is loaded.
	    	if (mEnableAutoLayout && getParent() instanceof AbsoluteLayout && mTextAd != null) {
	    		try {
	    			// E.g. width "400", height "40", x "100", y "600" at factor 1.5 gives 600x60
	    			// at (150,900); parse failures are logged and the old params kept.
	    			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)(Integer.parseInt(mTextAd.width) * layoutFactor), (int)(Integer.parseInt(mTextAd.height)*layoutFactor), 
		    				(int)(Integer.parseInt(mTextAd.x)*layoutFactor), (int)(Integer.parseInt(mTextAd.y)*layoutFactor));
	        		setLayoutParams(lp);
	        		requestLayout();
	    		} catch (Exception e) {
					Log.w(TAG, "updateAdLayout exception", e);
				}
	    	}
	    }
	    
	    private View mView;
	    /**
	     * Applies common properties, then starts loading at once if an AdUri binding is present.
	     */
	    public ScrollTxtConfigAdView(Context ctx, View data) {
			this(ctx);
			mView = data;
			PropertyUtils.setCommonProperties(this, data);
			Bind b = data.getBindByName(PROP_AD_URI);
			if (b != null) {
				setAdUri(b.getValue().getvalue());
			}
		}
		
		@Override
		public View getViewData() {
			return mView;
		}
		
		@Override
		public void onAction(String action) {
			ActionUtils.handleAction(this, mView, action);
		}

		/**
		 * Only stored and reported back through showFocusFrame.
		 */
		private boolean mShowFocusFrame = false;
		@Override
		public boolean showFocusFrame() {
			return mShowFocusFrame;
		}
		
		@Override
		public void setShowFocusFrame(boolean show) {
			mShowFocusFrame = show;
		}
}
