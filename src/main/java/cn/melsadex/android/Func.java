package cn.melsadex.android;

/**
 * A named-function hook, such as "hook_play" or "getEnable".
 */
public interface Func {
    Object call(String name, Object... args);
}
