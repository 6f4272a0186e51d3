// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.util;

import org.json.JSONObject;

/** A reply is valid when it is a JSON object whose "code" is 0 (or absent) and that holds "data". */
public class ResponseValidator {
    public boolean isValid(String body) {
        try {
            JSONObject o = new JSONObject(body);
            return o.optInt("code", 0) == 0 && o.has("data");
        } catch (Exception e) {
            return false;
        }
    }
}
