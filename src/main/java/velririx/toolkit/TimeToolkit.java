package velririx.toolkit;

import android.text.format.Time;

public class TimeToolkit {
    /**
     * Sets t to local midnight of today plus the given number of days.
     */
    public static void getStartTimeByOffsetOfToday(int offsetOfToday, Time t) {
        t.setToNow();
        t.set(t.monthDay + offsetOfToday, t.month, t.year);
        t.normalize(false);
    }
}
