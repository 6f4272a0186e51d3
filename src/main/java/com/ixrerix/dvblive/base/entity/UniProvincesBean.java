/*
 * Serializable holder of three string settings plus a nested set of host and URL strings, with
 * string forms for logging. The outer bean owns one HostsBean, and both implement Serializable
 * because serializing the outer object writes the nested one too.
 */
package com.ixrerix.dvblive.base.entity;

import java.io.Serializable;

public class UniProvincesBean implements Serializable{

    private String pc;
    private String uuid;
    private String pkey;
    /**
     * May be null, in which case toString prints hosts=null.
     */
    private HostsBean hosts;

    public HostsBean getHosts() {
        return hosts;
    }

    public String getPc() {
        return pc;
    }

    public String getPkey() {
        return pkey;
    }

    public String getUuid() {
        return uuid;
    }

    public void setHosts(HostsBean hosts) {
        this.hosts = hosts;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Delegates to HostsBean.toString for the nested part, so the whole host set appears inline in
     * one line of text.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("UniProvincesBean{");
        stringBuffer.append("pc='").append(this.pc).append('\'');
        stringBuffer.append(", uuid='").append(this.uuid).append('\'');
        stringBuffer.append(", pkey='").append(this.pkey).append('\'');
        stringBuffer.append(", hosts=").append(this.hosts);
        stringBuffer.append('}');
        return stringBuffer.toString();
    }

    /**
     * Static nested class, so it holds no reference to an outer instance and can be created and
     * serialized on its own.
     */
    public static class HostsBean implements Serializable {
        /**
         * userAuthUrl, userUrl and clarityPayAuthUrl have getters but no setters here. Only
         * dispHost, dispHostXlc and epgBaseUrl can be assigned through methods.
         */
        private String clarityPayAuthUrl;
        private String dispHost;
        private String dispHostXlc;
        private String epgBaseUrl;
        private String userAuthUrl;
        private String userUrl;

        public String getClarityPayAuthUrl() {
            return this.clarityPayAuthUrl;
        }

        public String getDispHost() {
            return this.dispHost;
        }

        public String getDispHostXlc() {
            return this.dispHostXlc;
        }

        public String getEpgBaseUrl() {
            return this.epgBaseUrl;
        }

        public String getUserAuthUrl() {
            return this.userAuthUrl;
        }

        public String getUserUrl() {
            return this.userUrl;
        }

        public void setDispHost(String dispHost) {
            this.dispHost = dispHost;
        }

        public void setDispHostXlc(String dispHostXlc) {
            this.dispHostXlc = dispHostXlc;
        }

        public void setEpgBaseUrl(String epgBaseUrl) {
            this.epgBaseUrl = epgBaseUrl;
        }

        /**
         * Prints five of the six fields; dispHostXlc is left out of the text.
         */
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer("HostsBean{");
            stringBuffer.append("dispHost='").append(this.dispHost).append('\'');
            stringBuffer.append(", epgBaseUrl='").append(this.epgBaseUrl).append('\'');
            stringBuffer.append(", userAuthUrl='").append(this.userAuthUrl).append('\'');
            stringBuffer.append(", userUrl='").append(this.userUrl).append('\'');
            stringBuffer.append(", clarityPayAuthUrl='").append(this.clarityPayAuthUrl).append('\'');
            stringBuffer.append('}');
            return stringBuffer.toString();
        }
    }
}
