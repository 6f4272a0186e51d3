/*
 * A focusable poster tile that binds a Program to an image with overlays: corner icons in the "lt"
 * and "rt" slots of a CornerImgTextView, and a bottom-left text tag over a dark gradient strip.
 * onItemInit must run before bindData, because bindData reads the holder, host and theme that
 * onItemInit stores; onItemInit also applies the theme styles, the poster placeholder, the corner
 * radius and the focus effect. bindData starts poster and corner-icon loads through the holder's
 * image fetcher only when the poster changed or the current drawable is not reported as loaded.
 * Each layout pass that changes the image size calls setFocusIcon, which adds a ripple view for a
 * per-type focus icon on first need. Focus changes then drive the blink animation and that ripple.
 */
package com.melsadex.join.homed.stbportal.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;

import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;

public class MediaLayoutImg extends BaseMediaLayout implements ViewGroupSelector.IFocusRegionHandler {
	/**
	 * Every Log.d guarded by this constant runs, because it is true.
	 */
	static final boolean DEBUG = true;
	
	/**
	 * Kept as a field because setFocusIcon adds the ripple view through this builder long after
	 * init.
	 */
	protected LayoutBuilder lb;
	
	public ImageView imageView;
	public ImageView infoShadow;
	public CornerImgTextView cornerImgTextView;
	public TextView blTag; //left bottom
	protected RippleViewWrapper rippleView;
	
	/**
	 * Image size seen at the previous layout pass. Both start at 0, so the first layout with a
	 * non-zero image size triggers setFocusIcon.
	 */
	protected int lastImageWidth;
	protected int lastImageHeight;
	/**
	 * Screen width handed to each image fetch task for density scaling. It comes from the theme's
	 * primary background image, or 1920 when that image is absent.
	 */
	protected int targetScreenWidth;
	/**
	 * Copied from the item's AbsPosition in bindData; setFocusIcon does nothing while it is false.
	 */
	protected boolean displayFocusIcon = false;
	protected ThemeManager.Theme theme;
	/**
	 * Non-null only while focus effect 1 is selected; dispatchDraw and onFocusChanged skip the
	 * blink when it is null.
	 */
	protected BlinkAnimation mBlinkAnimation;
	protected Drawable focusIcon;
	protected String name;
	protected Program program;
	
    protected ItemHolder holder;
    protected ProgramAdapter.AdapterHost host;
    
	public MediaLayoutImg(Context context) {
		super(context);
	}
	public MediaLayoutImg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MediaLayoutImg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void init() {
		super.init();
		
		lb = new LayoutBuilder(getContext(), null, this, false);
		
		// The poster follows this layout's pressed and focused state through dupParentState.
		imageView = (ImageView)lb.addImage(ImageView.class, false)
			.layout(WRAP_CONTENT, WRAP_CONTENT)
			.dupParentState(true)
			.attach().getView();
		
		// The overlays align their right edge, and the shadow and tag also their bottom edge, to
		// the poster rather than to the whole tile.
		cornerImgTextView = (CornerImgTextView)lb.add(CornerImgTextView.class)
				.layout(MATCH_PARENT, MATCH_PARENT)
				.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId())
				.getView();
		
