package ipanel.join.configuration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of a configuration. JSON form: {"screens": [screen, ...]}.
 */
public class Configuration {
    private final List<Screen> screens = new ArrayList<Screen>();

    public Configuration(JSONObject json) {
        JSONArray a = json.optJSONArray("screens");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s != null) {
                screens.add(new Screen(s));
            }
        }
    }

    /**
     * @return the screen with that id, or null
     */
    public Screen findScreenById(String id) {
        for (Screen s : screens) {
            if (id != null && id.equals(s.getId())) {
                return s;
            }
        }
        return null;
    }
}
