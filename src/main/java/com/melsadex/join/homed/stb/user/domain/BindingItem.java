/*
 * Holds one entry of a binding list: either a local entry built from a type, a name and a
 * drawable, or a bound user built from account data with a map of icon URLs.
 */
package com.melsadex.join.homed.stb.user.domain;

import android.graphics.drawable.Drawable;

import java.util.Map;

public class BindingItem {

    public int type;
    public String name;
    public Drawable icon;
    public String user_name;
    public long user_id;
    public Map<String, String> icon_url;

    public BindingItem(int type, String name, Drawable icon) {
        this.type = type;
        this.name = name;
        this.icon = icon;
    }

    public BindingItem(String user_name, String nick_name, long user_id, Map<String, String> icon_url){
        // The nick name, not the user name, fills name, so both constructors leave the display
        // text in the same field.
        this.name = nick_name;
        this.user_name = user_name;
        this.user_id = user_id;
        this.icon_url = icon_url;
    }
}
