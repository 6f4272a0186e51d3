package com.melsadex.xiri.executor;

/**
 * Opens apps and columns by voice: the command is "soft_..." or "column_..." as the scene names it.
 */
public interface OpenSoftExecutor {
    void openSoft(String command);
}
