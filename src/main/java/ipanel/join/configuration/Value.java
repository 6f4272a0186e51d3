package ipanel.join.configuration;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The configured text of a {@link Bind}, read as it is or as a JSON array.
 */
public class Value {
    private final String value;

    public Value(String value) {
        this.value = value;
    }

    public String getvalue() {
        return value;
    }

    public JSONArray getArrayValue() throws JSONException {
        return new JSONArray(value);
    }
}
