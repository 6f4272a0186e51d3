/*
 * Shows one star's page. The star's id comes from the "sublemmaid" extra and is sent to the server
 * as "lemmaid". On each open or new intent, two async requests run independently. One fills the
 * name, introduction, card text and portrait. The other fetches up to 100 related works and splits
 * them into three rows by type. A failed or empty reply is dropped without notice, so that part of
 * the page keeps whatever it showed before. The rows hide themselves when they have no works, and
 * the first row filled takes the focus if nothing holds it.
 */
package com.melsadex.join.homed.detail2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.detail2.view.MessageListComponent;
import com.melsadex.join.homed.detail2.view.MovieListComponent;
import com.melsadex.join.homed.detail2.view.MusicListComponent;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks.RelatedWorks;
import com.melsadex.join.homed.lib.data.media.RespStarInfo;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.star.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A star's page ("star"; extra "sublemmaid"): portrait, name and introduction, then the star's films and series,
 * music and news, each in its own row.
 */
public class StarDetailActivity extends ClientActivity {
    static final int TYPE_MUSIC = 5;
    static final int TYPE_NEWS = 8;

    /** Loads the posters of the rows. */
    public ImageFetcher mFetcher;
    /**
     * Used only for the info request, so its root url stays BAIKE_GET_INFO; the related works
     * request builds its own helper with its own root url.
     */
    private final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    private String starId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the loads start, because their replies look up the views
        // by id.
        setContentView(R.layout.detail_star_layout);
        mFetcher = SharedImageFetcher.getNewFetcher(this, 3);
        // There is no check here: a missing extra leaves starId null, and that null is still put
        // into both requests.
        starId = getIntent().getStringExtra("sublemmaid");
        loadInfo();
        loadRelatedWorks();
    }

    /**
     * Opening another star while this page is up shows that star.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the new star rather than the one
        // the page opened with.
        setIntent(intent);
        starId = intent.getStringExtra("sublemmaid");
        // Reloads both parts. If the info request for the new star fails, the name, texts and
        // portrait keep the previous star's values. The rows, by contrast, are reset by showRow
        // whenever a works list arrives.
        loadInfo();
        loadRelatedWorks();
    }

    private RequestParams starParams() {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("lemmaid", starId);
        return params;
    }

    private void loadInfo() {
        sHelper.setRootUrl(HomedAPI.BAIKE_GET_INFO);
        sHelper.callServiceAsync(this, starParams(), RespStarInfo.class, new ServiceHelper.ResponseHandlerT<RespStarInfo>() {
            @Override
            public void onResponse(boolean success, RespStarInfo info) {
                // A failed call, a null body or a nonzero ret leaves every view untouched.
                if (!success || info == null || !info.isSuccess()) {
                    return;
                }
                ((TextView) findViewById(R.id.star_name)).setText(info.name);
                ((TextView) findViewById(R.id.star_desc)).setText(!TextUtils.isEmpty(info.abstract_info) ? info.abstract_info : info.desc);
                ((TextView) findViewById(R.id.star_info)).setText(info.card_info);
                // With the guess flag set, a portrait size missing from the list is still tried at
                // dir plus size plus NAME_END. A null dir gives a null url, and then nothing is
                // loaded.
                if (info.poster_list != null) {
                    String url = info.poster_list.getUrl(true, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
                    if (!TextUtils.isEmpty(url)) {
                        mFetcher.loadImage(url, (ImageView) findViewById(R.id.star_poster));
                    }
                }
            }
        });
    }

    private void loadRelatedWorks() {
        RequestParams params = starParams();
        // Asks once, for page 1 with 100 works per page, so a star with more works shows only the
        // first 100 the server returns.
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setRootUrl(HomedAPI.BAIKE_GET_RELATED_WORK);
        helper.callServiceAsync(this, params, RespRelatedWorks.class, new ServiceHelper.ResponseHandlerT<RespRelatedWorks>() {
            @Override
            public void onResponse(boolean success, RespRelatedWorks result) {
                // Only a missing list stops here. An empty list still goes on and hides all three
                // rows and their titles.
                if (!success || result == null || result.relatedWorks == null) {
                    return;
                }
                List<RelatedWorks> movies = new ArrayList<>();
                List<RelatedWorks> music = new ArrayList<>();
                List<RelatedWorks> news = new ArrayList<>();
                // Type 5 goes to the music row, type 8 to the news row and any other type to the
                // movie row. For example, types 1, 5, 8, 2 give two movies, one track and one news
                // item, each row keeping the reply's order.
                for (RelatedWorks works : result.relatedWorks) {
                    (works.type == TYPE_MUSIC ? music : works.type == TYPE_NEWS ? news : movies).add(works);
                }
                // Each row is handled on its own, so a type with no works hides only its own row
                // and title.
                showRow(R.id.star_related_movie, R.id.star_related_movie_title, movies);
                showRow(R.id.star_related_music, R.id.star_related_music_title, music);
                showRow(R.id.star_related_message, R.id.star_related_message_title, news);
            }
        });
    }

    /**
     * Sets the visibility of the row and its title together. It then hands the works and the title
     * view to whichever of the three component classes the row is. A row view of any other class
     * only gets its visibility set.
     */
    private void showRow(int rowId, int titleId, List<RelatedWorks> works) {
        View row = findViewById(rowId);
        TextView title = (TextView) findViewById(titleId);
        int visibility = works.isEmpty() ? View.GONE : View.VISIBLE;
        row.setVisibility(visibility);
        title.setVisibility(visibility);
        if (works.isEmpty()) {
            return;
        }
        if (row instanceof MovieListComponent) {
            ((MovieListComponent) row).setData(this, works, title);
        } else if (row instanceof MusicListComponent) {
            ((MusicListComponent) row).setData(this, works, title);
        } else if (row instanceof MessageListComponent) {
            ((MessageListComponent) row).setData(this, works, title);
        }
        // the first row shown takes the focus (the page's first focus went to a row that is now hidden)
        if (getCurrentFocus() == null) {
            // Runs only while no view holds the focus, so a later row never takes it from an
            // earlier row or from a view the user has moved to.
            row.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        sHelper.clearCallbackHandler();
        mFetcher.stopFetcher();
        super.onDestroy();
    }
}
