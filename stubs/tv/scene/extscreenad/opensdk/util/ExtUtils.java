// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.opensdk.util;

import java.util.List;

import tv.scene.extscreenad.net.bean.AdExt;

public class ExtUtils {
    /** The value of the ad extension with that key, or "". */
    public static String getValue(List<AdExt> exts, String key) {
        if (exts != null) {
            for (AdExt e : exts) {
                if (key.equals(e.key)) {
                    return e.value == null ? "" : e.value;
                }
            }
        }
        return "";
    }
}
