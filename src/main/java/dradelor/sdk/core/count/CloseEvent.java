/*
 * Session-close event carrying the ES package, the session id and the session's total foreground
 * time in seconds under the shared interval key.
 */
package dradelor.sdk.core.count;

/**
 * Description : 关闭的打点
 */
public class CloseEvent extends BaseEvent {
    public CloseEvent() {
        super(ACTION_ES_CLOSE);
    }

    public CloseEvent setDuration(int duration) {
        putValue(ES_STATE_TIME, duration);
        return this;
    }

    public CloseEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }

    public CloseEvent setSession(String session) {
        putValue(ES_SESSION, session);
        return this;
    }


}
