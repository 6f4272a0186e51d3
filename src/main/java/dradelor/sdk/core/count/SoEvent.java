/*
 * Native library event recording a library name, a state and a message; unlike the plugin event,
 * it sets no package.
 */
package dradelor.sdk.core.count;

/**
 * Description : so加载的Event
 */
public class SoEvent extends BaseEvent {
    public SoEvent() {
        super(ACTION_SO);
    }

    public SoEvent setState(int state) {
        putValue(ES_STATE, state);
        return this;
    }

    public SoEvent setMessage(String message) {
        putValue(ES_MESSAGE, message);
        return this;
    }

    public SoEvent setName(String name) {
        putValue(ES_NAME, name);
        return this;
    }
}
