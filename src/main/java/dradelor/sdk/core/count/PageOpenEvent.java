/*
 * Page-load event used both for a page's load result and for a download report. State and message
 * describe the outcome, the page name is the url, and the download host goes under the rpm key.
 * The session id is added only when a session is open.
 */
package dradelor.sdk.core.count;

/**
 * Description : 页面加载打点
 */
public class PageOpenEvent extends BaseEvent {
    public PageOpenEvent() {
        super(ACTION_ES_PAGE_OPEN);
    }

    public PageOpenEvent setState(int state) {
        putValue(ES_STATE, state);
        return this;
    }

    public PageOpenEvent setMessage(String message) {
        putValue(ES_MESSAGE, message);
        return this;
    }

    public PageOpenEvent setPageName(String name) {
        putValue(ES_PAGE_NAME, name);
        return this;
    }

    public PageOpenEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }

    public PageOpenEvent setDownloadHost(String host) {
        putValue(ES_RPM, host);
        return this;
    }

    public PageOpenEvent setSession(String session) {
        putValue(ES_SESSION, session);
        return this;
    }
}
