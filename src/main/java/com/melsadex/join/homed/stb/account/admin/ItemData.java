/*
 * Holds one item's name, type, state and optional Intent, with intent() returning the same object
 * so it can be chained after a constructor.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.content.Intent;

class ItemData {
    public int type;
    public String name;
    public Object state;
    public Intent intent;

    public ItemData(String name, int type, Object state) {
        this.name = name;
        this.type = type;
        this.state = state;
    }

    public ItemData(String name, Object state) {
        this.name = name;
        this.state = state;
        // Boolean state gives type 0; anything else, including null, gives type 1.
        this.type = state instanceof Boolean ? 0 : 1;
    }

    public ItemData(String name) {
        this.name = name;
        this.type = 1;
    }

    public ItemData intent(Intent intent){
        this.intent = intent;
        return this;
    }
}
