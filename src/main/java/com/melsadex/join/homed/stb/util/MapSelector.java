package com.melsadex.join.homed.stb.util;

import android.net.Uri;
import android.text.TextUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.voice.NLPSkill;

import java.util.List;
import java.util.Map;

/**
 * A configured choice (BusinessConfig.sMapSelector): the value of the first item whose
 * conditions all hold for the target, else defValue. A value "func://…" is evaluated.
 */
public class MapSelector {
    public List<Item> items;
    public Object defValue;

    public static class Item {
        public List<NLPSkill.Condition> conditions;
        public Object value;

        boolean matches(Object target) {
            if (conditions != null) {
                for (NLPSkill.Condition c : conditions) {
                    if (!c.eval(target)) return false;
                }
            }
            return true;
        }
    }

    /**
     * A configured action (BusinessConfig.sMapAction): when its conditions hold for the target,
     * intent is run ("func://…" is evaluated and its result returned).
     */
    public static class MapAction extends Item {
        public String intent;

        public Object eval(Object target, Map<String, Object> extTargets) {
            if (TextUtils.isEmpty(intent) || !matches(target)) {
                return null;
            }
            Uri uri = Uri.parse(intent);
            if (intent.startsWith("func://")) {
                return LocalIntentUtils.evalFunc(StbApp.sApp, uri, target, extTargets);
            }
            return LocalIntentUtils.runIntentUri(StbApp.sApp, uri, target, extTargets);
        }
    }

    public Object eval(Object target, Map<String, Object> extTargets) {
        Object value = defValue;
        if (items != null) {
            for (Item item : items) {
                if (item.matches(target)) {
                    value = item.value;
                    break;
                }
            }
        }
        if (value instanceof String && ((String) value).startsWith("func://")) {
            return LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse((String) value), target, extTargets);
        }
        return value;
    }
}
