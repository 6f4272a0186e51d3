package com.melsadex.join.homed.stb.news;

import android.os.Bundle;
import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;

/**
 * Client "news_list": the news column (extras label and label_l2, as on the news portal list)
 * opened on one news series, extra program_id, whose items are listed at once. As a column list
 * (key scene state 3) its scene data is the column.
 */
public class NewsListActivity extends NewsPortalListActivity implements KeyConfigManager.ISceneState {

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

    @Override
    public int getSceneState() {
        return 3;
    }

    @Override
    public Object getSceneData() {
        return current;
    }
}
