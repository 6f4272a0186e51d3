/*
 * Models a settings page as a list of menu entries, each with string bounds, a current value, a
 * type, class and package names, a list of selectable values and a list of sub-pages.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.List;

public class SettingContentBean {


    public List<MenulistBean> menulist;

    public static class MenulistBean {

        /**
         * Bounds and current values are kept as strings, so any numeric use needs parsing by the
         * caller.
         */
        public String maxvalue;
        public String needpwd;
        public String id;
        public String current_value;
        public String name;
        public String minvalue;
        public String type;
        public String classname;
        public String packagename;
        public List<ValuelistBean> valuelist;
        public List<SubPageBean> subpage;

        public static class ValuelistBean {

            public String value_name;
            public String value_id;
        }

        public static class SubPageBean {
            public String id;
            public String name;
            public String type;
            public String current_value;
            /**
             * The only int field in these nested types; every other field is a string or a list.
             */
            public int modifyType;

        }

    }
}
