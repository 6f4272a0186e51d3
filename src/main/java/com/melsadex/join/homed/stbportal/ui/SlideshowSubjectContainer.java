/*
 * Subject container that shows a line cell's programs as a slideshow through a SlideShowHelper.
 * onItemInit builds the helper from the root line's theme and template, sets the focus style and
 * corner radius, and registers a one-shot subscriber that re-applies the slide indicator once
 * theme files finish caching. showProgramList hands the programs, the image fetcher and the
 * hostSlideshow item host to the helper and syncs it with the line's active state. onLineActive
 * and releaseBitmaps pause or free the helper, and they, like showProgramList, use slideShowHelper
 * without a null check, so onItemInit must run first.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.FileCacheManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.sd.SlideShowHelper;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SlideshowSubjectContainer extends BaseSubjectContainer{

    /**
     * Created anew on each onItemInit; the other methods dereference it directly.
     */
    SlideShowHelper slideShowHelper;

    /**
     * Item host for slideshow pages: each page spans the full width, falls back to the 754x206
     * image key and the default item layout, and takes theme, line entry and image binding from
     * the root line.
     */
    ProgramAdapter.AdapterHost hostSlideshow = new ProgramAdapter.SimpleAdapterHost() {
        @Override
        public String getImgKey(int position) {
            // A position-specific image key overrides the default key.
            if(rootPosition != null && rootPosition.imgKey != null)
                return rootPosition.imgKey;
            return "754x206";
        }

        @Override
        public View createItemView(int position, Program item) {
            // With a root position the page view comes from MediaLayoutFactory using that
            // position's cell layout; otherwise the default item view is built.
            if(rootPosition != null)
                return MediaLayoutFactory.create(getContext(), rootPosition.cellLayout, item);
            return super.createItemView(position, item);
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        @Override
        public float getPageWidth(int position) {
            return 1;
        }

        @Override
        public void onItemInit(ItemHolder holder) {
            super.onItemInit(holder);
            // Pages are made unfocusable, with zero name height, square corners, hidden info and
            // the poster shifted up by 25 dp; focusability is set on the container in
            // showProgramList instead.
            holder.homedProgramView.setFocusable(false);
            holder.homedProgramView.setNameHeight(0);
            holder.homedProgramView.mCornerRadius = 0;
            holder.homedProgramView.mHideInfo = true;
            holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
            LineEntry line = rootLine.lineEntry;
            ThemeManager.AbsPosition position = rootPosition;

            // The name is overlaid on the poster only when the position asks for a zero name
            // height and has no mode; a template medianame setting wins over the cell's medianame
            // flag, and nothing is overlaid when the line or its template is missing.
            if( position.nameHeight != null && position.nameHeight == 0 && position.mode == null){
                if(!(line == null || line.template == null)){
                    if(line.template.medianame != null)
                        holder.homedProgramView.setNameOnPoster(line.template.showName(holder.data, false), 0);
                    else if(position.cell != null)
                        holder.homedProgramView.setNameOnPoster(position.cell.medianame != 0, 0);
                }
            }


        }

        @Override
        public ThemeManager.Theme getTheme() {
            return rootLine.getTheme();
        }


        @Override
        public boolean excludeNameFromFocusRect() {
            // The name area is left out of the focus rectangle when the theme uses image focus and
            // opts in; otherwise the default host decides.
            if(getTheme().isImageFocus() && getTheme().portalExcludeNameFromFocus)
                return true;
            else
                return super.excludeNameFromFocusRect();
        }

        @Override
        public boolean bindImage() {
            return rootLine.shouldBindImage();
        }

        @Override
        public LineEntry getLineEntry() {
            return rootLine.lineEntry;
        }

        @Override
        public int getFocusEffect() {
            return BusinessConfig.sPortalFocusEffect;
        }

    };

    public SlideshowSubjectContainer(Context context, BaseLine rootLine, ThemeManager.AbsPosition position) {
        super(context, rootLine, position);

    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
        int defFocus = R.drawable.portal_focus_rect;

        // The subscriber is created once and kept until its event fires or releaseBitmaps runs;
        // after firing it unregisters and nulls itself, so a later onItemInit builds a new one.
        if(ottoObject == null)
            ottoObject  = new Object() {
                @Subscribe
                public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event){
                    Log.d(TAG, "reset slid indicator on theme file synced");
                    final ThemeManager.Theme theme = rootLine.getTheme();
                    // Theme files can arrive after init, so the indicator is set again from the
                    // freshly cached button, on the helper from the latest onItemInit.
                    slideShowHelper.setIndicator(theme, ThemeManager.getButton("portal_slide_indicator"));
                    OttoUtils.unregister(ottoObject);
                    ottoObject = null;
                }
            };

        slideShowHelper = new SlideShowHelper(this);
        slideShowHelper.baseLine = rootLine;
        slideShowHelper.displayFocusIcon = rootPosition.displayFocusIcon;
        slideShowHelper.displayIndicator = rootPosition.displayIndicator;
        ThemeManager.Theme theme = rootLine.getTheme();
        slideShowHelper.setIndicator(theme, ThemeManager.getButton("portal_slide_indicator"));
        FocusConfig fc = new FocusConfig(defFocus).zoom(theme.posterFocusZoom);
        this.setTag(R.id.tag_focus_type, fc);
        this.setRadius(theme.posterCornerRaiusDp);

        LayoutTemplate.ItemConfig config = rootLine.lineEntry.template.getCellConfig(rootPosition);
        Log.d(TAG, "onItemInit " + (config != null ? "config.slideshowtime = " + config.slideshowtime : "config is null")
                + ", template.slideshowtime = " + rootLine.lineEntry.template.slideshowtime + ", title = "+ rootLine.lineEntry.title +
                (rootLine.lineEntry.parent != null ? ", name = " + rootLine.lineEntry.parent.name : "parent is null") +
        (rootPosition.cell != null ? ", id = " + rootPosition.cell.id: ", cell is null") +
        ", displayFocusIcon = " + rootPosition.displayFocusIcon + ", focusable = " + rootPosition.focusable
        + ", displayIndicator = " + rootPosition.displayIndicator);
        // A cell config's positive slideshowtime overrides the template, e.g. 5 becomes a 5000
        // delay while 3000 is used as is; zero or negative keeps the helper's existing delay, and
        // only without a cell config does the template configure the slideshow.
        if (config != null) {
            if (config.slideshowtime > 0) {
                int slideShowTime = config.slideshowtime;
                // values below 20 are taken as seconds
                if (slideShowTime < 20)
                    slideShowTime *= 1000;
                slideShowHelper.switchDelay = slideShowTime;
            }
        }
        else
            slideShowHelper.configSlideShow(rootLine.lineEntry.template);

        OttoUtils.registerOnUiThread(ottoObject);

    }

    Object ottoObject;

    @Override
    protected void showProgramList(List<Program> programs) {
        super.showProgramList(programs);

        // After the base class handles the list, the helper gets the programs with the line's
        // image fetcher and the slideshow host, then starts active only if the line is active.
        slideShowHelper.showItems(rootLine.imgFetcher, hostSlideshow, programs);
        Log.d(TAG, "showProgramList " + (rootLine != null ? rootLine.lineEntry + ", isActive = " + rootLine.isActive() : "rootLine is null"));
        if(rootLine != null)
            slideShowHelper.setActive(rootLine.isActive());
        // Container focusability comes from the position config, since the pages themselves were
        // made unfocusable.
        setFocusable(rootPosition.focusable);

    }

    @Override
    public void onLineActive(boolean active) {
        super.onLineActive(active);
        Log.d(TAG, "onLineActive: active = " + active);
        slideShowHelper.setActive(active);
    }


    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();
        Log.d(TAG, "releaseBitmaps: ");
        // The pending subscriber is dropped so no indicator reset arrives after release, and the
        // helper is deactivated before its bitmaps are freed.
        if(ottoObject != null)
            OttoUtils.unregister(ottoObject);
        ottoObject = null;
        slideShowHelper.setActive(false);
        slideShowHelper.releaseBitmaps();
    }


}
