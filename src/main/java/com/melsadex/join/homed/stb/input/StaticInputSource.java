/*
 * Serves a fixed, one-level option list. getRootOptions returns the same ResultData on every call,
 * and getChildOptions never calls back. Options are added through addOption, whose map is created
 * on first use, and getOption returns null for unknown keys or when no option was ever added.
 */
package com.melsadex.join.homed.stb.input;

import cn.melsadex.android.CallbackT;

import com.melsadex.cloud.model.treeinput.EnumOption;
import com.melsadex.cloud.model.treeinput.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticInputSource implements TreeInputManager.InputSource {

    private final TreeInputManager.ResultData data;
    private Map<String, String> options;

    public StaticInputSource(List<Option> list) {
        data = new TreeInputManager.ResultData(list);
    }

    public StaticInputSource addOption(String key, String val) {
        if (options == null) {
            options = new HashMap<>();
        }
        options.put(key, val);
        return this;
    }

    @Override
    public void getRootOptions(String contextId, CallbackT<TreeInputManager.ResultData> callback) {
        callback.onCallback(0, data);
    }

    /**
     * The callback is never invoked, so a caller waiting for children gets no response.
     */
    @Override
    public void getChildOptions(String contextId, EnumOption parent, CallbackT<TreeInputManager.ResultData> callback) {
        //no childs
    }

    @Override
    public String getOption(String optKey) {
        return options != null ? options.get(optKey) : null;
    }

    @Override
    public void release() {
        //no work to release
    }
}
