/*
 * Shows the current time in a configurable pattern and refreshes it on the main thread. The first
 * refresh comes 100 ms after attach or focus gain, and later ones at each whole minute. Detach and
 * focus loss drop all pending ticks, so updates run only while the view is attached and focused.
 */
package ipanel.join.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间txtView
 */
public class TimeTxtView extends TxtView {

    SimpleDateFormat dateFormat;

    public TimeTxtView(Context context, View viewConf) {
        super(context, viewConf);

        Bind formatBind = viewConf.getBindByName(PROP_FORMAT);
        if (formatBind != null) {
            // A "format" bind supplies the pattern with a Chinese locale; otherwise "HH:mm" uses
            // the default locale.
            dateFormat = new SimpleDateFormat(formatBind.getValue().getvalue(),
                    Locale.CHINA);
        } else {
            dateFormat = new SimpleDateFormat("HH:mm");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            startTick();
        } else {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public void startTick() {
        // Dropping any pending tick first keeps attach and focus gain from starting two update
        // chains.
        uiHandler.removeMessages(0);
        uiHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        uiHandler.removeCallbacksAndMessages(null);
    }

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 刷新显示，然后等待到下一个整分钟再刷新
            Calendar curTime = Calendar.getInstance();
            setText(dateFormat.format(curTime.getTime()));
            int second = curTime.get(Calendar.SECOND);
            next(second);
        }

        void next( int sec) {
            // Waits until the next whole minute; at 10:15:42 the delay is 18 000 ms.
            sendEmptyMessageDelayed(0, (60-sec)*1000);
        }
    };

    public static final String PROP_FORMAT = "format";
}
