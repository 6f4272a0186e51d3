/*
 * Plays a slideshow of ad images listed in a JSON index that is read through the ContentResolver,
 * alternating between two ImageViews. setAdUri stores the index URI and its directory, then calls
 * updateAdData, which parses the index and calls showImage. showImage loads the entry at mIndex
 * and posts message 0 on mHandler; handleMessage advances mIndex and, after the last entry, counts
 * a loop and either reloads the data or reports completion. A ContentObserver on the index
 * directory reruns updateAdData when content there changes while the view is visible.
 */
package ipanel.join.ad.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IImageProcessor;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.JSONUtil;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;
import ipanel.join.widget.ActionUtils;
import ipanel.join.widget.IConfigView;
import ipanel.join.widget.PropertyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ImageAdView2 extends ImageSwitcher implements IConfigView {
	private static final String TAG = ImageAdView2.class.getSimpleName();
	/**
	 * Called from showImage with the entry's resolved URI, before any video rewrite and before the
	 * image is loaded.
	 */
	public interface OnImageSwitchListener {
		void beforeImageSwitch(ImageAdView2 target, Uri nextImage);
	}

	/**
	 * Receives mLoopCount when the loop limit is reached, or when there is nothing to show and a
	 * limit other than -1 is set.
	 */
	public interface OnLoopCompleteListener {
		void onLoopComplete(int count);
	}

	/**
	 * Called only from the failure path of updateAdData, after the loop-complete callback if one
	 * applies.
	 */
	public interface OnLoopFailListener {
		void onLoopFail();
	}

	/**
	 * Holds the view through a WeakReference so that the registered observer does not keep it
	 * reachable; changes that arrive while the view is not VISIBLE are ignored.
	 */
	static class MyObserver extends ContentObserver {
		WeakReference<ImageAdView2> hostReference;

		public MyObserver(Handler handler, ImageAdView2 host) {
			super(handler);
			hostReference = new WeakReference<ImageAdView2>(host);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (hostReference != null) {
				ImageAdView2 host = hostReference.get();
				if (host != null && host.getVisibility() == android.view.View.VISIBLE) {
					Log.d(TAG, "MyObserver content changed, update data");
					host.updateAdData();
				}
			}
		}

	}


	public static class VideoImageProcessor implements IImageProcessor {

		@Override
		public Bitmap processBitmap(String uri, ImageFetchTask task) {
			Log.d(TAG, "load video iframe uri=" + uri);
			Context ctx = SysUtils.currentApplication();
			Bitmap ret = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			File temp = null;
			try {
				// getQueryParameter decodes the value that showImage encoded with URLEncoder.
				String curl = Uri.parse(uri).getQueryParameter("curl");
				Uri u = Uri.parse(curl);
				Log.d(TAG, "load video iframe curl=" + u.toString());
				temp = File.createTempFile("vframe", "", ctx.getCacheDir());
				InputStream is = ctx.getContentResolver()
						.openInputStream(u);
				IOUtils.streamCopy(is, new FileOutputStream(temp));
				Log.d(TAG, "loadVideoFrame from " + temp.getAbsolutePath()
						+ ", size=" + temp.length());
				retriever.setDataSource(temp.getAbsolutePath());
				ret = retriever.getFrameAtTime(-1);
				Log.d(TAG, "loadVideoFrame bitmap=" + ret);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
				if (temp != null) {
					temp.delete();
				}
			}
			return ret;
		}

	}

	/**
	 * Binding names read by the configuration constructor.
	 */
	public static final String PROP_AD_URI = "AdUri";
	public static final String PROP_RANDOM_ANIMATION = "randomAnimation";
	/**
	 * Ad URI up to and including its last '/'; entry file names are appended to it, and it is the
	 * URI the observer watches.
	 */
	private String mAdRootUri;
	private Uri mAdUri;
	private ImageAd.ImageEntry mEntry;
	private ImageAd mImageAd;
	private OnImageSwitchListener mImageSwitchListener;
	/**
	 * Message 0 is the slideshow tick. With 3 entries and mLoopLimit 2: mIndex 2 becomes 3, so
	 * mLoopCount becomes 1 and mIndex 0, and since 1 < 2 the data is reloaded; at the end of the
	 * next loop mLoopCount is 2, so the listener (or the default image) ends the show.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mImageAd == null || mImageAd.imgAds == null) {
					return;
				}
				mIndex++;
				if (mIndex >= mImageAd.imgAds.imgEntrys.size()) {
					mLoopCount++;
					mIndex = 0;
					if (mLoopLimit == -1
							|| mLoopCount < mLoopLimit) {
						Log.d(TAG, "current loop complete, reload data");

						// Because mIndex is 0 and the list is not empty, the size check in
						// updateAdData forces a re-parse and showImage(false), which restarts at
						// the first entry.
						updateAdData();
					} else if (mLoopCompleteListener != null) {
						mLoopCompleteListener.onLoopComplete(mLoopCount);
					} else {
						showDefaultImage();
					}
				} else {
					showImage(true);
				}
				break;
			}
		}

	};

	private String mAdId;
	private int mAdShowType;

	private int mIndex = 0;
	private OnLoopCompleteListener mLoopCompleteListener;

	private OnLoopFailListener mFailListener;
	/**
	 * Becomes true when setAdUri is called with observeContent false or when
	 * unregisterContentObserver runs; onAttachedToWindow checks it before registering again.
	 */
	private boolean disableContentObserve = false;
	private int mLoopCount = 0;
	/**
	 * -1 means loop without limit; it is set only through the setAdUri overloads that take a
	 * limit.
	 */
	private int mLoopLimit = -1;

	/**
	 * Last JSON text that was applied; it is cleared on a new URI or after a failure so that the
	 * next read parses again.
	 */
	private String mLastJson;
	private boolean mRandomAnimation = true;

	private boolean mEnableAutoLayout = false;
	/**
	 * Screen width in pixels divided by the target width; JSON positions are multiplied by it and
	 * the decode density is divided by it.
	 */
	private float mAutoLaoutScale = 1.0f;
	private long mAdShowTime = 0;
	private Drawable mDefaultImage = null;

	/**
	 * The observer's Handler is bound to the thread that constructs the view.
	 */
	ContentObserver mObserver = new MyObserver(new Handler(), this);
	private View mView;
	private boolean mShowFocusFrame = false;
	private boolean mLoadImageInUIThread = false;

	/**
	 * true makes updateAdLayout use FrameLayout margins; false makes it use AbsoluteLayout
	 * positions.
	 */
	private boolean mLayoutType = false;


	public ImageAdView2(Context context) {
		super(context);
		init();
	}

	public ImageAdView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {

		// The factory creates the two children that the switcher alternates between; FIT_XY
		// stretches each image to fill the view.
		setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public android.view.View makeView() {
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return iv;
			}
		});
	}

	public void setDefaultDrawable(Drawable d) {
		mDefaultImage = d;
		// Reloads so that the new drawable is used if the load fails.
		updateAdData();
	}

	public void setAutoLayoutEnabled(boolean enable) {
		mEnableAutoLayout = enable;
		updateAdLayout();
	}

	// 判断是框架布局还是绝对定位
	public void setLayoutType(boolean type) {
		this.mLayoutType = type;
	}

	public void setAutoLayoutTargetWidth(float width) {
		// For example, a 1920 px wide screen with a target width of 1280 gives a scale of 1.5. It
		// only affects layouts and loads that run after this call.
		mAutoLaoutScale = getResources().getDisplayMetrics().widthPixels / width;
	}

	public void setRandomAnimationEnabled(boolean enable) {
		mRandomAnimation = enable;
	}

	public void setAdUri(String uri, int limit) {
		setAdUri(uri, limit, true);
	}

	public void setAdUri(String uri, int limit, boolean observeContent) {
		mLoopLimit = limit;
		setAdUri(uri, observeContent);
	}

	public void setAdUri(String uri, String adId, int shType) {
		this.mAdId = adId;
		this.mAdShowType = shType;
		Log.d(TAG, "mAdId = " + this.mAdId + " ,mAdShowType =" + this.mAdShowType);
		setAdUri(uri, true);
	}

	/**
	 * Seconds for one full cycle; each entry is shown for this time divided by the entry count.
	 * For example, show type 1 with another id gives 4 s, so 2 entries get 2000 ms each.
	 */
	public int getCurrentAdShowTime() {
		if (mAdShowType == 1) {
			if ("145".equals(mAdId)) {
				return 2;
			}
			return 4;
		} else {
			return 6;
		}
	}

	public void setAdUri(String uri, boolean observeContent) {
		uri = uri.trim();
		Log.d(TAG, "setAdUri uri=" + uri);
		disableContentObserve = !observeContent;
		mLoopCount = 0;
		mLastJson = null;
		// Unregistering first keeps the observer from staying bound to a previous root.
		unregisterContentObserverInternal();
		mAdUri = Uri.parse(uri);
		mAdRootUri = uri.substring(0, uri.lastIndexOf('/') + 1);
		if (!disableContentObserve) {
			getContext()
					.getContentResolver()
					.registerContentObserver(Uri.parse(mAdRootUri), true,
							mObserver);
		}
		updateAdData();
	}

	private void unregisterContentObserverInternal() {
		getContext().getContentResolver().unregisterContentObserver(mObserver);
	}

	public void unregisterContentObserver() {
		Log.d(TAG, "unregisterContentObserver");
		disableContentObserve = true;
		unregisterContentObserverInternal();
	}

	public ImageAd getAdData() {
		return mImageAd;
	}

	/**
	 * Reads the index as GBK text. A leading JavaScript assignment such as "var ad = {...}" is cut
	 * down to the text after the first '='.
	 */
	protected void updateAdData() {
		Log.d(TAG, "updateAdData");
		try {
			InputStream is = getContext().getContentResolver().openInputStream(
					mAdUri);
			String json = new String(IOUtils.IS2ByteArray(is), "GBK");
			Log.d(TAG, json);
			String pre = "var";
			if (json.trim().startsWith(pre)) {
				json = json.substring(json.indexOf('=') + 1).trim();
			}
			// check if data changed
			if (!json.equals(mLastJson) || mImageAd == null || mImageAd.imgAds == null || mImageAd.imgAds.imgEntrys.size() > mIndex) {
				mImageAd = JSONUtil.fromJSON(json, ImageAd.class);
				// The index may be the image list itself rather than an object that wraps it.
				if (mImageAd.imgAds == null) {
					Log.d(TAG,
							"no imgAds, try to load ImageAds directly from json");
					mImageAd.imgAds = JSONUtil.fromJSON(json,
							ImageAd.ImageAds.class);
				}
				mIndex = 0;
				updateAdLayout();
				setVisibility(VISIBLE);

				// With synchronous loading the image is set at once, so the background is hidden
				// straight away.
				if (getBackground() != null && mLoadImageInUIThread) {
					getBackground().setAlpha(0);
				}
				Log.d(TAG, "updateAdData with data change");
				showImage(false);
				mLastJson = json;
			} else {
				Log.d(TAG, "updateAdData no data change");
				mHandler.removeMessages(0);
				Log.d(TAG,"total show time =" + getCurrentAdShowTime());
				if (mImageAd.imgAds.imgEntrys.size() > 1) {
					// Only reschedules the tick when there is more than one entry to switch
					// between.
					mHandler.sendEmptyMessageDelayed(0, getCurrentAdShowTime() * 1000 / mImageAd.imgAds.imgEntrys.size());
				}
			}
		} catch (Exception e) {
			// Any read or parse error stops the tick, notifies the listeners, shows the default
			// image and clears mLastJson.
			Log.e(TAG, "updateAdData exception " + e);
			mHandler.removeMessages(0);
			if (mLoopCompleteListener != null && mLoopLimit != -1) {
				mLoopCompleteListener.onLoopComplete(mLoopCount);
			}
			if (mFailListener != null) {
				mFailListener.onLoopFail();
			}
			showDefaultImage();

			mLastJson = null;
		}

	}

	void showDefaultImage() {
		Log.d(TAG, "showDefaultImage, mDefaultImage=" + mDefaultImage);
		// With no default drawable, the background is made fully opaque so it shows instead of an
		// image.
		if (mDefaultImage == null && getBackground() != null) {
			getBackground().setAlpha(255);
		}
		if (getNextView() != null) {
			setImageDrawable(mDefaultImage);
		}
	}

	/**
	 * get the size after auto layout calculate from the origin size
	 *
	 * @param size
	 *            the origin size value
	 * @return the size after calculate
	 */
	protected int getScaledSize(String size) {
		// Truncates toward zero: "101" at scale 1.5 gives 151. A non-numeric value throws, and
		// updateAdLayout catches it.
		return (int) (Integer.parseInt(size) * mAutoLaoutScale);
	}

	/**
	 * Does nothing unless auto layout is on, data is present and the parent type matches
	 * mLayoutType.
	 */
	public void updateAdLayout() {
		if (mLayoutType) {
			if (mEnableAutoLayout && getParent() instanceof FrameLayout && mImageAd != null) {
				try {
					FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
							getScaledSize(mImageAd.width), getScaledSize(mImageAd.height));
					ll.leftMargin = getScaledSize(mImageAd.x);
					ll.topMargin = getScaledSize(mImageAd.y);
					setLayoutParams(ll);
					requestLayout();

					Log.d(TAG, "set FrameLayout compeleted");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (mEnableAutoLayout && getParent() instanceof AbsoluteLayout && mImageAd != null) {
				try {
					AbsoluteLayout.LayoutParams ll = new AbsoluteLayout.LayoutParams(
							getScaledSize(mImageAd.width), getScaledSize(mImageAd.height),
							getScaledSize(mImageAd.x), getScaledSize(mImageAd.y));
					setLayoutParams(ll);
					requestLayout();

					Log.d(TAG, "set AbsoluteLayout compeleted");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void setOnImageSwitchListener(OnImageSwitchListener l) {
		mImageSwitchListener = l;
	}

	public void setOnLoopCompleteListener(OnLoopCompleteListener l) {
		this.mLoopCompleteListener = l;
	}

	public void setOnLoopFailListener(OnLoopFailListener l) {
		this.mFailListener = l;
	}

	protected void showImage(boolean animate) {
		// Removing any pending tick first keeps a single advance queued. If mIndex is out of
		// range, the method reports loop completion (when a limit is set) and returns without
		// scheduling.
		mHandler.removeMessages(0);
		if (mImageAd != null && mImageAd.imgAds != null && mImageAd.imgAds.imgEntrys.size() > mIndex) {
		} else {
			if (mLoopCompleteListener != null && mLoopLimit != -1) {
				mLoopCompleteListener.onLoopComplete(mLoopCount);
			}
			return;
		}
		mEntry = mImageAd.imgAds.imgEntrys.get(mIndex);
		String uriStr = mAdRootUri + mEntry.getFileName();
		Log.d(TAG, "show image animate=" + animate + ", uri: " + uriStr);
		Uri uri = Uri.parse(uriStr);
		if (mRandomAnimation) {
			SwitchAnimations.setRandomAnimation(this);//动画效果
		}
		if (mImageSwitchListener != null) {
			mImageSwitchListener.beforeImageSwitch(this, uri); //图片显示前回调
		}
		// The rewrite happens after the listener call, so listeners see the plain file URI.
		if (isVideoImage(uri)) {
			uri = Uri
					.parse("video-image://?"
							+ "curl"
							+ "="
							+ URLEncoder.encode(uri.toString()));
		}
		// When animating, the image loads into the hidden next view, and showNext is called once
		// loading finishes; otherwise the current view is replaced in place.
		if (animate) {
			// showNext是ViewSwitcher的方法，实现动画切换效果
			Log.d(TAG, "show next, displayChild = " + getDisplayedChild());
			ImageView next = (ImageView) getNextView();
			loadImage(uri, next, true);
		} else {
			Log.d(TAG, "show displayChild = " + getDisplayedChild());
			ImageView cur = (ImageView) getCurrentView();
			loadImage(uri, cur, false);
		}
		Log.d(TAG, "show image end uri = " + uriStr);

		//确保图片数量大于0
		if (mImageAd.imgAds.imgEntrys.size() > 0) {
			//图片切换
			mHandler.sendEmptyMessageDelayed(0, getCurrentAdShowTime() * 1000 / mImageAd.imgAds.imgEntrys.size());
		}
	}

	protected void loadImage(final Uri uri, final ImageView imageView,
			final boolean showNext) {
		// Synchronous path: setImageURI decodes on the calling thread and the switch happens at
		// once.
		if (mLoadImageInUIThread) {
			imageView.setImageURI(uri);
			if (showNext) {
				showNext();
			}
		} else {
			ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(getContext());
			fetcher.addImageProcessor("video-image", new VideoImageProcessor());
			BaseImageFetchTask task = fetcher.getBaseTask(uri.toString());
			task.setTaskCachePolicy(ImageFetchTask.CachePolicy.NO_CACHE);

			if (mEnableAutoLayout && mAutoLaoutScale != 1.0f) {
				// For example, a densityDpi of 320 with a scale of 2 gives 160.
				task.setBitmapDensity((int) (getResources().getDisplayMetrics().densityDpi / mAutoLaoutScale));
			}
			task.setListener(new ImageFetchListener() {

				@Override
				public void OnComplete(int status) {
					Log.d(TAG, "loadImage complete showNext=" + showNext
							+ " status=" + status + ", uri=" + uri
							+ ", imageDrawable=" + imageView.getDrawable());
					// Only status 0 counts as success; any other status shows the default image.
					if (status == 0) {
						if (getBackground() != null) {
							getBackground().setAlpha(0);
						}
						if (showNext) {
							showNext();
						}
					} else {
						showDefaultImage();
					}
				}
			});
			// The view's current bitmap is kept as the placeholder while the new one loads.
			Drawable d = imageView.getDrawable();
			if (d instanceof BitmapDrawable) {
				task.setLoadingBitmap((((BitmapDrawable) d).getBitmap()));
				Log.d(TAG, "loadImage, loading bitmap=" + task.getLoadingBitmap());
			} else {
				Log.d(TAG, "loadImage, no loading bitmap, drawable=" + d  + ", imageView=" + imageView);
			}
			fetcher.loadImage(task, imageView);
		}
	}

	public boolean isVideoImage(Uri uri) {
		if (uri != null && uri.getEncodedPath() != null) {
			// The extension check is case-insensitive and looks only at the encoded path, so query
			// strings do not affect it.
			String path = uri.getEncodedPath().toLowerCase();
			return path.endsWith(".mpeg") || path.endsWith(".mpg")
					|| path.endsWith(".mp4") || path.endsWith(".m4v")
					|| path.endsWith(".ts");
		} else {
			if (uri != null) {
				Log.d(TAG, "loadVideoFrame invalid encodedPath: "
						+ uri.getEncodedPath());
			} else {
				Log.d(TAG, "loadVideoFrame uri is null");
			}
			return false;
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d(TAG, "onAttachedToWindow disableContentObserve = "
				+ disableContentObserve);
		// Registers again after a reattach, because onDetachedFromWindow unregisters.
		if (mAdUri != null && !disableContentObserve) {
			getContext()
					.getContentResolver()
					.registerContentObserver(Uri.parse(mAdRootUri), true,
							mObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the tick on detach; reattaching does not restart it, and only a content change or
		// a new update resumes the show.
		mHandler.removeMessages(0);
		unregisterContentObserverInternal();
		super.onDetachedFromWindow();
	}



	/**
	 * Builds the view from configuration bindings. randomAnimation is applied before AdUri so the
	 * first load uses it. The URI is set with a null id and show type 1, which gives a 4 second
	 * cycle.
	 */
	public ImageAdView2(Context ctx, View data) {
		this(ctx);
		mView = data;
		PropertyUtils.setCommonProperties(this, data);
		Bind binding = data.getBindByName(PROP_RANDOM_ANIMATION);
		if (binding != null) {
			setRandomAnimationEnabled(Boolean.parseBoolean(binding.getValue()
					.getvalue()));
		}
		binding = data.getBindByName(PROP_AD_URI);
		if (binding != null) {
			setAdUri(binding.getValue().getvalue(), null, 1);
		}
	}

	/**
	 * Must be set before setAdUri for the first load to use it.
	 */
	public void setLoadImageInUiThread(boolean uiThread) {
		this.mLoadImageInUIThread = uiThread;

	}

	@Override
	public View getViewData() {
		return mView;
	}

	@Override
	public void onAction(String event) {
		ActionUtils.handleAction(this, mView, event);
	}

	@Override
	public boolean showFocusFrame() {
		return mShowFocusFrame;
	}

	@Override
	public void setShowFocusFrame(boolean show) {
		mShowFocusFrame = show;
	}
}
