/*
 * Serialises player commands onto one Looper. Callers wrap a player and its data source in a
 * PlayRequest, and the send methods post it as a message. handleMessage then calls the matching
 * handle method on the player and notifies the data source's provider. A CountDownLatch links play
 * and release: sendPlay arms a latch of count 1, and sendRelease blocks its caller until the
 * handler finishes a release, whether sent directly or reached by falling through from reset.
 */
package com.kk.taurus.playerbase.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.log.PlayerBaseLog;
import com.kk.taurus.playerbase.provider.IDataProvider;
import com.kk.taurus.playerbase.utils.PriorityLog;

import java.util.concurrent.CountDownLatch;

public class PlayerHandler extends Handler {
    /**
     * 设置数据源
     */
    private static final int MSG_SET_DATA_SOURCE = 1;
    /**
     * 停止播放
     */
    private static final int MSG_STOP = 2;
    /**
     * 重置播放器
     */
    private static final int MSG_RESET = 3;
    /**
     * 释放播放器
     */
    private static final int MSG_RELEASE = 4;
    /**
     * 设置音量
     */
    private static final int MSG_SET_VOLUME = 5;

    /**
     * Last request passed to sendPlay or sendVolume.
     */
    private PlayRequest currentRequest;
    /**
     * Created by sendPlay, counted down at the end of release handling and awaited by sendRelease;
     * it stays null until the first sendPlay.
     */
    private CountDownLatch countDownLatch;

    protected PlayerHandler(Looper looper) {
        super(looper);
    }

    protected void sendPlay(PlayRequest request, int sessionId) {
        PlayerBaseLog.debug("PlayerHandler", "play msg will be sent");
        CountDownLatch countDownLatch = getLatch();

        // A latch still at 1 is reused, so several plays before one release share a single latch.
        // Once it has been counted down to 0, the next play creates a fresh one. If no play was
        // ever sent, it stays null and sendRelease does not wait.
        if (countDownLatch == null || countDownLatch.getCount() <= 0) {
            countDownLatch = new CountDownLatch(1);
            PlayerBaseLog.debug("PlayerHandler", "setDataSourceAsync---: countDownLatch=" + countDownLatch);
            setLatch(countDownLatch);
        }

        currentRequest = request;
        Message msg = obtainMessage(MSG_SET_DATA_SOURCE);
        msg.obj = currentRequest;
        // The session id travels in arg1 and is passed on to handleSetDataSource.
        msg.arg1 = sessionId;
        sendMessage(msg);
    }

    protected void sendVolume(PlayRequest request, float left, float right) {
        PlayerBaseLog.debug("PlayerHandler", "setVolume msg will be sent");
        currentRequest = request;
        Message msg = obtainMessage(MSG_SET_VOLUME);
        // Packed as request, left, right; handleMessage reads them back by these positions and
        // unboxes the floats.
        msg.obj = new Object[]{currentRequest, left, right};
        sendMessage(msg);
    }

    protected void sendReset(PlayRequest request) {
        PlayerBaseLog.debug("PlayerHandler", "reset msg will be sent");
        Message msg = obtainMessage(MSG_RESET);
        msg.obj = request;
        sendMessage(msg);
    }

    protected void sendStop(PlayRequest request) {
        PlayerBaseLog.debug("PlayerHandler", "stop msg will be sent");
        Message msg = obtainMessage(MSG_STOP);
        msg.obj = request;
        sendMessage(msg);
    }

