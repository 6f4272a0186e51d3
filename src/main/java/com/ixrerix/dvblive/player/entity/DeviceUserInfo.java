/*
 * Holds a device user's client, union and open identifiers, an expiry value and a scope as plain
 * fields with getters and setters. No method validates or converts anything, and toString prints
 * every field.
 */
package com.ixrerix.dvblive.player.entity;

public class DeviceUserInfo {

    private String client_id;

    /**
     * Kept as an int that defaults to 0. A value that was never set cannot be told apart from an
     * explicit 0.
     */
    private int expire_in;

    private String union_id;

    private String open_id;

    private String scope;

    public String getClient_id() {
        return client_id;
    }

    public int getExpire_in() {
        return expire_in;
    }

    public String getOpen_id() {
        return open_id;
    }

    public String getScope() {
        return scope;
    }

    public String getUnion_id() {
        return union_id;
    }

    public void setClient_id(final String client_id) {
        this.client_id = client_id;
    }

    public void setExpire_in(final int expire_in) {
        this.expire_in = expire_in;
    }

    public void setOpen_id(final String open_id) {
        this.open_id = open_id;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }

    public void setUnion_id(final String union_id) {
        this.union_id = union_id;
    }

    @Override
    public String toString() {
        // Lists all five fields. The strings are quoted and expire_in is left bare, so an empty
        // object prints client_id='null' and expire_in=0.
        return new StringBuffer("DeviceUserInfo{")
                       .append("client_id='")
                       .append(client_id)
                       .append('\'')
                       .append(", expire_in=")
                       .append(expire_in)
                       .append(", union_id='")
                       .append(union_id)
                       .append('\'')
                       .append(", open_id='")
                       .append(open_id)
                       .append('\'')
                       .append(", scope='")
                       .append(scope)
                       .append('\'')
                       .append('}')
                       .toString();
    }
}
