/*
 * Activity that wires a page executor into the voice control manager. The manager is built once in
 * onCreate. An executor is registered in each onResume and unregistered in onPause, so page
 * commands are only routed here between those two callbacks.
 */
package com.melsadex.xiri;

import android.app.Activity;
import android.os.Bundle;

import com.melsadex.xiri.executor.PageControlExecutor;

public class SimpleActivity  extends Activity {

    private XiriControlManager xiriControlManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is created here so that it already exists when onResume registers with it.
        xiriControlManager= new XiriControlManager(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        //实现PageControlExecutor接口
        xiriControlManager.registerPageExecutor(new PageControlExecutor() {
            @Override
            public void previousPage() {

            }

            @Override
            public void nextPage() {

            }

            @Override
            public void changeToPage(int index) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        //反注册executor
        xiriControlManager.unregisterExecutor();
    }
}
