package com.kk.taurus.playerbase.entity;

import com.kk.taurus.playerbase.provider.IDataProvider;

import java.io.Serializable;

/**
 * What to play: a URL (empty while a data provider still has to resolve it) and how to play it.
 */
public class DataSource implements Serializable {

    private String data;
    private int timeout;
    private boolean playOnMainLooper;
    private boolean live;
    private boolean releaseOnPlayNext = true;
    private int duration;
    private transient IDataProvider dataProvider;

    public DataSource() {
    }

    public DataSource(String data) {
        this.data = data;
    }

    /**
     * Connect and read timeout in milliseconds, 0 for the engine's default.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Whether the player is driven on the main looper.
     */
    public void setPlayOnMainLooper(boolean playOnMainLooper) {
        this.playOnMainLooper = playOnMainLooper;
    }

    public boolean isPlayOnMainLooper() {
        return playOnMainLooper;
    }

    /**
     * Live source: its position is counted from the prepared event and it has no duration.
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Whether the player is released when the next source is played.
     */
    public void setReleaseOnPlayNext(boolean releaseOnPlayNext) {
        this.releaseOnPlayNext = releaseOnPlayNext;
    }

    public boolean isReleaseOnPlayNext() {
        return releaseOnPlayNext;
    }

    /**
     * The URL to play.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Duration in milliseconds where the source knows it (e.g. a still image), else 0.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public IDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(IDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public String toString() {
        return "DataSource{data='" + data + "', live=" + live + ", timeout=" + timeout + '}';
    }
}
