/*
 * Models one menu with a data id, a style id, a name and its list of content items; each item
 * holds its own data id with a name string and a value string. All state is reached through plain
 * getters and setters, with no checks or defaults beyond Java's own.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.List;

public class MenuItemBean {
    private int data_id;
    private int style_id;
    private String menu_name;

    /**
     * Set and returned by reference, so the caller of the setter and every caller of the getter
     * share one list object.
     */
    private List<ContentItemBean> content_item;

    public int getData_id() {
        return data_id;
    }

    public void setData_id(int data_id) {
        this.data_id = data_id;
    }

    public int getStyle_id() {
        return style_id;
    }

    public void setStyle_id(int style_id) {
        this.style_id = style_id;
    }

    public String getMenu_name() {
        return menu_name;
    }

    public void setMenu_name(String menu_name) {
        this.menu_name = menu_name;
    }

    public List<ContentItemBean> getContent_item() {
        return content_item;
    }

    public void setContent_item(List<ContentItemBean> content_item) {
        this.content_item = content_item;
    }

    /**
     * Static, so content items can be created without an enclosing MenuItemBean instance.
     */
    public static class ContentItemBean {

        /**
         * Separate from the menu's own data_id; both are ints and stay 0 until a setter or a
         * deserializer fills them in.
         */
        private int data_id;
        private String content_name;
        private String content_value;

        public String getContent_name() {
            return content_name;
        }

        public void setContent_name(String content_name) {
            this.content_name = content_name;
        }

        public String getContent_value() {
            return content_value;
        }

        public void setContent_value(String content_value) {
            this.content_value = content_value;
        }
        public int getData_id() {
            return data_id;
        }

        public void setData_id(int data_id) {
            this.data_id = data_id;
        }
    }
}
