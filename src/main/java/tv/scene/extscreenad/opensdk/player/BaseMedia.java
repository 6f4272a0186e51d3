/*
 * Adds a buffering timeout to the player base: a CountDownTimer of timeOut seconds runs while
 * media buffers or starts, and calls onTimeOut if playback has neither started nor failed when it
 * finishes.
 */
package tv.scene.extscreenad.opensdk.player;

import android.content.Context;
import android.os.CountDownTimer;

import tv.scene.extscreenad.opensdk.core.player.media.AbsMedia;

public abstract class BaseMedia extends AbsMedia {

    private int timeOut;
    private TimeOutTimer timeOutTimer;

    public BaseMedia(Context context,boolean isCachePlay) {
        super(context,isCachePlay);
    }


    /**
     * Cancels any running timer and starts a new one, so each buffering period gets the full
     * timeout; nothing happens until setTimeOut has stored a positive value.
     */
    protected void bufferingStart() {
        if (timeOut > 0){
            closeTimeOutTimer();
            timeOutTimer = new TimeOutTimer(timeOut*1000,1000);
            timeOutTimer.start();
        }
    }

    protected void bufferingEnd() {
        closeTimeOutTimer();
    }


    /**
     * Values of 0 or less are ignored, leaving no timer for playStart to run; 10 gives a 10,000 ms
     * countdown whose one-second ticks do nothing.
     */
    @Override
    public void setTimeOut(int timeOut) {
        if (timeOut > 0){
            this.timeOut = timeOut;
            timeOutTimer = new TimeOutTimer(timeOut*1000,1000);
        }
    }

    public void closeTimeOutTimer(){
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }


    private class TimeOutTimer extends CountDownTimer {

        public TimeOutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            onTimeOut();
        }

    }

    @Override
    public void playStart(String url) {
        if (timeOutTimer != null){
            timeOutTimer.start();
        }
    }

    @Override
    public void onPlayError(int what,int extra) {
        super.onPlayError(what,extra);
        closeTimeOutTimer();
    }

    @Override
    public void onStartPlay() {
        super.onStartPlay();
        closeTimeOutTimer();
    }
}
