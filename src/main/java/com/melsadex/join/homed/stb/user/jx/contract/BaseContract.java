/*
 * Holds a package-private Presenter type whose only operation is onDestroy.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

public class BaseContract {

    interface Presenter {

        void onDestroy();
    }
}
