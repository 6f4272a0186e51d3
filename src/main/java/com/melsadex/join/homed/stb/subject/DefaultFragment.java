/*
 * Shows one subject as a full-screen page: a background poster, a favourite toggle, a looping
 * horizontal pager of program posters and a detail panel for the program in focus.
 * onActivityCreated builds the image fetcher and then calls showSubject with the fragment's data.
 * showSubject stores the subject, sets the favourite icon, loads the background and asks the
 * holder activity for the program list, which is then handed to ItemAdapter. Selecting a page
 * refills the detail panel from the Program stored in that page's tag. releaseResources frees
 * images and sets the released flag, and onResume reloads them once when that flag is set.
 */
package com.melsadex.join.homed.stb.subject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopPagerAdapter;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type argument makes getHolder return the SubjectActivity, which fetches the items, performs
 * favourite changes and receives the displayed programs.
 */
public class DefaultFragment extends BaseFragment<SubjectActivity> implements View.OnClickListener {

    /**
     * Set by showSubject and null before any data arrives; releaseResources does nothing while it
     * is null, and toggleFavorite updates its is_favorite in place.
     */
    RespSubjectType subjectType;
    // 当前界面资源已被释放
    boolean released = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.subject_frag_default, container, false);

        pager = (ViewPager2) root.findViewById(R.id.pager);
        bgImgView = (BgImgView) root.findViewById(R.id.bg_img);

        fav = (ImageView) root.findViewById(R.id.fav);
        fav.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the rest of the
        // layout does not shift when the icon is switched off.
        if (BusinessConfig.sUserSubjectFav) {
            fav.setVisibility(View.VISIBLE);
        } else {
            fav.setVisibility(View.INVISIBLE);
        }

        focus_frame = root.findViewById(R.id.focus_frame);

        ratingbar = (RatingBar) root.findViewById(R.id.subject_program_star);
        program_nameTv = (TextView) root.findViewById(R.id.subject_program_name);
        program_directorTv = (TextView) root.findViewById(R.id.subject_program_director);
        program_actorsTv = (TextView) root.findViewById(R.id.subject_program_actors);
        program_descTv = (TextView) root.findViewById(R.id.subject_program_desc);
        program_scoreTv = (TextView) root.findViewById(R.id.subject_program_score);
        // Runs after every view field is assigned, because initPager uses pager and focus_frame.
        initPager();
        return root;
    }

    private void initPager() {
        pager.setFocusItemOffset(0);
        pager.setScroller(new Scroller(pager.getContext(), new AccelerateDecelerateInterpolator()));
        pager.setPageScrollDuration(500);
        pager.setMaxPageFlingDuration(500);
        pager.setKeyRepeatDelayLimit(250);
        pager.setPageMargin(SysUtils.dp2px(20));
        pager.setOnPageChangeListener(new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The program is read from the view tag set in bindData, not from position,
                // because looping positions run far past the list size.
                View current = pager.getCurrentView();
                if (current != null) {
                    Program data = (Program) current.getTag();
                    updateProgramInfo(data);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors pager focus into the frame's selected state, which the state-list
                // background built below draws as the theme focus stroke or the grey stroke.
                focus_frame.setSelected(hasFocus);
            }
        });

        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View current = pager.getCurrentView();
                if (current != null) {
                    Program data = (Program) current.getTag();
                    // Opens the focused program at its own series index; nothing happens when no
                    // page view is current.
                    HomedDataManager.launch(getActivity(), data, data.series_idx);
                }
            }
        });

        Drawable focus = SubjectActivity.buildStrokeRect(SysUtils.dp2px(BusinessConfig.sSubjectFrameWith), ThemeManager.mainTheme.primaryFocusColor);
        Drawable normal = SubjectActivity.buildStrokeRect(SysUtils.dp2px(BusinessConfig.sSubjectFrameWith), Color.parseColor("#B5B5B5"));
        focus_frame.setBackground(ResUtils.getDrawableList(focus, focus, normal));
    }

    private TextView program_descTv;
    private TextView program_actorsTv;
    private TextView program_directorTv;
    private TextView program_nameTv;
    private RatingBar ratingbar;
    private TextView program_scoreTv;

    private void updateProgramInfo(final Program p) {
        final Context ctx = getActivity();
        // The text budget is the fragment's width less 220 dp, so this must run after layout for
        // the width to be meaningful.
        int maxWidth = getView().getWidth() - SysUtils.dp2px(220);

        ratingbar.setMax(10);
        // Score is on a 0–100 scale while the bar has 10 steps; a score of 85 gives
        // Math.round(8.5f) = 9 steps.
        ratingbar.setProgress(Math.round(p.score / 10f));

        program_nameTv.setText(p.name);

        String director = ctx.getString(R.string.subject_director) + dealStr(TextUtils.isEmpty(p.director) ? "暂无" : p.director);
        program_directorTv.setText(director);

        TextPaint textPaint = program_directorTv.getPaint();
        float textWidth = textPaint.measureText(director);

        String actors = ctx.getString(R.string.subject_actor) + dealStr(TextUtils.isEmpty(p.actors) ? "暂无" : p.actors);

        TextPaint textPaintActor = program_actorsTv.getPaint();
        float textActorWidth = textPaintActor.measureText(actors);
        // Actors get whatever width the director line leaves; with maxWidth 1000 px and a director
        // text of 400 px, the actors may use 600 px.
        float widthActor = maxWidth - textWidth;

        // 演员过长时从末尾逐个去掉
        while (widthActor < textActorWidth && actors.contains("|")) {

            // Each pass cuts at the last '|', dropping the final actor; the loop stops when the
            // text fits or no separator remains, so a lone actor is kept even if it overflows.
            char[] carr = actors.toCharArray();
            for (int i = carr.length - 1; i >= 0; i--) {
                if (carr[i] == '|') {
                    actors = actors.substring(0, i);
                    break;
                }
            }
            textActorWidth = textPaintActor.measureText(actors);
        }
        program_actorsTv.setText(actors);

        String desc = TextUtils.isEmpty(p.desc) ? "暂无" : p.desc;
        program_descTv.setText(ctx.getString(R.string.subject_desc) + replaceBlank(desc));

        // Only the first character gets the 32 sp size: a score of 85 reads "8.5分" with a large
        // "8", and 80 reads "8.0分".
        Spannable score_spannable = new SpannableString(p.score / 10f + "分");
        score_spannable.setSpan(new AbsoluteSizeSpan(StbApp.sp2px(32)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        program_scoreTv.setText(score_spannable);


        // Scores are hidden everywhere when disabled globally or for listed content types;
        // otherwise a score of zero or less hides both the bar and the text.
        if (BusinessConfig.sDisableScore || BusinessConfig.sDisableContentTypeShowScores.contains(p.content_type)) {
            ratingbar.setVisibility(View.INVISIBLE);
            program_scoreTv.setVisibility(View.INVISIBLE);
        } else {
            ratingbar.setVisibility(p.score <= 0 ? View.INVISIBLE : View.VISIBLE);
            program_scoreTv.setVisibility(p.score <= 0 ? View.INVISIBLE : View.VISIBLE);
        }
        // On servers at or above this API version the tag text replaces the score text and decides
        // its visibility, even when scores were hidden above.
        if (HomedAPI.sVersion >= 132608L) {
            CharSequence text = StaticResources.processTextTag(p);
            if (text == null) {
                program_scoreTv.setVisibility(View.INVISIBLE);
            } else {
                program_scoreTv.setVisibility(View.VISIBLE);
                program_scoreTv.setText(text);
            }
        }
    }


    /**
     * Checks only the first '|': if it is the last character or is followed by whitespace the
     * string is returned as is, otherwise every '|' is padded. "A|B|C" becomes "A | B | C", while
     * "A| B|C" and "A|" stay unchanged. Null is returned as null.
     */
    private String dealStr(String str) {
        if (str != null && str.contains("|")) {
            int i = str.indexOf("|");
            if (i >= str.length() - 1) {
                return str;
            } else {
                char c = str.charAt(i + 1);
                if (Character.isWhitespace(c)) {
                    return str;
                } else {
                    String result = str.replace("|", " | ");
                    return result;
                }
            }

        }
        return str;
    }


    /**
     * Removes runs of two or more whitespace characters and every single tab, CR or LF, and keeps
     * single spaces; "a  b\nc d" becomes "abc d". Null gives an empty string.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s{2,}|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    ViewPager2 pager;
    BgImgView bgImgView;
    ImageFetcher imageFetcher;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView; showSubject, the adapter and onDestroy all use
        // it, so data can only be shown after this line.
        imageFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);

        Object data = getData();
        if (data instanceof RespSubjectType) {
            showSubject((RespSubjectType) data);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the background and detaches the adapter so the pages let go of their images
        // before the fetcher they loaded through is stopped.
        bgImgView.clearDrawables();
        pager.setAdapter(null);
        imageFetcher.stopFetcher();

        super.onDestroy();
    }

    @Override
    public void updateDisplay() {
        Object data = getData();
        if (data instanceof RespSubjectType) {
            showSubject((RespSubjectType) data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only undoes a releaseResources call: the background is reloaded for the stored subject
        // and the existing pages are bound again, then the flag is cleared so this happens once.
        if (released) {
            // 资源重新初始化
            loadSubjectBg(subjectType);
            pager.rebindDataSetOrderly();
            released = false;
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (subjectType != null) {
            // release resources
            bgImgView.clearDrawables();
            ItemAdapter adapter = (ItemAdapter) pager.getAdapter();
            if (adapter != null) {
                // Only the page views currently attached are released; onViewDetached frees all
                // three images of each page.
                for (int i = 0; i < pager.getChildCount(); ++i) {
                    adapter.onViewDetached(pager.getChildAt(i));
                }
            }
            released = true;
        }
    }

    private void showSubject(RespSubjectType data) {
        this.subjectType = data;

        // The favourite icon and background appear at once, while the pager fills in later when
        // the asynchronous item request answers.
        updateFav(data.is_favorite);
        loadSubjectBg(data);
        getSubjectItems();
    }

    private void loadSubjectBg(RespSubjectType data) {
        if (data.poster_list != null) {
            // The background URL is looked up under a mapped size key; a missing poster list or an
            // empty URL falls back to the theme background.
            String url = data.poster_list.getUrl(PosterSizeConfig.map("bg1920x1080"));
            if (TextUtils.isEmpty(url)) {
                showDefaultBg();
            } else {
                BaseImageFetchTask task = imageFetcher.getBaseTask(url);
                task.setListener(new ImageFetchListener() {
                    @Override
                    public void OnComplete(int stat) {
                        // Any non-zero completion status counts as a failed load and swaps in the
                        // theme background.
                        if (stat != 0) {
                            showDefaultBg();
                        }
                    }
                });
                imageFetcher.loadDrawable(task, bgImgView);
            }
        } else {
            showDefaultBg();
        }
    }

    private void showDefaultBg() {
        bgImgView.loadForTheme(null, imageFetcher, ThemeManager.mainTheme, "subject_bg");
    }

    private void getSubjectItems() {
        SubjectActivity act = getHolder();
        act.getSubjectItems(new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
            @Override
            public void onResponse(boolean sus, RespSubjectProgramList result) {
                // Needs a response with ret 0 and a non-empty list; anything else, including a
                // null result, is reported to the holder as an error.
                if (result != null && result.ret == 0 && result.list != null && result.list.size() > 0) {
                    if (BusinessConfig.sSubjectItemsAsc == 0) {
                        // Reverses the list in place when the ascending flag is 0, before tagging
                        // and display, so index 0 in showItemList is the first item after
                        // reversal.
                        Collections.reverse(result.list);
                    }
                    StaticResources.processSceneTags("S6", result.list);
                    showItemList(result);
                } else {
                    getHolder().onError("failed to get subject program list");
                }
            }
        });
    }

    private void showItemList(RespSubjectProgramList result) {
        pager.setAdapter(new ItemAdapter(result.list));
        // Starts at a multiple of the list size so the user can scroll backward for many rounds;
        // with 5 items it starts at 500, which lines up with item 0, the program shown next.
        pager.setCurrentItem(result.list.size() * 100, false);
        // The first page is selected before its view exists, so onPageSelected finds no page to read.
        updateProgramInfo(result.list.get(0));
        pager.requestFocus();
    }

    ImageView fav;
    View focus_frame;

    private void updateFav(int is_favorite) {
        // Each state uses its own focused and normal drawable pair, so the icon reflects both the
        // favourite state and focus.
        fav.setImageDrawable(is_favorite == 1 ? ResUtils.getDrawableList(getResources().getDrawable(R.drawable.collection_focused), getResources().getDrawable(R.drawable.collection_normal)) :

                ResUtils.getDrawableList(getResources().getDrawable(R.drawable.uncollection_focused), getResources().getDrawable(R.drawable.uncollection_normal)));
    }

    @Override
    public void onClick(View v) {
        if (v == fav) {
            toggleFavorite();
        }
    }

    private void toggleFavorite() {
        // Any value other than 1 counts as not favourited, so the request adds the subject; a
        // value of 1 removes it.
        final boolean toFav = subjectType.is_favorite != 1;
        SubjectActivity act = getHolder();
        act.setFavorite(toFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean sus, BaseResponse result) {
                // Local state and the icon change only after the server confirms; a failed or null
                // response leaves both as they were.
                if (result != null && result.isSuccess()) {
                    subjectType.is_favorite = toFav ? 1 : 0;
                    updateFav(subjectType.is_favorite);
                }
            }
        });
    }

      /**
       * Each page is a FrameLayout holding three ImageViews, by child index: 0 for the poster, 1
       * for the provider icon, 2 for the tag. createView, bindData and onViewDetached all rely on
       * that order.
       */
      class ItemAdapter extends ArrayLoopPagerAdapter<Program> {
        /**
         * One paint shared by all pages, reset to the font-icon typeface and size on each bind
         * before it measures text.
         */
        protected TextPaint mChannelIconPaint = new TextPaint();

        public ItemAdapter(List<Program> items) {
            setItems(items);
            // Hands the holder at most getCount() programs: the first getCount() as a subList view
            // when the list is long enough, or else the whole list.
            if (items.size() >= getCount()) {
                getHolder().setDisplayDatas(items.subList(0, getCount()));
            } else {
                getHolder().setDisplayDatas(items);
            }

        }

        @Override
        public void bindData(View page, int position) {
            Program data = getItem(position);

            ImageView iv = (ImageView) (((ViewGroup) page).getChildAt(0));
            // Live programs (type 1) get a drawn font icon on the theme background instead of a
            // poster, unless the live poster strategy is 2.
            if (data.type == 1 && BusinessConfig.sLivePosterStrategy != 2) {
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                page.setBackgroundColor(ThemeManager.mainTheme.commonItemBgColor);
                String icon_font = PosterSizeConfig.maybeHookFontIcon(data.poster_list != null ? data.poster_list.icon_font : "");
                int width = SysUtils.dp2px(160);
                int fontSize = SysUtils.dp2px(70);
                String text = icon_font != null ? icon_font : "";
                FontIcon.applyTypeface(page.getContext(), mChannelIconPaint);

                mChannelIconPaint.setTextSize(fontSize);
                float textLen = mChannelIconPaint.measureText(text);
                // Shrinks the font so the icon text fits in 150 dp; with a 1:1 dp scale, 70 px
                // text measuring 200 px becomes (int)(70 × 150 / 200) = 52.
                if (textLen > width - SysUtils.dp2px(10)) {
                    fontSize = (int) (fontSize * (width - SysUtils.dp2px(10)) / textLen);
                }
                iv.setImageDrawable(StaticResources.buildIcon(width, Color.WHITE, fontSize, text));
            } else {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setBackground(StaticResources.getPosterDefault());
                page.setPadding(0, 0, 0, 0);

                // Prefers the special poster URL; the list poster is only tried when that is
                // empty.
                String url = PosterSizeConfig.getSPPosterUrl(data, PosterSizeConfig.map(data.type, BusinessConfig.sListPosterDefaultImg));
                if (TextUtils.isEmpty(url) && data.poster_list != null) {
                    // Falls back to the list poster URL when no special poster URL is configured.
                    // Skipped when there is no poster list.
                    url = data.poster_list.getUrl(true, PosterSizeConfig.map(data.type, BusinessConfig.sListPosterDefaultImg));
                }
                imageFetcher.loadImage(url, iv);
            }

            // The Program tag is what the pager's selection and click listeners read back.
            page.setTag(data);
            page.setTag(R.id.tag_position, position);

            iv = (ImageView) (((ViewGroup) page).getChildAt(1));
            bindProviderIcon(iv, data);

            iv = (ImageView) (((ViewGroup) page).getChildAt(2));
            // Pages are reused, so the tag image is cleared first; otherwise a previous program's
            // tag would stay visible when this program has none.
            iv.setImageDrawable(null);

            StaticResources.proccessTagForView(imageFetcher, iv, data);
        }


        @Override
        public View createView(ViewGroup container, int position) {
            FrameLayout view = new FrameLayout(container.getContext());
            ImageView iv = new ImageView(container.getContext());
            FrameLayout.LayoutParams lp;

            view.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            int padding = SysUtils.dp2px(5);
            iv = new ImageView(container.getContext());
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The provider icon sits 5 dp in from the top-left, and the tag icon below sits flush
            // in the top-right corner.
            lp.leftMargin = lp.topMargin = padding;
            view.addView(iv, lp);

            iv = new ImageView(container.getContext());
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = SysUtils.dp2px(0);
            lp.gravity = Gravity.RIGHT;
            lp.topMargin = SysUtils.dp2px(0);
            view.addView(iv, lp);

            return view;
        }

        private void bindProviderIcon(ImageView imageView, Program program) {
            StaticResources.setProviderIdForView(imageFetcher, imageView, program);
        }

        @Override
        public float getPageWidth(int position) {
            // Returns the same value for every position, so all pages get equal width.
            return 0.13675214f;
        }

        @Override
        protected void onViewDetached(View view) {
            // Releases all three images and clears the poster view's background before the base
            // class detaches the page.
            ImageView iv = (ImageView) (((ViewGroup) view).getChildAt(0));
            ImageWorker.releaseImageView(iv);
            iv.setBackgroundDrawable(null);

            iv = (ImageView) (((ViewGroup) view).getChildAt(1));
            ImageWorker.releaseImageView(iv);

            iv = (ImageView) (((ViewGroup) view).getChildAt(2));
            ImageWorker.releaseImageView(iv);
            super.onViewDetached(view);
        }
    }
}
