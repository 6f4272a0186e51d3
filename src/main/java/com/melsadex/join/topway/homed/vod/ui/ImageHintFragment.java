/*
 * Places a theme image at a given position for a limited time, driven by an ImageHintItem set as
 * the fragment value. onShow turns the item's x and y from dp into margins, loads the named theme
 * image, sets the display duration and clears the value. If the value is missing or the theme has
 * no such image, the fragment hides itself.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ImageHintItem;

/**
 * 在指定位置显示一个图片
 */
public class ImageHintFragment extends BaseFragment
{
    private ImageView img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        img = new ImageView(inflater.getContext());
        return img;
    }

    @Override
    public void onShow()
    {
        if (getValue() instanceof ImageHintItem) {
            ImageHintItem item = (ImageHintItem) getValue();
            // Relies on the container giving the ImageView margin layout params; an item.x of 10
            // becomes a left margin of dp2px(10) pixels.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
            lp.leftMargin = SysUtils.dp2px(item.x);
            lp.topMargin = SysUtils.dp2px(item.y);

            ThemeManager.Theme theme = ThemeManager.mainTheme;
            ThemeManager.ImageItem imgitem = theme.getImgFile(item.img);
            if (imgitem != null) {
            	Log.d(TAG, "show image file "+item.img+", x="+item.x+", y="+item.y);
                theme.loadImage(img, imgitem, ThemeManager.sImageFetcher);
                // A duration of zero or less falls back to 5000, five seconds.
                getUIManager().getConfigUI(getUID()).setDuration(
                        item.duration > 0 ? item.duration : 5000L);
                // Clearing the value means a later onShow without a new item hides the fragment
                // instead of repeating the old hint.
                setValue(null);
                return;
            } else {
            	Log.d(TAG, "Image file "+item.img+" not exists");
            }
        }

        getUIManager().hideFragment(this);
    }
}
