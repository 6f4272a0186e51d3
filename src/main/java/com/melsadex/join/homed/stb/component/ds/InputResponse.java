package com.melsadex.join.homed.stb.component.ds;

/**
 * Answer to an action sent to the server: ret 0 is success; msg is shown when given; update_item
 * replaces the clicked item; click_action, when given, is run next.
 */
public class InputResponse<T> {
    public int ret;
    public String msg;
    public T update_item;
    public LocalAction click_action;
}
