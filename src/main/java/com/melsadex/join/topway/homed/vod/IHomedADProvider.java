/*
 * Lifecycle contract for a player ad provider, covering init, load, hide, resume, stop and exit.
 * The nested PlayerActivityADProxy forwards each call to a single static provider installed
 * through setHomedADProvider.
 */
package com.melsadex.join.topway.homed.vod;

import android.app.Activity;

public interface IHomedADProvider {

    void init(Activity activity);

    void loadAD();

    void hideAD();

    void resumeAD();

    void stop();

    void exit();

    class PlayerActivityADProxy implements IHomedADProvider {
        /**
         * Shared by every proxy instance. The forwarding methods dereference it directly, so it
         * must be set before any of them is called.
         */
        private static IHomedADProvider mProxy;

        public static void setHomedADProvider(IHomedADProvider proxy){
            mProxy = proxy;
        }

        public static IHomedADProvider getProxy() {
            return mProxy;
        }

        /**
         * Returns the same field as getProxy.
         */
        public static IHomedADProvider get() {
            return mProxy;
        }

        @Override
        public void init(Activity activity) {
            mProxy.init(activity);
        }

        @Override
        public void loadAD() {
            mProxy.loadAD();
        }

        @Override
        public void hideAD() {
            mProxy.hideAD();
        }

        @Override
        public void resumeAD() {
            mProxy.resumeAD();
        }

        @Override
        public void stop() {
            mProxy.stop();
        }

        @Override
        public void exit() {
            mProxy.exit();
        }
    }

}
