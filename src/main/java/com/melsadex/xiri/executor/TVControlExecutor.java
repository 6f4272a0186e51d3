package com.melsadex.xiri.executor;

/**
 * Live TV actions by voice.
 */
public interface TVControlExecutor {
    void onCollect(boolean collect);

    void openCollect();

    void openRecommend();

    void openEPG();

    void openBack();

    void startShfit();
}
