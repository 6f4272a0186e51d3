/*
 * Plain data holder that pairs a channel's try configuration with its channel details, each kept
 * in its own static nested class and reached through getters and setters. Nothing here checks or
 * derives values: every field holds whatever was last set, and ints read 0 and objects read null
 * until then. The three toString methods chain together, so printing the outer object also prints
 * both nested objects through their own toString.
 */
package com.ixrerix.dvblive.player.entity;

public class ChnInfoEntity {

    /**
     * Stays null until setChnTryConf is called. In that case toString prints the text null in its
     * place instead of throwing.
     */
    private ChnTryConf chnTryConf;

    private ChnInfo chnInfo;

    public ChnInfo getChnInfo() {
        return chnInfo;
    }

    public ChnTryConf getChnTryConf() {
        return chnTryConf;
    }

    public void setChnInfo(ChnInfo chnInfo) {
        this.chnInfo = chnInfo;
    }

    public void setChnTryConf(ChnTryConf chnTryConf) {
        this.chnTryConf = chnTryConf;
    }

    @Override
    public String toString() {
        // StringBuffer.append(Object) writes "null" for a null reference, so this works whether or
        // not either nested object has been set.
        return new StringBuffer("ChnInfoEntity{")
                .append("chnTryConf=")
                .append(chnTryConf)
                .append(", chnInfo=")
                .append(chnInfo)
                .append('}')
                .toString();
    }

    /**
     * The fields are package-private, so code in this package can read or write them directly
     * without going through the setters. Unlike RestrictedChnInfo, which keeps
     * localPlayingDuration on each channel, this type keeps it on the try configuration.
     */
    public static class ChnTryConf {
        int duration;
        int count;
        int localPlayingDuration;

        public int getCount() {
            return count;
        }

        public int getDuration() {
            return duration;
        }

        public int getLocalPlayingDuration() {
            return localPlayingDuration;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setLocalPlayingDuration(int localPlayingDuration) {
            this.localPlayingDuration = localPlayingDuration;
        }

        @Override
        public String toString() {
            // Ints are printed bare, so an unset configuration prints as ChnTryConf{duration=0,
            // count=0, localPlayingDuration=0}.
            return new StringBuffer("ChnTryConf{")
                    .append("duration=")
                    .append(duration)
                    .append(", count=")
                    .append(count)
                    .append(", localPlayingDuration=")
                    .append(localPlayingDuration)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Has the same simple name as RestrictedChnInfo.ChnInfo but is a different class with
     * different fields. Code that uses both must qualify the name or import the right one.
     */
    public static class ChnInfo {

        String chnunCode;
        String chnCode;
        String chnName;
        /**
         * purchaseOwn and canTry are stored as plain ints, not booleans. Both read 0 when never
         * set, so an unset value looks the same as an explicit 0.
         */
        int purchaseOwn;
        int canTry;

        public String getChnCode() {
            return chnCode;
        }

        public String getChnName() {
            return chnName;
        }

        public String getChnunCode() {
            return chnunCode;
        }

        public int getCanTry() {
            return canTry;
        }

        public int getPurchaseOwn() {
            return purchaseOwn;
        }

        public void setCanTry(int canTry) {
            this.canTry = canTry;
        }

        public void setChnCode(String chnCode) {
            this.chnCode = chnCode;
        }

        public void setChnName(String chnName) {
            this.chnName = chnName;
        }

        public void setChnunCode(String chnunCode) {
            this.chnunCode = chnunCode;
        }

        public void setPurchaseOwn(int purchaseOwn) {
            this.purchaseOwn = purchaseOwn;
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes and ints are left bare. For example, a
            // null chnName prints as chnName='null'.
            return new StringBuffer("ChnInfo{")
                    .append("chnunCode='")
                    .append(chnunCode)
                    .append('\'')
                    .append(", chnCode='")
                    .append(chnCode)
                    .append('\'')
                    .append(", chnName='")
                    .append(chnName)
                    .append('\'')
                    .append(", purchaseOwn=")
                    .append(purchaseOwn)
                    .append(", canTry=")
                    .append(canTry)
                    .append('}')
                    .toString();
        }
    }
}
