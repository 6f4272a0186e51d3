/*
 * Models the top-level settings menu as a list of entries, each with icon, id, name and start_url
 * strings.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.List;

public class SettingMenuBean {

    public List<MenulistBean> menulist;

    public static class MenulistBean {

        public String icon;
        public String id;
        public String name;
        public String start_url;
    }
}
