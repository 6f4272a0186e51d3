package com.melsadex.join.homed.stb.news;

import android.os.Bundle;
import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.homed.Program;

/**
 * Client "news_list": the news column (extras label and label_l2, as on the news portal list)
 * opened on one news series, extra program_id, whose items are listed at once.
 */
public class NewsListActivity extends NewsPortalListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String programId = getIntent().getStringExtra("program_id");
        if (!TextUtils.isEmpty(programId) && TextUtils.isDigitsOnly(programId)) {
            Program program = new Program();
            program.id = Long.parseLong(programId);
            program.series_id = program.id;
            showVideoContent(program);
        }
    }
}