    protected void sendRelease(PlayRequest request) {
        PlayerBaseLog.debug("PlayerHandler", "release msg will be sent");
        Message msg = obtainMessage(MSG_RELEASE);
        msg.obj = request;
        sendMessage(msg);

        // Read after posting; await blocks this caller until handleMessage runs countDown, so this
        // must be called from a thread other than this handler's looper. A latch already at 0
        // returns at once.
        CountDownLatch countDownLatch = getLatch();
        PlayerBaseLog.debug("PlayerHandler", "release: countDownLatch=" + countDownLatch);
        if (countDownLatch != null) {
            try {
                countDownLatch.await();
                PlayerBaseLog.debug("PlayerHandler", "release: done");
            } catch (InterruptedException e) {
                // On interrupt the wait ends early, while the posted release still runs on the
                // handler.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        PlayerBaseLog.debug("PlayerHandler", "handleMessage: msg.what=" + msg.what
                + ", isMainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
        switch (msg.what) {
            case MSG_SET_DATA_SOURCE:
                PlayRequest playDataSource = (PlayRequest) msg.obj;
                int sessionId = msg.arg1;
                // Any missing part drops the request silently, so neither the player nor the
                // provider is told.
                if (playDataSource == null || playDataSource.getPlayer() == null
                        || playDataSource.getDataSource() == null) {
                    PlayerBaseLog.debug("PlayerHandler", "handleMessage: empty data");
                    return;
                }
                BaseInternalPlayer internalPlayer = playDataSource.getPlayer();

                PriorityLog.getInstance().log("drm_check", "MSG_PLAY: player" + internalPlayer,
                        Log.ERROR, false, true);

                PlayerBaseLog.debug("PlayerHandler", "handleMessage: playDataSource=" + playDataSource
                        + ", player=" + internalPlayer);

                DataSource dataSource = playDataSource.getDataSource();
                if (internalPlayer != null && dataSource != null) {
                    internalPlayer.handleSetDataSource(dataSource, sessionId);
                }

                // The provider hears about the new source only after the player's
                // handleSetDataSource has returned.
                IDataProvider dataProvider = dataSource.getDataProvider();
                PlayerBaseLog.debug("PlayerHandler", "handleMessage MSG_SET_DATA_SOURCE: dataProvider=" + dataProvider);
                if (dataProvider != null) {
                    dataProvider.onSourceMessage(8);
                }

                break;
            case MSG_STOP:
                PlayRequest p = (PlayRequest) msg.obj;
                if (p == null) return;
                BaseInternalPlayer player = p.getPlayer();
                PlayerBaseLog.debug("PlayerHandler", "handleMessage: MSG_STOP, player=" + player);
                if (player != null) {
                    player.handleStop();
                }
                break;
            case MSG_SET_VOLUME:
                Object[] objs = (Object[]) msg.obj;
                PlayRequest playRequest = (PlayRequest) objs[0];
                float left = (float) objs[1];
                float right = (float) objs[2];
                if (playRequest == null || playRequest.getPlayer() == null) {
                    PlayerBaseLog.debug("PlayerHandler", "handleMessage: MSG_VOLUME empty data");
                    return;
                }
                BaseInternalPlayer vPlayer = playRequest.getPlayer();
                PriorityLog.getInstance().log("drm_check", "MSG_VOLUME: player" + vPlayer,
                        Log.ERROR, false, true);
                PlayerBaseLog.debug("PlayerHandler", "handleMessage: MSG_VOLUME playDataSource=" + playRequest
                        + ", player=" + vPlayer);

                // The volume is applied with the request's data source, which may be null because
                // only the request and the player are checked above.
                vPlayer.handleSetVolume(playRequest.getDataSource(), left, right);
                break;
            case MSG_RESET:
                PlayRequest rp = (PlayRequest) msg.obj;
                // A null request returns here and so also skips the release steps below.
                if (rp == null) return;
                BaseInternalPlayer rpp = rp.getPlayer();

                // The provider is notified before the player's handleReset, the reverse of the
                // set-data-source order.
                IDataProvider dp = rp.getDataSource().getDataProvider();
                PlayerBaseLog.debug("PlayerHandler", "handleMessage MSG_RELEASE: dataProvider=" + dp
                        + ", player=" + rpp);
                if (dp != null) {
                    dp.onSourceMessage(9);
                }

                if (rpp != null) {
                    rpp.handleReset();
                }
                // 重置后继续执行释放流程
            case MSG_RELEASE:
                // Reached directly for release or by falling through from reset, so a reset
                // notifies the provider twice (9, then 10) and calls handleReset and then
                // handleRelease.
                PlayRequest rep = (PlayRequest) msg.obj;
                if (rep == null) return;
                BaseInternalPlayer rppp = rep.getPlayer();

                PriorityLog.getInstance().log("drm_check", "MSG_RELEASE: player" + rppp,
                        Log.ERROR, false, true);

                IDataProvider repd = rep.getDataSource().getDataProvider();
                PlayerBaseLog.debug("PlayerHandler", "handleMessage MSG_RELEASE: dataProvider=" + repd
                        + ", player=" + rppp);
                if (repd != null) {
                    repd.onSourceMessage(10);
                }

                if (rppp != null) {
                    rppp.handleRelease();
                }
                // Frees a caller blocked in sendRelease; this runs even when the player is null.
                countDown();
                break;
        }
    }

    private void countDown() {
        CountDownLatch countDownLatch = getLatch();
        if (countDownLatch != null) {
            // Counts down only from a positive count, so extra releases after the first leave the
            // latch at 0 with no effect.
            long count = countDownLatch.getCount();

            PlayerBaseLog.debug("PlayerHandler", "countDown: count=" + count);
            if (count > 0) {
                countDownLatch.countDown();
            }
        }
    }

    private CountDownLatch getLatch() {
        return countDownLatch;
    }

    private void setLatch(CountDownLatch latch) {
        countDownLatch = latch;
    }

    /**
     * Pairs a player with the data source it should act on; it is passed as the message object and
     * read back in handleMessage, and it has no setters.
     */
    protected final static class PlayRequest {
        private BaseInternalPlayer player;
        private DataSource dataSource;

        protected PlayRequest(BaseInternalPlayer player, DataSource dataSource) {
            this.player = player;
            this.dataSource = dataSource;
        }

        public DataSource getDataSource() {
            return dataSource;
        }

        public BaseInternalPlayer getPlayer() {
            return player;
        }
    }
}
