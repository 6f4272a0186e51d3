package com.kk.taurus.playerbase.config;

import android.util.SparseArray;

import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.kk.taurus.playerbase.player.SysMediaPlayer;

/**
 * Player configuration: the registered engines (plans) and which one plays by default. Plan 0,
 * the system MediaPlayer, is always registered.
 */
public class PlayerConfig {

    private static final SparseArray<DecoderPlan> plans = new SparseArray<>();
    private static int defaultPlanId = SysMediaPlayer.PLAN_ID;
    private static boolean liveSource;
    private static boolean networkEventProducer;

    static {
        addDecoderPlan(new DecoderPlan(SysMediaPlayer.PLAN_ID, SysMediaPlayer.class.getName(), "MediaPlayer", 0, true));
    }

    public static synchronized void addDecoderPlan(DecoderPlan plan) {
        plans.put(plan.getIdNumber(), plan);
    }

    /**
     * Sets the default plan; an id that is not registered is kept and falls back to plan 0 when
     * a player is made.
     */
    public static synchronized void setDefaultPlanId(int planId) {
        defaultPlanId = planId;
    }

    public static synchronized DecoderPlan getDefaultPlan() {
        DecoderPlan plan = plans.get(defaultPlanId);
        return plan != null ? plan : plans.get(SysMediaPlayer.PLAN_ID);
    }

    /**
     * Whether sources count as live (see DataSource.isLive()).
     */
    public static synchronized void setLiveSource(boolean liveSource) {
        PlayerConfig.liveSource = liveSource;
    }

    public static synchronized boolean isLiveSource() {
        return liveSource;
    }

    /**
     * Network event producer switch. Stored only: the engines here report buffering themselves.
     */
    public static synchronized void setNetworkEventProducer(boolean networkEventProducer) {
        PlayerConfig.networkEventProducer = networkEventProducer;
    }
}
