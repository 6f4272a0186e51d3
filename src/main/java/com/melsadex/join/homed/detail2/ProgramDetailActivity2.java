/*
 * Shows a programme's detail page from the Program passed as extra "program", and closes at once
 * when none is given. The page is filled first from that Program. For video programmes, an
 * asynchronous info request to the media server then refills the name, the description and, when
 * it is missing, the poster list through the same show(). The poster view takes focus and opens
 * the programme on click, and the request's callback handler is cleared when the activity is
 * destroyed.
 */
package com.melsadex.join.homed.detail2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.star.R;

/**
 * A programme's details ("details"; extra "program"): poster, name, director, actors, release and score, and the
 * introduction, completed from the media server; OK on the poster plays it.
 */
public class ProgramDetailActivity2 extends ClientActivity {
    /**
     * Only programmes of this type are looked up on the media server.
     */
    static final int TYPE_VIDEO = 2;

    private final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    private Program program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_program_desc_layout);
        program = (Program) getIntent().getSerializableExtra("program");
        if (program == null) {
            finish();
            return;
        }
        View poster = findViewById(R.id.vod_poster);
        poster.setFocusable(true);
        poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomedDataManager.openVideo(ProgramDetailActivity2.this, program);
            }
        });
        poster.requestFocus();
        // The passed data is shown at once, so the page is filled even if the lookup below fails
        // or never answers.
        show(program.name, program.desc);
        if (program.type == TYPE_VIDEO) {
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("videoid", String.valueOf(program.id));
            sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
            sHelper.callServiceAsync(this, params, Video.class, new ServiceHelper.ResponseHandlerT<Video>() {
                @Override
                public void onResponse(boolean success, Video video) {
                    if (success && video != null && video.isSuccess()) {
                        // A poster list already on the programme is kept; the server's list is
                        // used only when there is none.
                        if (program.poster_list == null) {
                            program.poster_list = video.poster_list;
                        }
                        // The video's name replaces the programme's unless it is empty, in which
                        // case show falls back to the programme's name. Its desc is used over
                        // abstracts when desc is not empty.
                        show(video.video_name, !TextUtils.isEmpty(video.desc) ? video.desc : video.abstracts);
                    }
                }
            });
        }
    }

    private void show(String name, String desc) {
        ((TextView) findViewById(R.id.vod_name)).setText(!TextUtils.isEmpty(name) ? name : program.name);
        ((TextView) findViewById(R.id.vod_desc)).setText(desc);
        // The rows always read the Program, not the Video, so the lookup changes only the name,
        // the description and the poster.
        line(R.id.line1_title, R.id.line1_value, "导演", program.director);
        line(R.id.line2_title, R.id.line2_value, "主演", program.actors);
        line(R.id.line3_title, R.id.line3_value, "上映", program.release_time);
        // Example: a score of 85 is shown as "8.5"; a score of 0 or less hides the row.
        line(R.id.line4_title, R.id.line4_value, "评分", program.score > 0 ? String.valueOf(program.score / 10f) : null);
        if (program.poster_list != null) {
            String url = program.poster_list.getUrl(true, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
            if (!TextUtils.isEmpty(url)) {
                SharedImageFetcher.getSharedFetcher(this).loadImage(url, (ImageView) findViewById(R.id.vod_poster));
            }
        }
    }

    private void line(int titleId, int valueId, String title, String value) {
        // A null or empty value hides both the title and the value, so no label is shown without
        // data.
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        TextView titleTv = (TextView) findViewById(titleId);
        TextView valueTv = (TextView) findViewById(valueId);
        titleTv.setText(title);
        valueTv.setText(value);
        titleTv.setVisibility(visibility);
        valueTv.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
