/*
 * Plugin event recording a plugin's name, load state, message and package, each stored as a string
 * on the shared payload; setters return the event so calls chain.
 */
package dradelor.sdk.core.count;

/**
 * Description : 插件的Event
 */
public class PluginEvent extends BaseEvent {
    public PluginEvent() {
        super(ACTION_PLUGIN);
    }

    public PluginEvent setState(int state) {
        putValue(ES_STATE, state);
        return this;
    }

    public PluginEvent setMessage(String message) {
        putValue(ES_MESSAGE, message);
        return this;
    }

    public PluginEvent setPackage(String esPackage) {
        putValue(ES_PKG, esPackage);
        return this;
    }


    public PluginEvent setName(String name) {
        putValue(ES_NAME, name);
        return this;
    }
}
