/*
 * Session-open event, sent once per ES package session, carrying the package and the new session
 * id.
 */
package dradelor.sdk.core.count;

/**
 * Description : 打开的打点
 */
public class OpenEvent extends BaseEvent {
    public OpenEvent() {
        super(ACTION_ES_OPEN);
    }

    public OpenEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }
    public OpenEvent setSession(String session) {
        putValue(ES_SESSION, session);
        return this;
    }
}
