package com.melsadex.join.homed.operator;

import android.text.TextUtils;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.voice.NLPSkill;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes a Baidu (Xiaodu) understanding result: the skill of its first response ("origin") and
 * that response's schema (intent and slots) go through the configured NLP skills.
 */
public class XiaoDuVoice {
    private static final String TAG = XiaoDuVoice.class.getSimpleName();

    /**
     * The text is the reply object itself or one that holds it under "result". Returns true when
     * a configured skill ran; false on an empty or unreadable text, no response, or no match.
     */
    public static boolean parseXiaoDuJson(String json) {
        Log.i(TAG, "parseXiaoDuJson json==" + json);
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject result = root.has("result") ? root.getJSONObject("result") : root;
            JSONArray responses = result.optJSONArray("response_list");
            if (responses == null || responses.length() == 0) {
                return false;
            }
            JSONObject response = responses.getJSONObject(0);
            String skillId = response.optString("origin");
            JSONObject schema = response.optJSONObject("schema");
            Log.i(TAG, "parseXiaoDuJson skillId==" + skillId + ", schema==" + schema);
            return NLPSkill.executeMatchSkill(skillId, schema, schema != null ? schema.opt("slots") : null);
        } catch (Exception e) {
            Log.w(TAG, "parseXiaoDuJson failed", e);
            return false;
        }
    }
}
