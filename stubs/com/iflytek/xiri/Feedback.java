// Stand-in for the iFlytek Xiri TV voice SDK (vendor jar on no registry; it talks to the Xiri
// voice service of the box, absent here): feedback to the voice service is only logged.
package com.iflytek.xiri;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Feedback {
    static final String TAG = "XiriFeedback";

    public Feedback(Context context) {
    }

    public void begin(Intent intent) {
        Log.d(TAG, "begin " + intent);
    }

    public void feedback(String words, int state) {
        Log.d(TAG, "feedback " + words + ", " + state);
    }
}
