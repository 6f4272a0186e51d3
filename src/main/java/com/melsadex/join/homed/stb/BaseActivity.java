/*
 * Activity base that applies the StbOneAppTheme style after ClientActivity's onCreate has run.
 */
package com.melsadex.join.homed.stb;

import android.os.Bundle;

public class BaseActivity extends ClientActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.StbOneAppTheme);
    }
}
