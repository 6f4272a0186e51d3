package com.melsadex.ai.voice.baidu;

/**
 * The cloud credentials of the voice handler (speech and NLP applications, NLP service and its
 * skills). They belong to a deployment and are not part of the source: empty here, so the handler
 * stays unused.
 */
public class BaiduConst {
    public static final String AppId = "";
    public static final String AppKey = "";
    public static final String SecretKey = "";
    public static final String AppKey_nlp = "";
    public static final String SecretKey_nlp = "";
    public static final String NLP_SERVICE_ID = "";
    /**
     * Comma-separated skill ids.
     */
    public static final String NLP_SKILLS = "";
}