		// A strip 34 high along the poster's bottom, painted with the gradient set in onItemInit.
		infoShadow = (ImageView)lb.add(ImageView.class)
				.layout(MATCH_PARENT, 34)
				.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId())
				.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId())
				.getView();
		
		// The tag sits 8 in from the poster's left and bottom edges.
		blTag = (TextView)lb.addText(TextView.class)
				.layout(MATCH_PARENT, WRAP_CONTENT)
				.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId())
				.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId())
				.margin(8, 0, 0, 8)
				.getView();

        setFocusable(true);
	}
	
	@Override
	public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
		this.holder = holder;
		this.host = host;
		theme = host.getTheme();
		
		ThemeWidgetBuilder.setDefaultTextStyle(theme, blTag, theme.textDp18);
		
		imageView.setBackgroundDrawable(StaticResources.getPosterDefault());
		
		// The theme gives the radius in dp, so it is converted to pixels first.
		setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
		// A top-to-bottom gradient from fully transparent to mostly opaque black with square
		// corners, drawn under the bottom-left tag.
		infoShadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0x00000000, 0xCC000000}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
		
		targetScreenWidth = theme.primaryBgImage != null ? theme.primaryBgImage.targetScreenWidth : 1920;
		
		FocusConfig fConfig = (FocusConfig)holder.rootView.getTag(R.id.tag_focus_type);
		if(DEBUG)Log.d(TAG, "onItemInit " + (theme.primaryBgImage != null ? "targetScreenWidth = " + theme.primaryBgImage.targetScreenWidth : "primaryBgImage is null - " + targetScreenWidth)
				+ ", fConfig = " + fConfig);
		// A FocusConfig tagged on the item's root view overrides the host's default effect unless
		// its effect is -1.
		if(fConfig != null && fConfig.focusEffect != -1) {
			setFocusEffect(fConfig.focusEffect);
		} else {
			setFocusEffect(host.getFocusEffect());
		}
	}
	
	@Override
	public void bindData(Object data, int resId, boolean posterChanged) {
        ItemHolder holder = this.holder;
        // Looked up again on every bind; the end of this method reads it for displayFocusIcon.
        holder.absPosition = host.getChildAbsPosition(resId);
        
        // Reset so that log lines for non-Program data do not show the previous item's name.
        name = null;
		if (data instanceof Program) {
			Program p = (Program) data;
			program = p;
			name = program.name;
			
			// A rebind with the same, already loaded poster keeps the current bitmap instead of
			// fetching it again.
			if(posterChanged || !ImageWorker.isLoadedDrawable(imageView.getDrawable())) {
				if (data instanceof SpecialAction) {
					SpecialAction action = (SpecialAction) data;
					// A local icon takes priority and is centered without being scaled up, on the
					// theme's item background colour.
					if(action._iconDrawable != null) {
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageView.setImageDrawable(action._iconDrawable);
						imageView.setBackgroundColor(host.getTheme().commonItemBgColor);
					} else {
						// The host's image keys are split on '|' and mapped by program type; only
						// the first key is used. For example, _posterDir "p/" with first key
						// "246x138" gives "p/246x138_2.jpg", while a _posterDir that ends in
						// ".jpg" is used as the whole URL.
						String[] imgKey = PosterSizeConfig.mapArray(program.type, host.getImgKey(resId).split("\\|"));
						if (imgKey.length > 0) {
							String url = null;
							if(action._posterDir != null) {
								if(action._posterDir.endsWith(".jpg")) {
									url = action._posterDir;
								} else {
									url = action._posterDir + imgKey[0] + "_2.jpg";
								}
							}
	
							if (DEBUG)
								Log.d(TAG, "bindData url1 = " + url + ", name = " + name);
							// With no _posterDir the URL stays null and nothing is loaded, so the
							// placeholder background remains.
							if (!TextUtils.isEmpty(url)) {
								BaseImageFetchTask task = holder.imgFetcher.getBaseTask(url);
								IconTextView.setTaskDensity(task, targetScreenWidth);
								holder.imgFetcher.loadImage(task, imageView);
							}
						}
					}
				} else {
					// Regular programs drop the placeholder background before their poster is
					// requested.
					imageView.setBackgroundDrawable(null);
					String url = ItemHolder.getPosterUrl(p, holder.mUseLivePoster, holder.mForceVideoPoster, host.getImgKey(resId));
					if (DEBUG)
						Log.d(TAG, "bindData url2 = " + url + ", name = " + name);
					BaseImageFetchTask task = holder.imgFetcher.getBaseTask(url);
					IconTextView.setTaskDensity(task, targetScreenWidth);
					holder.imgFetcher.loadImage(task, imageView);
				}
			}
			
			// When the helper returns false, the slot is cleared so that a previous item's icon
			// does not remain.
			if(posterChanged || !ImageWorker.isLoadedDrawable(cornerImgTextView.getDrawable("lt"))) {
				if(!StaticResources.setProviderIdForHost(holder.imgFetcher, cornerImgTextView, "lt", p)) cornerImgTextView.setDrawable("lt", null);
			}
	
			if (posterChanged || !ImageWorker.isLoadedDrawable(cornerImgTextView.getDrawable("rt"))) {
				if(! StaticResources.proccessTagForHost(holder.imgFetcher, cornerImgTextView, "rt", p)) cornerImgTextView.setDrawable("rt", null);
			}
			// The tag and its shadow appear only together: the text must be non-empty and the tag
			// item at position 2 must exist with a type other than 4; otherwise both are hidden.
			RespTagList.TagItem tagItem = p.getTagItemByPosition(2);
			CharSequence tag = StaticResources.processTextTag(p, 2, blTag);
			if(!TextUtils.isEmpty(tag) && tagItem != null && tagItem.type != 4) {
				blTag.setText(tag);
				blTag.setVisibility(View.VISIBLE);
				infoShadow.setVisibility(View.VISIBLE);
			} else {
				blTag.setVisibility(View.GONE);
				infoShadow.setVisibility(View.GONE);
			}
		}
		
		// With no AbsPosition, displayFocusIcon keeps the value from the previous bind.
		if(holder.absPosition != null) {
			if(DEBUG)Log.d(TAG, "bindData displayFocusIcon = " + displayFocusIcon
					+ ", absPosition.displayFocusIcon = " + holder.absPosition.displayFocusIcon
					+ ", absPosition = " + holder.absPosition
					+ ", name = " + name);
			displayFocusIcon = holder.absPosition.displayFocusIcon;
		}
	}
	
	/**
	 * Sets the poster width from the "WxH" image key and the position height, in dp, using integer
	 * division. For example, key "2x3" with height 300 gives 300*2/3 = 200 dp. A key with no 'x',
	 * a non-number or an H of 0 throws; the exception is logged and the width is left unchanged.
	 */
	private void setImageWidth(ThemeManager.AbsPosition absPosition) {
		if(absPosition != null && !TextUtils.isEmpty(absPosition.imgKey)) {
			String[] strs = absPosition.imgKey.split("x");
			try {
				int w = Integer.parseInt(strs[0]);
				int h = Integer.parseInt(strs[1]);
				
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = SysUtils.dp2px(absPosition.height * w / h);
				if(DEBUG)Log.d(TAG, "setImageWidth poster w=" + w + ", h=" + h
						+ ", lp.width=" + lp.width);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	
	@Override
	public void releaseBitmaps() {
		// These sizes are read only for the log line.
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		if(DEBUG)Log.d(TAG, "releaseBitmaps w = " + w + ", h = " + h + ", lastImageWidth = " + lastImageWidth
				+ ", mLastImageHeight = " + lastImageHeight + ", name = " + name);

		ImageWorker.releaseImageView(imageView);
		ImageWorker.releaseViewRecursive(rippleView);
		super.releaseBitmaps();
	}
	
	/**
	 * Shrinks the focus region by the amount this tile extends past the poster, so the region
	 * covers just the poster. For example, a 300x400 tile around a 300x340 image lowers
	 * region.bottom by 60 and leaves right as it is. When the image has no drawable, the region is
	 * left untouched.
	 */
	public void handleFocusRegion(Rect region) {
		Drawable drawable = imageView.getDrawable();
		
		if(drawable != null) {
			final int w = imageView.getWidth();
			final int h = imageView.getHeight();
			final int pw = getWidth();
			final int ph = getHeight();
			final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			
			int deltaW = pw - w;
			int deltaH = ph - h;
			
			if(DEBUG)Log.d(TAG, "handleFocusRegion poster w=" + w + ", h=" + h
				+ ", lp.width=" + lp.width  + ", lp.height=" + lp.height
				+ ", deltaW=" + deltaW
				+ ", deltaH=" + deltaH
				+ ", region = " + region
				+ ", pw=" + pw
				+ ", ph=" + ph
				+ ", iw=" + drawable.getIntrinsicWidth()
				+ ", ih = " + drawable.getIntrinsicHeight()
				+ ", name = " + name);
			
			if(pw > w) {
				region.right -= deltaW;
			}
			
			if(ph > h) {
				region.bottom -= deltaH;
			}
			
			if(DEBUG)Log.d(TAG, "handleFocusRegion region = " + region + ", width = " + region.width()
					+ ", height = " + region.height()
					+ ", name = " + name);
		} else {
			if(DEBUG)Log.d(TAG, "handleFocusRegion drawable is null name = " + name);
		}
	}
	
    /**
     * Only effect 1 enables the blink; any other value removes it.
     */
    public void setFocusEffect(int focusEffect) {
    	setBlinkAnimationEnabled(focusEffect == 1);
    }
    
    /**
     * When the blink is already enabled, the existing animation is kept rather than rebuilt.
     */
    protected void setBlinkAnimationEnabled(boolean enabled) {
        if (!enabled) {
            mBlinkAnimation = null;
        } else if (mBlinkAnimation == null) {
        	mBlinkAnimation = new BlinkAnimation(this);
        }
    }
    
    @Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		if(DEBUG)Log.d(TAG, "onFocusChanged mBlinkAnimation = " + mBlinkAnimation + ", gainFocus = " + gainFocus
				+ ", name = " + name);
		// Both effects are optional: the blink exists only for effect 1, and the ripple only after
		// setFocusIcon found an icon.
		if(mBlinkAnimation != null) {
			mBlinkAnimation.onFocusChanged(gainFocus);
		}
		
		if(rippleView != null) {
			rippleView.startAnimation(gainFocus);
		}
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// The blink is drawn after the children so that it sits on top of them, and it is sized to
    	// the poster rather than the tile.
    	super.dispatchDraw(canvas);
    	if(mBlinkAnimation != null) {
    		final int imageViewWidth = imageView.getWidth();
			final int imageViewHeight = imageView.getHeight();
    		final int width = getWidth();
    		final int height = getHeight();
    		if(DEBUG)Log.d(TAG, "dispatchDraw width = " + width
    			+ ", height = " + height
    			+ ", deltaW = " + (width - imageViewWidth)
    			+ ", deltaH = " + (height - imageViewHeight)
				+ ", imageViewWidth = " + imageViewWidth
				+ ", imageViewHeight = " + imageViewHeight);
    		mBlinkAnimation.draw(canvas, imageViewWidth, imageViewHeight);
    	}
    }
    
    private void setFocusIcon() {
    	if(DEBUG)Log.d(TAG, "setFocusIcon displayFocusIcon = " + displayFocusIcon + ", name = " + name);
    	// The theme image is looked up by the name "focus_rb_icon_" plus the program type. If the
    	// item or its cached drawable is missing, nothing changes and any earlier icon stays in
    	// place.
    	if(program != null && displayFocusIcon) {
    		ThemeManager.ImageItem item = theme.getImgFile("focus_rb_icon_" + program.type);
    		if(DEBUG)Log.d(TAG, "setFocusIcon item = " + item + ", name = " + name + ", type = " + program.type);
    		if(item != null) {
    			Drawable icon = theme.syncGetCachedDrawable(item);
    			if(icon != null) {
    				focusIcon = icon;
    				
    				// The ripple view is created once, aligned to the poster's bottom-right corner
    				// with 20 padding, and reused for later icons.
    				if(rippleView == null) {
    					if(DEBUG)Log.d(TAG, "setFocusIcon add RippleViewWrapper name = " + name);
    					rippleView = (RippleViewWrapper)lb.add(RippleViewWrapper.class)
    						.layout(WRAP_CONTENT, WRAP_CONTENT)
    						.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId())
    						.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId())
    						.padding(20)
    						.getView();
    				}
    				rippleView.setDrawable(focusIcon);
    			}
    		}
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
		final int imageViewWidth = imageView.getWidth();
		final int imageViewHeight = imageView.getHeight();
		final Drawable drawable = imageView.getDrawable();
		// The drawable's intrinsic size is read only for logging.
		int intrWidth = 0;
		int intrHeight = 0;
		if(drawable != null) {
			intrWidth = drawable.getIntrinsicWidth();
			intrHeight = drawable.getIntrinsicHeight();
		}
		
		if(DEBUG)Log.d(TAG, "onLayout width = " + getWidth()
        			+ ", height = " + getHeight()
        			+ ", changed = " + changed
					+ ", imageViewWidth = " + imageViewWidth
					+ ", imageViewHeight = " + imageViewHeight
					+ ", lastImageWidth = " + lastImageWidth
					+ ", mLastImageHeight = " + lastImageHeight
					+ ", intrWidth = " + intrWidth
					+ ", intrHeight = " + intrHeight
					+ ", name = " + name
					+ ", drawable = " + drawable);
        // The stored size is updated after setFocusIcon runs, so an unchanged size on later
        // layouts does not repeat the icon lookup.
        if(imageViewWidth != lastImageWidth || imageViewHeight != lastImageHeight) {
        	setFocusIcon();
        	lastImageWidth = imageViewWidth;
        	lastImageHeight = imageViewHeight;
        }
    }
    
}
