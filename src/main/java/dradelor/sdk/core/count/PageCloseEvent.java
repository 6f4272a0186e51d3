/*
 * Page-close event sent when one host of an ES package closes; it carries the package, the session
 * id, the page url and that visit's foreground time in whole seconds, under the same interval key
 * the close event uses.
 */
package dradelor.sdk.core.count;

/**
 * Description : 页面加载关闭的Event
 */
public class PageCloseEvent extends BaseEvent {
    public PageCloseEvent() {
        super(ACTION_ES_PAGE_CLOSE);
    }

    public PageCloseEvent setDuration(int duration) {
        putValue(ES_STATE_TIME, duration);
        return this;
    }

    public PageCloseEvent setPageName(String name) {
        putValue(ES_PAGE_NAME, name);
        return this;
    }

    public PageCloseEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }
    public PageCloseEvent setSession(String session) {
        putValue(ES_SESSION, session);
        return this;
    }
}
