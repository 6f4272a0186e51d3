package com.melsadex.join.homed.stb.domain;

import com.melsadex.join.homed.lib.data.homed.ProgramType;

/**
 * An entry of a user-centre or settings menu: type says what it opens, title the group it belongs
 * to. A non-empty clickIntent is run instead.
 */
public class MenuLabel {
    public int type;
    public String name;
    public String title;
    public String clickIntent;
    public String iconFont;
    /**
     * Usable without a login.
     */
    public boolean offlineUse;
    public ProgramType programType;
    /**
     * Of a custom settings menu (BusinessConfig.getCustomMenu): the title of its page and the
     * classes of its data provider and fragment.
     */
    public String titleName;
    public String dataClass;
    public String uiClass;

    public MenuLabel() {
    }

    public MenuLabel(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public MenuLabel(int type, String name, String title) {
        this(type, name);
        this.title = title;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MenuLabel{" + type + ", " + name + "}";
    }
}
