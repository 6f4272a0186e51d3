/*
 * Shows one news article fetched by its news_id extra. onCreate builds a padded vertical page
 * inside a focusable ScrollView and calls loadNews, which onNewIntent also calls after replacing
 * the intent. loadNews requests the article asynchronously and passes a good reply to showNews,
 * which rebuilds the page from the title and the content items. A missing id or a failed request
 * goes to onError, which closes the activity and shows a tip.
 */
package com.melsadex.join.homed.stb.news;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.news.RespNews30;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

/**
 * Client "news": one news article (extra news_id), its title above its parts, text as paragraphs
 * and images as pictures, in a scrolling page.
 */
public class NewsActivity extends ClientActivity {
    static final String TAG = NewsActivity.class.getSimpleName();

    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    ImageFetcher imageFetcher;
    ScrollView scrollView;
    LinearLayout page;
    ThemeManager.Theme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = ThemeManager.mainTheme;
        scrollView = new ScrollView(this);
        // The scroll view is focusable so that it can take focus after the content loads and
        // scroll by keys.
        scrollView.setFocusable(true);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = SysUtils.dp2px(120);
        page.setPadding(pad, SysUtils.dp2px(60), pad, SysUtils.dp2px(60));
        scrollView.addView(page);
        theme.setBackground(scrollView, ThemeManager.sImageFetcher);
        setContentView(scrollView);
        // The fetcher exists before loadNews runs because showNews loads images with it; onDestroy
        // stops it.
        imageFetcher = SharedImageFetcher.getNewFetcher(this, 2);
        loadNews();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes loadNews read the new news_id, and showNews replaces the old article.
        setIntent(intent);
        loadNews();
    }

    void loadNews() {
        String newsId = getIntent().getStringExtra("news_id");
        // A missing or empty id closes the activity through onError without any request.
        if (TextUtils.isEmpty(newsId)) {
            onError("no news_id");
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        // The request uses the shared HomedDataManager parameters plus newsid.
        params.put("newsid", newsId);
        sHelper.setRootUrl(HomedAPI.NEWS_GET_INFO);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(this, params, RespNews30.class, new ServiceHelper.ResponseHandlerT<RespNews30>() {
            @Override
            public void onResponse(boolean success, RespNews30 result) {
                // A null result, a nonzero ret or a missing info all count as failure.
                if (result == null || result.ret != 0 || result.info == null) {
                    onError("failed to get news " + newsId);
                    return;
                }
                showNews(result.info);
            }
        });
    }

    void showNews(RespNews30.Info30 info) {
        // Clearing the page first lets a reload from onNewIntent replace the previous article
        // instead of appending to it.
        page.removeAllViews();
        addText(info.title, theme.textDp40, SysUtils.dp2px(30));
        // Without content items, only the title is shown.
        if (info.content == null) {
            return;
        }
        for (RespNews30.ContentItem item : info.content) {
            // Items of type "text" become paragraphs. Any other item with non-empty text becomes a
            // full-width image whose text is loaded as its URL, with its height following the
            // image; other items are skipped.
            if ("text".equals(item.type)) {
                addText(item.text, theme.textDp28, SysUtils.dp2px(20));
            } else if (!TextUtils.isEmpty(item.text)) {
                ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = SysUtils.dp2px(20);
                page.addView(iv, lp);
                imageFetcher.loadImage(item.text, iv);
            }
        }
        // Focus moves to the scroll view so that keys scroll the article.
        scrollView.requestFocus();
    }

    void addText(String text, int sizeDp, int bottomMargin) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(theme.primaryTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        tv.setTypeface(theme.primaryTypeface);
        // Lines get 8dp of extra spacing with a multiplier of 1.
        tv.setLineSpacing(SysUtils.dp2px(8), 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = bottomMargin;
        page.addView(tv, lp);
    }

    public void onError(String msg) {
        Log.d(TAG, "onError " + msg);
        // The activity finishes and the generic column error tip shows for 3 s; the detailed
        // message goes only to the log.
        finish();
        Messager.show(getResources().getString(R.string.column_error_tips), 3 * 1000);
    }

    @Override
    protected void onDestroy() {
        // Clearing the callback keeps a late response from rebuilding a destroyed page, and
        // stopping the fetcher ends its image loads.
        sHelper.clearCallbackHandler();
        imageFetcher.stopFetcher();
        super.onDestroy();
    }
}
