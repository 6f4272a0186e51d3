/*
 * Models a playback response: a main play entry, a result string, product data, DRM settings, a
 * list of extra rate entries and a list of player options. The outer class and its four nested
 * beans implement Serializable, so a whole PlayInfo can be written with Java serialization. Every
 * accessor is a plain get or set, except getIsdupmac, which turns the stored int into a boolean.
 * Each toString prints only some fields, and the outer one prints its nested objects through their
 * own toString.
 */
package com.ixrerix.dvblive.player.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @Package com.ixrerix.dvblive.player.entity
 */
public class PlayInfo implements Serializable {

    /**
     * All six references are null until set. Callers must null-check them before going into a
     * nested bean.
     */
    private PlayinfoBean playinfo;
    private String result;
    private ProductinfoBean productinfo;
    private DrminfoBean drminfo;
    /**
     * Java serialization writes the list object itself, so the list implementation stored here
     * must also be Serializable. For example, ArrayList is.
     */
    private List<ExtrateinfoBean> extrateinfo;
    /**
     * This list is not part of PlayInfo's toString output.
     */
    private List<PlayerOptionListBean> playerOptionList;

    public List<PlayerOptionListBean> getPlayerOptionList() {
        return playerOptionList;
    }

    public void setPlayerOptionList(List<PlayerOptionListBean> playerOptionList) {
        this.playerOptionList = playerOptionList;
    }

    public PlayinfoBean getPlayinfo() {
        return playinfo;
    }

