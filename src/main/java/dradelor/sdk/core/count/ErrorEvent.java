/*
 * Error event for an ES page's script failure, carrying an error type, a message and the package;
 * each setter returns the event so calls chain.
 */
package dradelor.sdk.core.count;

/**
 * Description : 错误Event的上报
 */
public class ErrorEvent extends BaseEvent {
    public ErrorEvent() {
        super(ACTION_ERROR);
    }

    public ErrorEvent setErrorType(String type) {
        putValue(ES_ERROR_TYPE,type);
        return this;
    }

    public ErrorEvent setMessage(String message) {
        putValue(ES_MESSAGE, message);
        return this;
    }

    public ErrorEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }
}
