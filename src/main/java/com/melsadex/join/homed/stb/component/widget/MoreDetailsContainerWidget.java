/*
 * Fills a scrolling "more details" panel from a page. For a VodPage it shows up to five
 * label/value rows, an optional poster, a title and a description; for a StarPage it hides every
 * row and shows the title and description. The constructor inflates the layout and gathers three
 * parallel lists of row views, which updateData fills after the base class has refreshed. Focus
 * then moves to the scroll view so the panel can be scrolled with keys.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.DetailsContainer;
import com.melsadex.join.homed.stb.component.ds.DetailsTopComponent;
import com.melsadex.join.homed.stb.component.ds.Page;
import com.melsadex.join.homed.stb.component.ds.StarPage;
import com.melsadex.join.homed.stb.component.ds.StarTopComponent;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.homed.stb.component.ds.VodPage;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class MoreDetailsContainerWidget extends BaseContainerWidget<Page> {
	ScrollView scrollView;
	
	TextView name;

	/**
	 * These three lists are parallel: index i in each refers to the same row, so they must keep
	 * the same length and order (five rows each).
	 */
	List<TextView> lineTitles;
	List<TextView> lineValues;
	List<LinearLayout> lineWraps;
	
	ImageView largePoster;
	
	TextView desc;

	public MoreDetailsContainerWidget(Context context) {
        super(context);
        
        inflate(context, R.layout.cmpt_more_details, this);
        
        name = (TextView) findViewById(R.id.cmpt_more_details_vod_name);

        lineTitles = findViewByIds(R.id.cmpt_more_details_line1_title,R.id.cmpt_more_details_line2_title,
        		R.id.cmpt_more_details_line3_title,R.id.cmpt_more_details_line4_title,
        		R.id.cmpt_more_details_line5_title);
        lineValues = findViewByIds(R.id.cmpt_more_details_line1_value,R.id.cmpt_more_details_line2_value,
        		R.id.cmpt_more_details_line3_value,R.id.cmpt_more_details_line4_value,
        		R.id.cmpt_more_details_line5_value);
        lineWraps = findViewByIds(R.id.cmpt_more_details_vod_line1,R.id.cmpt_more_details_vod_line2,
        		R.id.cmpt_more_details_vod_line3,R.id.cmpt_more_details_vod_line4,
        		R.id.cmpt_more_details_vod_line5);

        desc = (TextView) findViewById(R.id.cmpt_more_details_vod_desc);
        
		largePoster = (ImageView) findViewById(R.id.cmpt_more_details_vod_poster);

		scrollView = (ScrollView) findViewById(R.id.cmpt_more_details_scroll);
		// The scroll view has to be focusable, or the requestFocus call at the end of updateData
		// could not take focus.
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
    }

    @Override
    public void bind(ImageFetcher i, ServiceHelper s, ThemeManager.Theme t, Container container) {

        // The new theme's background is applied only when no container is passed and the theme
        // differs from the current one. It uses the fetcher held from an earlier bind, and this
        // happens before the base class stores the new arguments.
        if (theme != t && container == null) {
        	t.setBackground(this, imageFetcher);
        }
    	
		super.bind(i, s, t, container);
	}

    @Override
    protected void updateData() {
        super.updateData();

        Log.i(TAG, "updateData mContainer = " + mContainer);
        // Page types other than VodPage and StarPage change no views here and only move focus.
        if(mContainer instanceof VodPage){
        	VodPage page = (VodPage) mContainer;
        	DetailsContainer dc = page.details;
        	// A VodPage without details leaves every view as it was.
        	if (dc != null) {
        		
    			updateVodDetailInfo(dc.top);
        	}
        }else if(mContainer instanceof  StarPage){
            StarPage starPage = (StarPage)mContainer;
            updateStarDetailInfo(starPage.top);
        }
        
        scrollView.requestFocus();
    }
    
    @Override
    public void releaseImages() {
    	super.releaseImages();
    	if (largePoster != null) {
    		ItemHolder.releaseImageView(largePoster);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private<T extends View> List<T> findViewByIds(int... label_ids) {
    	List<T> label_vals = new ArrayList<T>();
        for (int id : label_ids) {
        	label_vals.add((T) findViewById(id));
        }
        return label_vals;
    }
    

    private void updateVodDetailInfo(DetailsTopComponent top) {

    	// Rows past the end of top.lines are cleared and hidden. For example, with three lines,
    	// rows 0 to 2 are shown and rows 3 and 4 are gone.
    	for (int i = 0; i < lineTitles.size(); i++) {
    		TextView label = lineTitles.get(i);
    		TextView value = lineValues.get(i);
    		LinearLayout line = lineWraps.get(i);
    		
    		TreeItem it = null;
    		if (top.lines != null && top.lines.size() > i)
    			it = top.lines.get(i);
            Log.i(TAG, "updateDetailInfo i = " + i + ";label : " + label + ";value : " + value + ";item : " + it);
    		
			if (it == null) {
				label.setText(null);
				value.setText(null);

				line.setVisibility(TextView.GONE);
			} else {
				label.setText(it.name);

				// Child names are joined with "/", so children A, B and C give "A/B/C". When
				// children is null, the value text is not set here.
				if (it.children != null) {
					StringBuilder sb = new StringBuilder();
					for (TreeItem child : it.children) {				
						if (sb.length() > 0)
							sb.append("/");
						sb.append(child.name);
					}
		            String valueName = sb.toString();
		            Log.i(TAG, "updateDetailInfo valueName = " + valueName);
					value.setText(valueName);
				}

				line.setVisibility(TextView.VISIBLE);
			}
    	}

        // The static config flag decides whether the poster is shown. With no poster URL, the
        // image view is released instead of loaded.
        if(BusinessConfig.sDetailMoreIsShowPoster){
			largePoster.setVisibility(View.VISIBLE);

			if (top.poster != null)
				imageFetcher.loadImage(top.poster.getUrl(getContext(), null), largePoster);
			else
				ItemHolder.releaseImageView(largePoster);
        }else{
            largePoster.setVisibility(View.GONE);
        }

    	name.setText(top.title);
    	
    	String descString = top.content;
	    // The prefix is a format string that takes the provider text. For example, "From %s. "
	    // with provider "X" gives "From X. " followed by the content. The prefix is used only when
	    // both the provider text and the prefix are non-empty.
	    if(top.provider!=null && !TextUtils.isEmpty(top.provider.text) && !TextUtils.isEmpty(BusinessConfig.sVodDetailsDescProviderPrefix)){
	        descString = String.format(BusinessConfig.sVodDetailsDescProviderPrefix, top.provider.text) + top.content;
	    }

        Log.i(TAG, "updateDetailInfo descString = " + descString);
        desc.setText(descString);
    }

    /**
     * Every row is hidden for star pages, whatever data they carry.
     */
    public void updateStarDetailInfo(StarTopComponent top){
		for (int i = 0; i < lineWraps.size(); i++) {
			LinearLayout line = lineWraps.get(i);

			line.setVisibility(TextView.GONE);
		}

		name.setText(top.title);

		desc.setText(top.content);

		if (BusinessConfig.sStarDetailsNewLayout) { // 如果有新设计。


			// The new layout hides the poster and removes the wrap view's padding. The other
			// branch loads the poster but leaves its visibility as it is.
			largePoster.setVisibility(View.GONE);

			View v = findViewById(R.id.cmpt_more_details_wrap);
			v.setPadding(0,0,0,0);
		} else {

			if (top.poster != null)
				imageFetcher.loadImage(top.poster.getUrl(getContext(), null), largePoster);
			else
				ItemHolder.releaseImageView(largePoster);
		}

	}

}
