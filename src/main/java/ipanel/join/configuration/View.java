package ipanel.join.configuration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view of the configuration: the widget class to create, its binds and its children. JSON form:
 * {"id": "...", "class": "ipanel.join.widget.FrameLayout", "binds": {"name": value, ...},
 * "children": [view, ...]}; a bind value that is an array or object is kept as its JSON text.
 */
public class View {
    private final String id;
    private final String className;
    private final List<Bind> binds = new ArrayList<Bind>();
    private final List<View> children = new ArrayList<View>();

    public View(JSONObject json) {
        id = json.optString("id", null);
        className = json.optString("class", null);
        JSONObject b = json.optJSONObject("binds");
        if (b != null) {
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String name = it.next();
                Object v = b.opt(name);
                binds.add(new Bind(name, new Value(v == null || v == JSONObject.NULL ? null : v.toString())));
            }
        }
        JSONArray c = json.optJSONArray("children");
        for (int i = 0; c != null && i < c.length(); i++) {
            JSONObject child = c.optJSONObject(i);
            if (child != null) {
                children.add(new View(child));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public List<View> getChildren() {
        return children;
    }

    /**
     * @return the bind of that name, or null
     */
    public Bind getBindByName(String name) {
        for (Bind b : binds) {
            if (b.getName().equals(name)) {
                return b;
            }
        }
        return null;
    }
}
