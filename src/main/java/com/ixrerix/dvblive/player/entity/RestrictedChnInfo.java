/*
 * Holds a canal code, a try configuration that carries only a duration, and a list of channels.
 * Each channel has its own codes and local playing duration. Fields are filled through setters and
 * nothing is validated.
 */
package com.ixrerix.dvblive.player.entity;

import java.util.List;

public class RestrictedChnInfo {
    private String canalCode;
    private ChnTryConfBean chnTryConf;
    /**
     * Null until set. Otherwise the list is stored and returned as the same reference.
     */
    private List<ChnInfo> chnLists;

    public String getCanalCode() {
        return canalCode;
    }

    public List<ChnInfo> getChnLists() {
        return chnLists;
    }

    public ChnTryConfBean getChnTryConf() {
        return chnTryConf;
    }

    public void setCanalCode(String canalCode) {
        this.canalCode = canalCode;
    }

    public void setChnLists(List<ChnInfo> chnLists) {
        this.chnLists = chnLists;
    }

    public void setChnTryConf(ChnTryConfBean chnTryConf) {
        this.chnTryConf = chnTryConf;
    }

    @Override
    public String toString() {
        // ChnTryConfBean does not override toString, so chnTryConf prints in Object's
        // class-name-and-hash form. chnLists prints through List.toString, which calls each
        // ChnInfo's toString.
        return new StringBuffer("RestrictedChnInfo{")
                       .append("canalCode='")
                       .append(canalCode)
                       .append('\'')
                       .append(", chnTryConf=")
                       .append(chnTryConf)
                       .append(", chnLists=")
                       .append(chnLists)
                       .append('}')
                       .toString();
    }

    /**
     * A different class from ChnInfoEntity.ChnInfo, even though the simple name is the same. This
     * one carries localPlayingDuration for each channel.
     */
    public static class ChnInfo {

        private String chnCode;
        private String chnunCode;
        /**
         * An int that reads 0 until set.
         */
        private int localPlayingDuration;

        public String getChnCode() {
            return chnCode;
        }

        public String getChnunCode() {
            return chnunCode;
        }

        public int getLocalPlayingDuration() {
            return localPlayingDuration;
        }

        public void setChnCode(String chnCode) {
            this.chnCode = chnCode;
        }

        public void setChnunCode(String chnunCode) {
            this.chnunCode = chnunCode;
        }

        public void setLocalPlayingDuration(int localPlayingDuration) {
            this.localPlayingDuration = localPlayingDuration;
        }

        @Override
        public String toString() {
            // The label printed is ChnListsBean, not the class name. The int duration is wrapped
            // in quotes, so an unset channel shows localPlayingDuration='0'.
            return new StringBuffer("ChnListsBean{")
                           .append("chnCode='")
                           .append(chnCode)
                           .append('\'')
                           .append(", chnunCode='")
                           .append(chnunCode)
                           .append('\'')
                           .append(", localPlayingDuration='")
                           .append(localPlayingDuration)
                           .append('\'')
                           .append('}')
                           .toString();
        }
    }

    /**
     * Holds only duration and has no toString. Its try duration reads 0 until set.
     */
    public static class ChnTryConfBean {
        /**
         * 试看时长
         */

        private int duration;

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
