/*
 * A focusable tile that shows a poster above a bottom bar 72 high, with a single-line marquee name
 * on the left of the bar and a fixed-size button on the right. onItemInit must come before
 * bindData because bindData uses the holder and host it stores; onItemInit also styles both texts,
 * sets the poster placeholder, the corner radius and the bar background, and gives the button a
 * list of two rounded backgrounds. bindData loads the poster through the holder's image fetcher
 * when the poster changed or is not reported as loaded. It then sets the name and button text,
 * caps the name's width and resizes the image height from the item's position.
 */
package com.melsadex.join.homed.stbportal.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

public class MediaLayoutImgNameBtn extends BaseMediaLayout {
	public TextView nameView;
	public View textWrap;
	public ImageView imageView;
	public int descType;
	public TextView btn;
	
    protected ItemHolder holder;
    protected ProgramAdapter.AdapterHost host;
    
	public MediaLayoutImgNameBtn(Context context) {
		super(context);
	}
	public MediaLayoutImgNameBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MediaLayoutImgNameBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	protected void init() {
		super.init();
		
		LayoutBuilder lb, tlb;
		lb = new LayoutBuilder(getContext(), null, this, false);
		
		// The bar is created first so that the poster can be placed ABOVE it by its id.
		tlb = lb.add(RelativeLayout.class, false).padding(10).layout(MATCH_PARENT, 72)
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				.dupParentState(true)
				.attach();
		textWrap = (View) tlb.getView();
		
		imageView = (ImageView)lb.addImage(ImageView.class, false)
				.scaleType(ImageView.ScaleType.FIT_XY).layout(MATCH_PARENT, MATCH_PARENT)
				.addRule(RelativeLayout.ABOVE, textWrap.getId())
				.dupParentState(true)
				.tag("image")
				.attach().getView();
		
		nameView = (TextView) tlb.addText(TextView.class, false)
				.singleLine(true)
				.ellipse(TextUtils.TruncateAt.MARQUEE, -1)
				.layout(WRAP_CONTENT, MATCH_PARENT)
				.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
				.gravity(RelativeLayout.CENTER_VERTICAL)
				.dupParentState(true)
				.attach().getView();
		// Text gravity is set on the view itself, apart from the builder's gravity call.
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		
		btn = (TextView) tlb.addText(TextView.class, false)
				.layout(105, 48)
				.gravity(RelativeLayout.CENTER_VERTICAL)
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
				.dupParentState(true)
				.attach().getView();
		btn.setGravity(Gravity.CENTER);
		setFocusable(true);
	}
	
	@Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
    	this.holder = holder;
    	this.host = host;
        ThemeManager.Theme theme = host.getTheme();

        ThemeWidgetBuilder.setDefaultTextStyle(theme, nameView, theme.textDp28);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, btn, theme.textDp28);
        // The name uses the theme's focus colour and the primary text colour as a colour list,
        // drawn at 85% opacity.
        nameView.setTextColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextColor));
        nameView.setAlpha(0.85f);
        
        imageView.setBackgroundDrawable(StaticResources.getPosterDefault());
        
        setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
        textWrap.setBackgroundDrawable(StaticResources.buildRoundRect(theme.commonItemBgColor, 0));
        // The button background is a list of two pill shapes with a 28 dp radius.
        btn.setBackgroundDrawable(ResUtils.getDrawableList(
        		StaticResources.buildRoundRect(0xFF00FF00, SysUtils.dp2px(28)),
        		StaticResources.buildRoundRect(Color.parseColor("#33ffffff"), SysUtils.dp2px(28))));
    }
    
	@Override
	public void bindData(Object data, int resId, boolean posterChanged) {
		ItemHolder holder = this.holder;
        holder.absPosition = host.getChildAbsPosition(resId);
        
        // The button text is set on every bind, including binds whose data is not a Program.
        btn.setText("全屏");
		if (data instanceof Program) {
			Program p = (Program) data;
			if(posterChanged || !ImageWorker.isLoadedDrawable(imageView.getDrawable())) {
				if (data instanceof SpecialAction) {
					SpecialAction action = (SpecialAction) data;
					if(action._iconDrawable != null) {
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageView.setBackgroundColor(host.getTheme().commonItemBgColor);
						imageView.setImageDrawable(action._iconDrawable);
					} else {
						String[] imgKey = PosterSizeConfig.mapArray(p.type, host.getImgKey(resId).split("\\|"));
						if (imgKey.length > 0) {
							String url = null;
							if(action._posterDir != null) {
								if(action._posterDir.endsWith(".jpg")) {
									url = action._posterDir;
								} else {
									url = action._posterDir + imgKey[0] + "_2.jpg";
								}
							}
	
							if (!TextUtils.isEmpty(url)) {
								holder.imgFetcher.loadImage(url, imageView);
							}
						}
					}
				} else {
					// The scale type is reset because an earlier SpecialAction bind may have left
					// CENTER_INSIDE on this reused view.
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					String url = ItemHolder.getPosterUrl(p, holder.mUseLivePoster, holder.mForceVideoPoster, host.getImgKey(resId));
					holder.imgFetcher.loadImage(url, imageView);
				}
			}
			nameView.setText(p.name);
		}
		
		if(holder.absPosition != null && holder.absPosition.width > 0) {
			// Reserves 20 plus 115 dp of the position width; for example, width 400 gives a 265 dp
			// cap.
			nameView.setMaxWidth(StbApp.dp2px(holder.absPosition.width - 20 - 115));
		}
		
		setImageHeight(holder.absPosition);
	}
	
	/**
	 * Sets the poster height from the position width and the "WxH" image key, in dp, using integer
	 * division. For example, key "16x9" with width 320 gives 320*9/16 = 180 dp. A malformed key or
	 * a W of 0 throws; the exception is logged and the height is left unchanged.
	 */
	private void setImageHeight(ThemeManager.AbsPosition absPosition) {
		if(absPosition != null && !TextUtils.isEmpty(absPosition.imgKey)) {
			String[] strs = absPosition.imgKey.split("x");
			try {
				int w = Integer.parseInt(strs[0]);
				int h = Integer.parseInt(strs[1]);
				
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.height = SysUtils.dp2px(absPosition.width * h / w);
				
				Log.d(TAG, "setImageWidth poster w=" + w + ", h=" + h
						+ ", lp.height=" + lp.height
						+ ",absPosition.width:" + absPosition.width);
				
				Log.d(TAG, "setImageWidth h ="+imageView.getHeight());
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	
	@Override
	public void releaseBitmaps() {
		ImageWorker.releaseImageView(imageView);
		super.releaseBitmaps();
	}
}
