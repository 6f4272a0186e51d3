package com.melsadex.join.topway.homed.live;

import android.content.Intent;
import android.os.Bundle;

import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedZoneDSM;

/**
 * The live player of a zone ("live_zone"): its channels are the zone's own (HomedZoneDSM), chosen by
 * the extras "label" (root column), "group_id", "chnl_id" or "zone_chnl_type" (channel type).
 */
public class LiveZonesActivity extends LiveForHomeActivity {
    public String rootLabel;
    public String chnl_id;
    public int chnlType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        readZone(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readZone(intent);
        super.onNewIntent(intent);
    }

    private void readZone(Intent intent) {
        rootLabel = intent.getStringExtra("label");
        chnl_id = intent.getStringExtra("chnl_id");
        chnlType = intent.getIntExtra("zone_chnl_type", -1);
    }

    /**
     * The zone has its own data source, not the app-wide one.
     */
    @Override
    protected DataSourceManager createDataManager() {
        return new HomedZoneDSM(this, rootLabel, getIntent().getStringExtra("group_id"));
    }
}
