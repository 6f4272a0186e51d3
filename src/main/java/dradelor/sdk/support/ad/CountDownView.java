package dradelor.sdk.support.ad;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import tv.scene.extscreenad.opensdk.ICountDownView;

/**
 * The count-down shown over an ad: "N s" while the ad can't be skipped, "N s | 返回跳过" after.
 * It keeps the last update, read back as the ad's duration and position in ms.
 */
public class CountDownView extends TextView implements ICountDownView {
    private int countDownTime;
    private int totalTime;
    private int canExitTime;

    public CountDownView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x80000000);
        setPadding(16, 8, 16, 8);
    }

    @Override
    public void onUpdate(int countDownTime, int totalTime, int canExitTime) {
        this.countDownTime = countDownTime;
        this.totalTime = totalTime;
        this.canExitTime = canExitTime;
        boolean canExit = totalTime - countDownTime >= canExitTime && canExitTime != totalTime;
        setText(canExit ? countDownTime + " s | 返回跳过" : countDownTime + " s");
    }

    public long getDuration() {
        return totalTime * 1000L;
    }

    public long getCurrentPosition() {
        return (totalTime - countDownTime) * 1000L;
    }

    public long getCanExitTime() {
        return canExitTime * 1000L;
    }
}
