/*
 * Loads the same text ad JSON as the scrolling view, but hands entry text to an ITextHost instead
 * of drawing it. setAdUri must come first: it takes the context from
 * SysUtils.currentApplication(), registers a content observer on the URI's parent and loads the
 * data. Each load, whether from setAdUri, a content change or an MSG_UPDATE_DATA message, parses
 * the data and passes the first entry's content to the host. Failures are only logged.
 */
package ipanel.join.ad.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class TextAdLoader2 {
	private final String TAG = this.getClass().getSimpleName();
	
	private Uri mAdUri;
    private String mAdRootUri;
    private TextAd mTextAd ;
    private int mIndex = 0;
    private int mCurrentCycle = 0;
    private boolean disableContentObserve = false;
    public int targetWidth = 1280;
    private int mLoopCount = 0;
    private int mLoopLimit = 1;
    private int dataPollingDelay = 0;
    /**
     * Reloads the data when it receives MSG_UPDATE_DATA; it is bound to the constructing thread's
     * looper.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case MSG_UPDATE_DATA:
				updateAdData();
				break;
			}
    	};
    };
    
    public ITextHost mTextHost;
    public TextAdLoader2(ITextHost host) {
		mTextHost = host;
	}
    
	/**
	 * Display side of the loader: showEntry receives each loaded entry's text.
	 */
	public interface ITextHost {
		void showEntry(String content);
		void hideText();
		boolean canShowText();
	}
	
	public void onScrollEnd() {
		Log.d(TAG, "onScrollEnd");
	}
	 ContentObserver mObserver;
	 {
		   // Runs before the constructor body, so the observer exists before setAdUri registers
		   // it.
		   mObserver = new MyObserver(new Handler(), this);
	   }

	 public String mDataCharset = "GBK";
    Context mContext;
	
    public void setAdUri(String contentUri, int loopLimit) {
    	mLoopLimit = loopLimit;
    	setAdUri(contentUri);
    }
    
	/**
	 * mContext is set here, so updateAdData depends on this having run. The root is the prefix
	 * through the last '/'; it is observed with descendants, then loaded synchronously.
	 */
	public void setAdUri(String contentUri) {
        mContext = SysUtils.currentApplication();
        contentUri = contentUri.trim();
        Log.d(TAG, "setAdUri uri="+contentUri);
        mLoopCount = 0;
        disableContentObserve = false;
        Uri uri = Uri.parse(contentUri);
        mAdUri = uri;
        mAdRootUri = contentUri.substring(0, contentUri.lastIndexOf('/')+1);
        mContext.getContentResolver().registerContentObserver(Uri.parse(mAdRootUri), true, mObserver);
        updateAdData();
    }
    
    static final int MSG_UPDATE_DATA = 1;
    public void setDataPollingDelay(int delay) {
    	dataPollingDelay = delay;
    }
    
    /**
     * Returns quietly before setAdUri. A failure before parsing keeps the previous mTextAd; every
     * exception is logged only.
     */
    protected void updateAdData() {
    	if (mAdUri == null) {
    		return;
    	}
    	try {
    		InputStream in = mContext.getContentResolver().openInputStream(mAdUri);
    		String jsonString = new String(IOUtils.IS2ByteArray(in), mDataCharset);
    		Log.d(TAG, mAdUri.toString());
    		Log.d(TAG, jsonString);
    		// Data may be wrapped as a script assignment ("var x = {...}")
    		if (jsonString.trim().startsWith("var")) {
    			// E.g. "var ad = {"id":"1"}" becomes "{"id":"1"}".
    			jsonString = jsonString.substring(jsonString.indexOf('=') + 1).trim();
    		}
    		mTextAd = JSONUtil.fromJSON(jsonString, TextAd.class);
    		mIndex = 0;
    		setupTextView();
    	}catch(Exception e) {
    		Log.w(TAG, "updateAdData exception", e);
    	}
    }
    
    private void setupTextView() {
    	if (mTextAd == null || mTextAd.flyads == null) {
    		return;
    	}
    	// mIndex was just reset to 0, so this is the first entry; an empty list throws
    	// IndexOutOfBoundsException, which updateAdData catches.
    	String flyContent = mTextAd.flyads.flyEntrys.get(mIndex).content;
    	Log.d(TAG, "setupTextView: flyContent = " + flyContent);
    	mTextHost.showEntry(flyContent);
    }
    
    /**
     * Weak reference lets the loader be collected while registered; after that, changes are
     * ignored.
     */
    static class MyObserver extends ContentObserver {
    	WeakReference<TextAdLoader2> hostReference;
    	public MyObserver(Handler handler, TextAdLoader2 host) {
			super(handler);
			hostReference = new WeakReference<TextAdLoader2>(host);
		}
    	@Override
    	public void onChange(boolean selfChange) {
    		super.onChange(selfChange);
    		if (hostReference != null) {
    			TextAdLoader2 host = hostReference.get();
    			if (host != null) {
    				host.updateAdData();
    			}
    		}
    	}
    }
}
