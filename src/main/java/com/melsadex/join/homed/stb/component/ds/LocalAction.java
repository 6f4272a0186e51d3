package com.melsadex.join.homed.stb.component.ds;

import java.util.Map;

/**
 * What an item does or where its data comes from. In the order ActionHelper tries them: a client
 * function, an intent uri, or a request to url with params (answered by an InputResponse for
 * clicks, by a page, container or AuthResponse for sources). local_source > 0 names data the
 * client builds itself.
 */
public class LocalAction {
    public LocalFunction function;
    public String intent;
    public String url;
    public Map<String, String> params;
    public int local_source;

    public LocalFunction getFunction() {
        return function;
    }
}
