// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support.args;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Arguments passed between the SDK and JS apps: an ordered map of JSON-like values. */
public class EsMap {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public void pushObject(String key, Object value) { map.put(key, value); }
    public void pushString(String key, String value) { map.put(key, value); }
    public void pushInt(String key, int value) { map.put(key, value); }
    public void pushMap(String key, EsMap value) { map.put(key, value); }
    public boolean containsKey(String key) { return map.containsKey(key); }
    public Object get(String key) { return map.get(key); }

    public String getString(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    public EsMap getMap(String key) {
        Object v = map.get(key);
        return v instanceof EsMap ? (EsMap) v : null;
    }

    /** Copies the object's members; nested objects become EsMaps. */
    public void pushJSONObject(JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = json.opt(k);
            if (v instanceof JSONObject) {
                EsMap m = new EsMap();
                m.pushJSONObject((JSONObject) v);
                v = m;
            }
            map.put(k, v);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object v = e.getValue();
                o.put(e.getKey(), v instanceof EsMap ? ((EsMap) v).toJSONObject() : v == null ? JSONObject.NULL : v);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
