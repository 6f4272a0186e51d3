/*
 * Holds three lists of label, key and func items plus one single item under url, all in public
 * fields.
 */
package com.melsadex.join.homed.operator;

import java.util.List;

public class MsgConfig {
    public List<ItemConfig> terminal_list;
    public List<ItemConfig> version_list;
    public List<ItemConfig> fault_list;
    public ItemConfig url;

    public static class ItemConfig {
        public String label;
        public String key;
        public String func;
    }
}
