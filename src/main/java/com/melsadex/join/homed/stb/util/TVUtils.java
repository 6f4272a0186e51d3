/*
 * Detects, by reflection on a TextView's internal marquee object, whether scrolling text has
 * started, and reads the audio encodings reported by the last HDMI plug broadcast.
 * OnMarqueeRunnable polls isMarquee on both views every millisecond through the name view's
 * message queue, up to 100 retries. Once both views report a marquee, it leaves only the name view
 * selected.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.TextView;

import com.melsadex.join.homed.stb.StbApp;

import java.lang.reflect.Field;

public class TVUtils {
    public static class OnMarqueeRunnable implements Runnable {
        private TextView name;
        private TextView desc;
        /**
         * Counts failed polls and is never reset, so once 100 polls have failed, a later postDelay
         * checks only once.
         */
        private int count = 0;

        public OnMarqueeRunnable(TextView name, TextView desc) {
            this.name = name;
            this.desc = desc;
        }

        public void postDelay() {
            name.postDelayed(this, 1);
        }

        /**
         * Callbacks are queued on the name view, so they must be removed from that same view.
         */
        public void removeCallback() {
            name.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (isMarquee(name) && isMarquee(desc)) {
                name.setSelected(true);
                desc.setSelected(false);
            } else {
                count++;
                if (count < 100)
                    name.postDelayed(this, 1);
            }
        }
    }

    public static boolean isMarquee(TextView textView) {
        try {
            Field mMarqueeField = HiddenApiReflection.findField(textView, "mMarquee");
            Object mMarquee = mMarqueeField.get(textView);
            if (mMarquee == null) {
                return false;
            }

            Field mStatusField = HiddenApiReflection.findField(mMarquee, "mStatus");
            byte mStatus = (byte) mStatusField.get(mMarquee);
            // Any nonzero status counts as a marquee. A missing field or a failed access falls
            // into the catch and returns false.
            return mStatus != 0x00;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取HDMI支持音频格式
     *
     * @return 返回对应音频编码集合，未获取到时返回null
     */
    public static int[] getSupportAudioEncoding() {
        // With a null receiver, this only returns the last sticky HDMI plug broadcast, or null if
        // none has been sent; getIntArrayExtra can also return null when the extra is absent.
        Intent intent = StbApp.sApp.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        if (intent != null) {
            return intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        }
        return null;
    }
}