    public void setPlayinfo(PlayinfoBean playinfo) {
        this.playinfo = playinfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public ProductinfoBean getProductinfo() {
        return productinfo;
    }

    public void setProductinfo(ProductinfoBean productinfo) {
        this.productinfo = productinfo;
    }

    public DrminfoBean getDrminfo() {
        return drminfo;
    }

    public void setDrminfo(DrminfoBean drminfo) {
        this.drminfo = drminfo;
    }

    public List<ExtrateinfoBean> getExtrateinfo() {
        return extrateinfo;
    }

    public void setExtrateinfo(List<ExtrateinfoBean> extrateinfo) {
        this.extrateinfo = extrateinfo;
    }

    /**
     * Must stay Serializable. PlayInfo holds it in a non-transient field, so without it, writing a
     * PlayInfo would throw NotSerializableException.
     */
    public static class PlayinfoBean implements Serializable {

        private String playurl;
        private String ratename;
        private int rate;
        private String cdn;
        private String type;
        private String channelcode;
        /**
         * Stored and returned as an int. toString wraps it in quotes anyway, so a value of 1
         * prints as is265='1'.
         */
        private int is265;

        public String getChannelcode() {
            return channelcode;
        }

        public void setChannelcode(String channelcode) {
            this.channelcode = channelcode;
        }

        public String getPlayurl() {
            return playurl;
        }

        public void setPlayurl(String playurl) {
            this.playurl = playurl;
        }

        public String getRatename() {
            return ratename;
        }

        public void setRatename(String ratename) {
            this.ratename = ratename;
        }

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public String getCdn() {
            return cdn;
        }

        public void setCdn(String cdn) {
            this.cdn = cdn;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getIs265() {
            return is265;
        }

        public void setIs265(int is265) {
            this.is265 = is265;
        }

        @Override
        public String toString() {
            // channelcode is not included in this string.
            return "PlayinfoBean{" +
                "playurl='" + playurl + '\'' +
                ", ratename='" + ratename + '\'' +
                ", rate=" + rate +
                ", cdn='" + cdn + '\'' +
                ", type='" + type + '\'' +
                ", is265='" + is265 + '\'' +
                '}';
        }
    }

    /**
     * Product data: a package id, a list of product ids and two ints. toString prints only the
     * package id and the list.
     */
    public static class ProductinfoBean implements Serializable {

        private String spPackageId;
        /**
         * May be null when never set. toString then prints spProductIds=null.
         */
        private List<String> spProductIds;
        private int chnType;
        /**
         * chnType and trySeeTime read 0 until set, and neither appears in toString.
         */
        private int trySeeTime;

        public int getChnType() {
            return chnType;
        }

        public void setChnType(int chnType) {
            this.chnType = chnType;
        }

        public int getTrySeeTime() {
            return trySeeTime;
        }

        public void setTrySeeTime(int trySeeTime) {
            this.trySeeTime = trySeeTime;
        }

        public String getSpPackageId() {
            return spPackageId;
        }

        public void setSpPackageId(String spPackageId) {
            this.spPackageId = spPackageId;
        }

        public List<String> getSpProductIds() {
            return spProductIds;
        }

        public void setSpProductIds(List<String> spProductIds) {
            this.spProductIds = spProductIds;
        }

        @Override
        public String toString() {
            return "ProductinfoBean{" +
                "spPackageId='" + spPackageId + '\'' +
                ", spProductIds=" + spProductIds +
                '}';
        }
    }

    /**
     * DRM settings for playback: flags, type, content id, time range, init and license urls, and
     * three timeouts, all stored as given. Only getIsdupmac derives its result; every other getter
     * returns the field unchanged.
     */
    public static class DrminfoBean implements Serializable {

        /**
         * isdrm and supqingliu are ints exposed as ints. Unlike isdupmac, they are not turned into
         * booleans.
         */
        private int isdrm;
        private String drmtype;
        private String contenid;
        private String timerange;
        /**
         * Kept as an int; only the getter turns it into a boolean.
         */
        private int isdupmac;
        private int supqingliu;
        private String initurl;
        private String licenseurl;
        /**
         * 总超时时间
         */
        private int totalTimeout;

        public String getIniturl() {
            return initurl;
        }

        public void setIniturl(String initurl) {
            this.initurl = initurl;
        }

        public String getLicenseurl() {
            return licenseurl;
        }

        public void setLicenseurl(String licenseurl) {
            this.licenseurl = licenseurl;
        }

        /**
         * 下载超时时间
         */
        private int downloadTimeout;

        /**
         * 链接超时时间
         */
        private int connectTimeout;

        public int getIsdrm() {
            return isdrm;
        }

        public void setIsdrm(int isdrm) {
            this.isdrm = isdrm;
        }

        public String getDrmtype() {
            return drmtype;
        }

        public void setDrmtype(String drmtype) {
            this.drmtype = drmtype;
        }

        public String getContenid() {
            return contenid;
        }

        public void setContenid(String contenid) {
            this.contenid = contenid;
        }

        public String getTimerange() {
            return timerange;
        }

        public void setTimerange(String timerange) {
            this.timerange = timerange;
        }

        /**
         * Returns true only when the stored value is exactly 1. For example, 0, 2 and -1 all give
         * false. Because the setter takes an int and the getter returns a boolean, setIsdupmac(2)
         * followed by getIsdupmac() cannot give back the 2.
         */
        public boolean getIsdupmac() {
            return isdupmac == 1;
        }

        public void setIsdupmac(int isdupmac) {
            this.isdupmac = isdupmac;
        }

        public int getSupqingliu() {
            return supqingliu;
        }

        public void setSupqingliu(int supqingliu) {
            this.supqingliu = supqingliu;
        }

        /**
         * Returns the stored int with no default other than 0. The download and connect timeouts
         * work the same way.
         */
        public int getTotalTimeout() {
            return totalTimeout;
        }

        public void setTotalTimeout(int totalTimeout) {
            this.totalTimeout = totalTimeout;
        }

        public int getDownloadTimeout() {
            return downloadTimeout;
        }

        public void setDownloadTimeout(int downloadTimeout) {
            this.downloadTimeout = downloadTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        @Override
        public String toString() {
            // Prints isdupmac as its raw int, not the boolean the getter returns. initurl and
            // licenseurl are left out.
            return "DrminfoBean{" +
                "isdrm=" + isdrm +
                ", drmtype='" + drmtype + '\'' +
                ", contenid='" + contenid + '\'' +
                ", timerange='" + timerange + '\'' +
                ", supqingliu=" + supqingliu +
                ", isdupmac=" + isdupmac +
                ", connectTimeout=" + connectTimeout +
                ", downloadTimeout=" + downloadTimeout +
                ", totalTimeout=" + totalTimeout +
                '}';
        }

    }

    /**
     * One entry of the extrateinfo list, holding an int rate and two strings. It is Serializable
     * for the same reason as the other beans held by PlayInfo.
     */
    public static class ExtrateinfoBean implements Serializable {

        private int rate;
        private String channelcode;
        private String ratename;

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public String getChannelcode() {
            return channelcode;
        }

        public void setChannelcode(String channelcode) {
            this.channelcode = channelcode;
        }

        public String getRatename() {
            return ratename;
        }

        public void setRatename(String ratename) {
            this.ratename = ratename;
        }

        @Override
        public String toString() {
            return "ExtrateinfoBean{" +
                "rate=" + rate +
                ", channelcode='" + channelcode + '\'' +
                ", ratename='" + ratename + '\'' +
                '}';
        }
    }

    @Override
    public String toString() {
        // Nested beans print through their own toString, and the list prints through
        // List.toString, for example extrateinfo=[ExtrateinfoBean{rate=2, ...}]. playerOptionList
        // is not printed.
        return "PlayInfo{" +
            "playinfo=" + playinfo +
            ", result='" + result + '\'' +
            ", productinfo=" + productinfo +
            ", drminfo=" + drminfo +
            ", extrateinfo=" + extrateinfo +
            '}';
    }
}
