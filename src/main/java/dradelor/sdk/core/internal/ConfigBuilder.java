/*
 * Sets the engine's shake and focus-border options, either through the setters or from an app's
 * package.json text through doConfigs.
 */
package dradelor.sdk.core.internal;

import com.sunrain.toolkit.utils.log.L;
import com.tencent.extend.ESBaseConfigManager;

import org.json.JSONObject;

/**
 * The engine's view settings for one app: the host's, then those the app's package.json names
 * ("shakeSelf", "listShakeSelf", "focusBorderType").
 */
public class ConfigBuilder extends ESBaseConfigManager {
    public void setShakeSelf(boolean shake) {
        shakeSelf = shake;
    }

    public void setListShakeSelf(boolean shake) {
        listShakeSelf = shake;
    }

    public void setFocusBorderType(int type) {
        focusBorderType = type;
    }

    public void doConfigs(String packageJson) {
        try {
            JSONObject o = new JSONObject(packageJson);
            // A missing key keeps the value already set, so package.json overrides only the
            // options it names.
            shakeSelf = o.optBoolean("shakeSelf", shakeSelf);
            listShakeSelf = o.optBoolean("listShakeSelf", listShakeSelf);
            focusBorderType = o.optInt("focusBorderType", focusBorderType);
        } catch (Exception e) {
            L.logWF("bad package.json: " + e.getMessage());
        }
    }
}
