package com.melsadex.xiri.executor;

/**
 * Pages through a list by voice.
 */
public interface PageControlExecutor {
    void previousPage();

    void nextPage();

    void changeToPage(int index);
}
