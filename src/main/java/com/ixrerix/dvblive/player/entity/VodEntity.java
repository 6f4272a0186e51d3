/*
 * Holds a size and a list of data entries. Each entry has a cdn name, a content id, a partner type
 * and an untyped vids list, all set and read through plain accessors.
 */
package com.ixrerix.dvblive.player.entity;

import java.util.List;

public class VodEntity {

    /**
     * Stored on its own, apart from data. Nothing keeps it equal to data.size(), and both can be
     * set independently.
     */
    private int size;

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public void setData(final List<DataBean> data) {
        this.data = data;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public static class DataBean {
        private String cdnName;
        private String contentId;
        private String partnerType;

        public String getCdnName() {
            return cdnName;
        }

        public String getContentId() {
            return contentId;
        }

        public String getPartnerType() {
            return partnerType;
        }

        /**
         * Because the return type is List<?>, callers can read elements only as Object and cannot
         * add anything except null.
         */
        public List<?> getVids() {
            return vids;
        }

        public void setCdnName(final String cdnName) {
            this.cdnName = cdnName;
        }

        public void setContentId(final String contentId) {
            this.contentId = contentId;
        }

        public void setPartnerType(final String partnerType) {
            this.partnerType = partnerType;
        }

        public void setVids(final List<?> vids) {
            this.vids = vids;
        }

        /**
         * The vids field is declared after the methods that use it. In Java, field order within a
         * class does not affect access from methods.
         */
        private List<?> vids;
    }
}
