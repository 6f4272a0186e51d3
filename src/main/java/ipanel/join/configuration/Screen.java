package ipanel.join.configuration;

import org.json.JSONObject;

/**
 * A screen of the configuration: its id and the root view shown for it. JSON form:
 * {"id": "...", "view": view}.
 */
public class Screen {
    private final String id;
    private final View view;

    public Screen(JSONObject json) {
        id = json.optString("id", null);
        JSONObject v = json.optJSONObject("view");
        view = v != null ? new View(v) : null;
    }

    public String getId() {
        return id;
    }

    public View getView() {
        return view;
    }
}
