package com.melsadex.join.homed.stb.voice;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;

import java.util.List;
import java.util.Map;

/**
 * A configured answer to a voice NLP skill (BusinessConfig.sNlpSkillConfig, by skill id): when
 * all its conditions hold for the skill's dialog result ("dm"), its intent is run, with the
 * result and the command's parameters as the targets "dm" and "param".
 */
public class NLPSkill {
    public List<Condition> conditions;
    public String intent;

    /**
     * expr is a path read from the target (or a "func://…" evaluated against it), compared with
     * value by op: 0 equal, 1 not equal, 2 contains, 3 matches the regular expression, 4 greater
     * and 5 less as numbers.
     */
    public static class Condition {
        public String expr;
        public int op;
        public String value;

        public boolean eval(Object target) {
            Object v;
            if (expr != null && expr.contains("://")) {
                v = LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse(expr), target);
            } else {
                v = SysUtils.readObjectValue(target, expr);
            }
            String s = v == null ? null : String.valueOf(v);
            switch (op) {
                case 0:
                    return TextUtils.equals(s, value);
                case 1:
                    return !TextUtils.equals(s, value);
                case 2:
                    return s != null && value != null && s.contains(value);
                case 3:
                    return s != null && value != null && s.matches(value);
                case 4:
                case 5:
                    try {
                        int cmp = Double.compare(Double.parseDouble(s), Double.parseDouble(value));
                        return op == 4 ? cmp > 0 : cmp < 0;
                    } catch (Exception e) {
                        return false;
                    }
                default:
                    return false;
            }
        }
    }

    boolean matches(Object target) {
        if (conditions != null) {
            for (Condition c : conditions) {
                if (!c.eval(target)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the first configured skill of the id that matches; false when none does.
     */
    public static boolean executeMatchSkill(String skillId, Object dm, Object param) {
        Map<String, List<NLPSkill>> config = BusinessConfig.sNlpSkillConfig;
        List<NLPSkill> skills = config == null ? null : config.get(skillId);
        if (skills == null) {
            return false;
        }
        for (NLPSkill skill : skills) {
            if (!TextUtils.isEmpty(skill.intent) && skill.matches(dm)) {
                Map<String, Object> targets = LocalIntentUtils.getExtTargets(dm);
                targets.put("dm", dm);
                targets.put("param", param);
                Log.d("NLPSkill", "run " + skill.intent + " for skill " + skillId);
                LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(skill.intent), dm, targets);
                return true;
            }
        }
        return false;
    }
}
