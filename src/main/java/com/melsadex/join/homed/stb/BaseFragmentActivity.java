/*
 * FragmentActivity base that looks up support fragments by tag and returns them as a plain Object.
 */
package com.melsadex.join.homed.stb;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
    public Object getSupportFragmentByTag(String tag){
        return getSupportFragmentManager().findFragmentByTag(tag);
    }
}
