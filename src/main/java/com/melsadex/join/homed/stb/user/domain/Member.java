/*
 * Describes one member of a user list with an id, names, integer flags and a map of icon URLs, all
 * reached through getters and setters. getIconUrl picks one URL from the map by the keys the
 * caller prefers.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.Map;

public class Member {

    private long user_id;
    private String user_name;
    private String nick_name;
    private int is_super_user;

    /**
     * Keyed by a type string; getIconUrl is the only reader, since no getter returns the map
     * itself.
     */
    private Map<String, String> icon_url;
    private boolean isAdd;
    private int show_name;

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public int getIs_super_user() {
        return is_super_user;
    }

    public void setIs_super_user(int is_super_user) {
        this.is_super_user = is_super_user;
    }

    public int getShow_name() {
        return show_name;
    }

    public void setShow_name(int show_name) {
        this.show_name = show_name;
    }

    /**
     * Tries the given keys in argument order and returns the first one present. For example,
     * getIconUrl("a", "b") gives the value for "b" only when "a" is absent. With no keys it
     * returns whichever value the map iterates first. A null map, no match or an empty map gives
     * null.
     */
    public String getIconUrl(String...types) {
        if (icon_url != null) {
            if(types.length > 0) {
                for(String type : types) {
                    // containsKey is checked, not the result of get, so a key that is present with
                    // a null value returns null without trying later keys.
                    if(icon_url.containsKey(type)) {
                        return icon_url.get(type);
                    }
                }
            } else if(icon_url.values().size() > 0){
                return icon_url.values().iterator().next();
            }
        }
        return null;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setAdd(boolean add) {
        isAdd = add;
    }

}
