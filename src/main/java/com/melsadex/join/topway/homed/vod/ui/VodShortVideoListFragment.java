/*
 * Shows the current play list as a vertical, non-looping grid of named items, marks the item being
 * played with a theme play icon, and switches playback when another item is clicked. The list is
 * read from the host activity in onActivityCreated. Each onShow builds or refreshes ProgramAdapter
 * and gives the grid focus, while onHide and onDestroyView detach the adapter. mPlayingProgram is
 * shared by the fragment and its adapter: bindData marks as selected the view whose program is
 * that same object, and onClick replaces it and rebinds the grid. The icon's tag records which
 * theme image is bound, so bindPlayIcon, onFocusChange and releaseImage agree on when to load,
 * swap or drop it.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.List;

@SuppressWarnings("deprecation")
public class VodShortVideoListFragment extends BaseFragment {

    protected View mShadow;
    protected WeightGridLayout mGridList;
    protected List<Program> mPlayList;
    protected ProgramAdapter mProgramAdapter;
    /**
     * Program marked as playing; bindData and onClick compare it by reference, not by id, so it
     * must be one of the objects in mPlayList.
     */
    protected Program mPlayingProgram;
    protected ImageFetcher imageFetcher;
    protected ThemeManager.Theme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.vod_frag_short_video_list, root, false);
        mShadow = v.findViewById(R.id.vod_frag_short_video_list_view_shadow);
        mGridList = (WeightGridLayout) v.findViewById(R.id.vod_frag_short_video_list_wg_grid);

        mGridList.setFocusOnSelectedChildFirst(true);
        mGridList.setPopulateOptimization(true);

        theme = ThemeManager.mainTheme;

        // Six colours whose alpha rises from 0x00 to 0xff, laid right to left, so the shadow goes
        // from clear at the right edge to solid black at the left.
        mShadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{
                0x00000000,
                0xbb000000,
                0xe1000000,
                0xee000000,
                0xf0000000,
                0xff000000
        }, GradientDrawable.Orientation.RIGHT_LEFT, 0));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "[onActivityCreated]");

        imageFetcher = getVodActivity().mFetcher;

        // Without play list data mPlayList keeps its previous value, and setupContentAdapter then
        // does nothing while it is null or empty.
        if (getVodActivity().playListData != null) {
            mPlayList = getVodActivity().playListData.playList;
            Log.d(TAG, "[onActivityCreated] " + (mPlayList == null ? "mPlayList is null" : (" size = " + mPlayList.size())));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down always go to changeFocus and are consumed here, so they never reach the base
        // class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                changeFocus(keyCode);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow() {
        super.onShow();

        Log.d(TAG, "[onShow]");

        // Rebuilt on every show because onHide detaches the adapter, and the playing item may have
        // changed since.
        setupContentAdapter();
        mGridList.requestFocus();
    }

    @Override
    public void onHide() {
        super.onHide();

        Log.d(TAG, "[onHide]");

        // Leaves the grid without an adapter while hidden; onShow attaches one again.
        mGridList.setAdapter(null);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "[onDestroyView]");
        mGridList.setAdapter(null);
        super.onDestroyView();
    }

    protected void setupContentAdapter() {
        // An empty or missing list leaves the grid and mPlayingProgram as they are.
        if (mPlayList == null || mPlayList.size() <= 0) return;
        // Falls back to the first item when nothing in the list matches the activity's ids.
        mPlayingProgram = mPlayList.get(0);
        for (Program program : mPlayList) {
            VideoPlayerActivity activity = getVodActivity();
            // Matches only when originId is set, by program id against originId or by series_id
            // against seriesId; with originId "42", the first program whose id is 42 wins and the
            // loop stops there.
            if (activity.originId != null && (activity.originId.equals(String.valueOf(program.id)) || (activity.seriesId != null && activity.seriesId.equals(String.valueOf(program.series_id))))) {
                Log.d(TAG, "[setupContentAdapter] name = " + program.name);
                mPlayingProgram = program;
                break;
            }
        }

        // The adapter is created once and reused, so later shows only swap its items and playing
        // program.
        if (mProgramAdapter == null) {
            mProgramAdapter = new ProgramAdapter(mPlayList, mPlayingProgram);
        } else {
            mProgramAdapter.setPrograms(mPlayList, mPlayingProgram);
        }
        mGridList.setAdapter(mProgramAdapter);
    }

    /**
     * Adapter over the play list that also serves as each item's click and focus listener.
     */
    class ProgramAdapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnClickListener,
            View.OnFocusChangeListener, ViewPager2.FastRebind {
        public ProgramAdapter(List<Program> datas, Program play) {
            // Looping is turned off so the list does not wrap around at either end.
            super(6);
            setEnableLoop(false);
            setOrientation(ORIENTATION_VERTICAL);
            setPrograms(datas, play);
        }

        public void setPrograms(List<Program> datas, Program play) {
            setItems(datas);
            // setOffsetCenterItem is called only when the list holds more items than the grid
            // displays; a shorter list keeps its natural position.
            if (datas.size() > getDisplaySize()) {
                setOffsetCenterItem(play);
            }
        }

        @Override
        public void bindData(View convertView, int position) {
            TextView tv = (TextView) convertView.findViewById(R.id.vod_short_video_item_tv_name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.vod_short_video_item_image_icon);
            Program program = getItem(position);
            Log.d(TAG, "[bindData] position = " + position + " - " + program.name + " - " + (mPlayingProgram == program));
            // Selection is reference equality with mPlayingProgram, so after onClick and
            // rebindDataSet the marker moves to the new item.
            convertView.setSelected(mPlayingProgram == program);
            if (convertView.isSelected()) {
                bindPlayIcon(theme, icon, convertView.hasFocus());
            } else {
                // Views are reused across positions, so a non-playing item must drop any play icon
                // left over from its previous program.
                icon.setTag(null);
                icon.setImageDrawable(null);
            }

            tv.setText(program.name);
            // bind 数据到 view 上供后续需要使用
            convertView.setTag(program);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_short_video_item, parent, false);
            TextView tv = (TextView) v.findViewById(R.id.vod_short_video_item_tv_name);
            // Text size, background and the focused and normal text colours all come from the
            // theme.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
            float r = SysUtils.dp2px(8);
            v.setBackgroundDrawable(theme.getStateListBgDrawable(r, true));
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
            v.setOnFocusChangeListener(this);
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public void onChildViewDetached(View child) {
            super.onChildViewDetached(child);
            Log.d(TAG, "[onChildViewDetached]");

            // Releasing on detach stops any running animation and clears the tag, so a reattached
            // view loads its icon again.
            ImageView icon = (ImageView) child.findViewById(R.id.vod_short_video_item_image_icon);
            if (icon != null) {
                releaseImage(icon);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ImageView icon = (ImageView) v.findViewById(R.id.vod_short_video_item_image_icon);
            // 只有已绑定播放图标的 item 才切换焦点图标
            if (icon.getTag() instanceof ThemeManager.ImageItem) {
                bindPlayIcon(theme, icon, hasFocus);
            }
        }

        @Override
        public void onClick(View v) {
            Program program = (Program) v.getTag();
            Log.d(TAG, "[onClick] " + (program != null ? ("name = " + program.name) : "program is null"));
            // Clicking the item already playing does nothing; another item becomes the playing
            // program, playback is reset from its start intent, and the grid rebinds to move the
            // marker.
            if (program != mPlayingProgram) {
                mPlayingProgram = program;
                Intent in = VideoPlayerActivity.getStartIntent(v.getContext(), mPlayingProgram);
                getVodActivity().resetPlayData(in);
                mGridList.rebindDataSet();
            }
        }

        @Override
        public int getYSpace() {
            return SysUtils.dp2px(20);
        }
    }

    private void bindPlayIcon(ThemeManager.Theme theme, final ImageView icon, boolean hasFocus) {
        // Picks the focused or normal theme image; if the theme has none, the icon is released
        // instead.
        ThemeManager.ImageItem imageItem = theme.getImgFile(hasFocus ? "live_play_focus" : "live_play_normal");
        if (imageItem != null) {
            // 已绑定同一图片时不再重复加载
            if (icon.getTag() == imageItem) return;
            ImageFetcher imageFetcher = SharedImageFetcher.getSharedFetcher(getActivity());
            // Adds the APNG processor to the shared fetcher before each load.
            APNGImageProcessor.addTo(imageFetcher);
            BaseImageFetchTask task = theme.getImageTask(icon, imageItem, imageFetcher, new ImageFetchListener() {
                @Override
                public void OnComplete(int status) {
                    Log.d(TAG, "onComplete " + status + ", " + icon.getDrawable());
                    // Only status 0 starts an animated drawable.
                    if (status == 0) {
                        Drawable d = icon.getDrawable();
                        if (d instanceof Animatable) {
                            ((Animatable) d).start();
                        }
                    }
                }
            });
            task.setEnableGifLoading(true);
            imageFetcher.loadImage(task, icon);
            // The tag is set as soon as the load is queued, so a repeat call for the same image
            // returns early even before the load completes.
            icon.setTag(imageItem);
        } else {
            releaseImage(icon);
        }
    }

    /**
     * Stops any animation before dropping the drawable; the null tag also makes onFocusChange
     * ignore this view.
     */
    private void releaseImage(ImageView icon) {
        Drawable d = icon.getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).stop();
        }
        icon.setTag(null);
        icon.setImageDrawable(null);
    }
}
