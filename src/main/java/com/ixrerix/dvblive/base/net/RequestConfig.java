/*
 * Holds the settings for one HTTP request, created through the nested Builder, and newBuilder
 * turns an existing config back into a builder. A new Builder starts with an empty header map and
 * gsonFormat true, and the method stays null until get() or post() is called. The header map is
 * passed by reference from builder to config and from config to newBuilder, so every object built
 * from one chain shares one map. The getters only return stored fields; checkCode, versionCode,
 * versionName and contentId are stored without being checked.
 */
package com.ixrerix.dvblive.base.net;

import java.util.HashMap;

public final class RequestConfig {

    /**
     * Passed straight to HttpURLConnection.setRequestMethod by HttpUtils2.
     */
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    /**
     * Exact header key that HttpUtils2.postJson checks before adding its JSON default.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    private final String url;
    private final String method;
    /**
     * Shared with the builder, not copied: changing the map from getHeaders() or from a builder
     * made by newBuilder changes this config as well.
     */
    private final HashMap<String, String> headers;
    private final String requestBody;
    private final boolean checkCode;
    private final int versionCode;
    private final String versionName;
    private final String contentId;

    /**
     * Not final, yet assigned only in the constructor, since the class has no setters.
     */
    private boolean gsonFormat;

    private boolean trustAllCertificate;

    private boolean extractRespHeader;
    private boolean extractErrorStream;

    public String getContentId() {
        return contentId;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isCheckCode() {
        return checkCode;
    }

    public boolean isExtractErrorStream() {
        return extractErrorStream;
    }

    public boolean isExtractRespHeader() {
        return extractRespHeader;
    }

    public boolean isGsonFormat() {
        return gsonFormat;
    }

    public boolean isTrustAllCertificate() {
        return trustAllCertificate;
    }

    /**
     * The new builder gets every field, including the same header map, so addHeader on it also
     * changes this config.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        // Prints the headers and request body in full, and leaves contentId out.
        return "RequestConfig{" +
                "url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", headers=" + headers +
                ", requestBody='" + requestBody + '\'' +
                ", checkCode=" + checkCode +
                ", versionCode='" + versionCode + '\'' +
                ", versionName='" + versionName + '\'' +
                ", gsonFormat='" + gsonFormat + '\'' +
                ", trustAllCertificate='" + trustAllCertificate + '\'' +
                ", extractRespHeader='" + extractRespHeader + '\'' +
                ", extractErrorStream='" + extractErrorStream + '\'' +
                '}';
    }

    // 构造方法
    private RequestConfig(Builder builder) {
        // Copies field by field; the header map is taken by reference, so a later change made
        // through the builder still shows here.
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.requestBody = builder.requestBody;
        this.checkCode = builder.checkCode;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.contentId = builder.contentId;
        this.gsonFormat = builder.gsonFormat;
        this.trustAllCertificate = builder.trustAllCertificate;
        this.extractErrorStream = builder.extractErrorStream;
        this.extractRespHeader = builder.extractRespHeader;
    }

    // 静态内部类
    public final static class Builder {
        private String url;
        private String method;
        private HashMap<String, String> headers;
        private String requestBody;
        private boolean checkCode;
        private int versionCode;
        private String versionName;
        private String contentId;
        private boolean gsonFormat;
        private boolean trustAllCertificate;
        private boolean extractRespHeader;
        private boolean extractErrorStream;

        /**
         * Defaults: an empty header map and gsonFormat true; every other flag starts false and
         * versionCode 0.
         */
        public Builder() {
            headers = new HashMap<>();
            gsonFormat = true;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * get() and post() both write the method field, so whichever is called last wins.
         */
        public Builder get() {
            this.method = HTTP_GET;
            return this;
        }

        public Builder post(){
            this.method = HTTP_POST;
            return this;
        }

        /**
         * Replaces any earlier value for the same key, writing into whichever map is current,
         * including one given to setHeaders.
         */
        public Builder addHeader(String key, String value){
            this.headers.put(key, value);
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        /**
         * Replaces the map by reference, dropping headers added before; null leaves the built
         * config with null headers.
         */
        public Builder setHeaders(HashMap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setRequestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public Builder setInterceptor(Interceptor interceptor){
            return this;
        }

        public Builder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder setCheckCode(boolean checkCode) {
            this.checkCode = checkCode;
            return this;
        }

        public Builder setGsonFormat(boolean gsonFormat) {
            this.gsonFormat = gsonFormat;
            return this;
        }

        public Builder setTrustAllCertificate(boolean trustAllCertificate) {
            this.trustAllCertificate = trustAllCertificate;
            return this;
        }

        public Builder setExtractRespHeader(boolean extractRespHeader) {
            this.extractRespHeader = extractRespHeader;
            return this;
        }

        public Builder setExtractErrorStream(boolean extractErrorStream) {
            this.extractErrorStream = extractErrorStream;
            return this;
        }

        public boolean isCheckCode() {
            return checkCode;
        }

        /**
         * Each call returns a new config, but all of them share the builder's header map.
         */
        public RequestConfig build() {
            return new RequestConfig(this);
        }

        /**
         * this() runs first for the defaults, then each field is overwritten, so the empty map it
         * made is discarded. A null config throws IllegalArgumentEmptyException naming "config".
         */
        protected Builder(RequestConfig requestConfig){
            this();
            if(requestConfig == null){
                throw new IllegalArgumentEmptyException("config");
            }
            url = requestConfig.url;
            method = requestConfig.method;
            headers = requestConfig.headers;
            requestBody = requestConfig.requestBody;
            checkCode = requestConfig.checkCode;
            versionCode = requestConfig.versionCode;
            versionName = requestConfig.versionName;
            contentId = requestConfig.contentId;
            gsonFormat = requestConfig.gsonFormat;
            trustAllCertificate = requestConfig.trustAllCertificate;
            extractRespHeader = requestConfig.extractRespHeader;
            extractErrorStream = requestConfig.extractErrorStream;
        }
    }
}
