/*
 * Builds a two-pane screen in code: a vertical grid of rank types on the left, and on the right a
 * vertical pager of posters with an empty-state text. Selecting a tab calls loadRank, which sends
 * an asynchronous TOP_GET_LIST request. The response is used only if it still matches the latest
 * requested type, and showRank then fills the pager. mLoadingType, shared by these steps, blocks
 * repeated requests and stale responses.
 */
package com.melsadex.join.topway.homed.search.jx.rank;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.top.RespTopList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.ListType;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.search.jx.list.ListProgramPagerAdapter;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rank lists ("rank_list"): a tab for each content type that has a rank (sRankContentTypes, or
 * all of sContentTypeRankMap), and the top programmes of the chosen one (TOP_GET_LIST). The extra
 * "contentType" picks the first tab shown.
 */
public class RankListActivity extends ClientActivity {
    static final String TAG = "RankListActivity";
    static final int NUM_COLUMN = 5;

    /**
     * One helper serves every request, so its root url is set again right before each call in
     * loadRank.
     */
    ServiceHelper mHelper = ServiceHelper.createOneHelper();
    ImageFetcher mImageFetcher;
    WeightGridLayout mTypeGrid;
    VerticalViewPager mPager;
    TextView mEmpty;
    RankTypeAdapter mTypeAdapter;
    ListProgramPagerAdapter mAdapter;
    /**
     * Label of the most recently requested type.
     */
    String mLoadingType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mImageFetcher = SharedImageFetcher.getNewFetcher(this, 3);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(StbApp.dp2px(60), StbApp.dp2px(60), StbApp.dp2px(60), StbApp.dp2px(30));
        mTypeGrid = new WeightGridLayout(this);
        root.addView(mTypeGrid, new LinearLayout.LayoutParams(StbApp.dp2px(200), ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout content = new FrameLayout(this);
        mPager = new VerticalViewPager(this);
        content.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmpty = new TextView(this);
        mEmpty.setTextColor(Color.WHITE);
        mEmpty.setTextSize(24);
        mEmpty.setVisibility(View.GONE);
        content.addView(mEmpty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = StbApp.dp2px(40);
        root.addView(content, lp);
        setContentView(root);

        List<ListType> types = getRankTypes();
        mTypeAdapter = new RankTypeAdapter(root, types, RankTypeAdapter.ORIENTATION_VERTICAL);
        mTypeAdapter.setOnItemSelectListener(new RankTypeAdapter.OnItemSelectListener<ListType>() {
            @Override
            public void onSelected(int position, int offset, View view, ListType item) {
                loadRank(item);
            }
        });
        mTypeGrid.setAdapter(mTypeAdapter);
        // With no rank type there is nothing to load, so only the empty text is shown and no
        // request is sent.
        if (types.isEmpty()) {
            mEmpty.setText("暂无排行榜");
            mEmpty.setVisibility(View.VISIBLE);
            return;
        }
        // The extra defaults to 0, giving "0". If no label matches, index stays 0 and the first
        // tab is used; for example, contentType 1001 picks the tab labelled "1001". The loop keeps
        // the last match, which matters only if labels repeat.
        String first = String.valueOf(getIntent().getLongExtra("contentType", 0));
        int index = 0;
        for (int i = 0; i < types.size(); i++) {
            if (first.equals(types.get(i).getLabelStr())) {
                index = i;
            }
        }
        // If the selection listener also fires for this tab, the mLoadingType check in loadRank
        // turns the second call into a no-op.
        mTypeAdapter.setOffsetForItem(types.get(index));
        loadRank(types.get(index));
    }

    /**
     * Codes come in the configured sRankContentTypes order, or else as the map's keys sorted as
     * strings, so "10" comes before "9". Codes with no name in the map are skipped, and positions
     * count only the kept types: for codes 1, 7, 3 with 7 unnamed, the positions are 0 and 1.
     */
    static List<ListType> getRankTypes() {
        List<ListType> types = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        if (BusinessConfig.sRankContentTypes != null) {
            for (Integer code : BusinessConfig.sRankContentTypes) {
                codes.add(String.valueOf(code));
            }
        } else {
            codes.addAll(BusinessConfig.sContentTypeRankMap.keySet());
            Collections.sort(codes);
        }
        for (String code : codes) {
            String name = BusinessConfig.sContentTypeRankMap.get(code);
            if (name != null) {
                types.add(new ListType(name, code, types.size()));
            }
        }
        return types;
    }

    void loadRank(final ListType type) {
        final String code = type.getLabelStr();
        // Reselecting the tab already requested sends nothing.
        if (code.equals(mLoadingType)) {
            return;
        }
        mLoadingType = code;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("contenttype", code);
        req.put("num", "50");
        // The viewing chart (1001, live) ranks channels, asked as chart type 5; the others rank programmes.
        req.put("charttype", "1001".equals(code) ? "5" : "2");
        req.put("isdesc", "0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        mHelper.setRootUrl(HomedAPI.TOP_GET_LIST);
        mHelper.callServiceAsync(this, req, RespTopList.class, new ServiceHelper.ResponseHandlerT<RespTopList>() {
            @Override
            public void onResponse(boolean success, RespTopList result) {
                // Drops a response when the user moved from tab A to tab B before A's list
                // arrived, and drops any response once the activity is finishing.
                if (!code.equals(mLoadingType) || isFinishing()) {
                    return;
                }
                // On failure the pager keeps its current content, and the message falls back to a
                // fixed text when the server sent none.
                if (result == null || !result.isSuccess()) {
                    Messager.show(result != null && result.ret_msg != null ? result.ret_msg : "排行榜获取失败", 3000);
                    return;
                }
                showRank(type, result.getMergedList());
            }
        });
    }

    /**
     * The adapter is created on the first result and reused after that. Each new list goes back to
     * page 0, so a new type never opens on the middle page of the previous one.
     */
    void showRank(ListType type, List<Program> list) {
        // The text is updated even while hidden, so it always names the current type.
        mEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        mEmpty.setText("暂无" + type.getName() + "数据");
        if (mAdapter == null) {
            mAdapter = new ListProgramPagerAdapter(mPager, list, mImageFetcher, NUM_COLUMN, type.getLabel(), false, false, 1);
            mAdapter.setLabelName(type.getName());
            mPager.setAdapter(mAdapter);
        } else {
            mAdapter.setLabel(type.getLabel());
            mAdapter.setLabelName(type.getName());
            mAdapter.setItems(list, false, 1);
            mPager.setCurrentItem(0);
        }
    }
}
