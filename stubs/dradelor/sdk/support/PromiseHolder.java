// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support;

import dradelor.sdk.support.args.EsMap;

/** Builds the data map of a reply to a JS app. */
public class PromiseHolder {
    private final EsMap data = new EsMap();

    public static PromiseHolder create() {
        return new PromiseHolder();
    }

    public PromiseHolder put(String key, Object value) {
        data.pushObject(key, value);
        return this;
    }

    public EsMap getData() {
        return data;
    }
}
