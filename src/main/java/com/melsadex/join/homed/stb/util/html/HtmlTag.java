package com.melsadex.join.homed.stb.util.html;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;

import org.xml.sax.Attributes;

/**
 * Handler of one html tag: called at its start (with its attributes) and at its end; true means
 * the tag was handled.
 */
public abstract class HtmlTag {
    private final Context context;

    public HtmlTag(Context ctx) {
        this.context = ctx;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A css colour: "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)", "rgba(r,g,b,a)" or a colour
     * name. Throws IllegalArgumentException when it does not read.
     */
    protected static int getHtmlColor(String color) {
        String c = color.trim().toLowerCase(java.util.Locale.ROOT);
        if (c.startsWith("rgb")) {
            String[] parts = c.substring(c.indexOf('(') + 1, c.lastIndexOf(')')).split(",");
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            int a = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
            return Color.argb(a, r, g, b);
        }
        if (c.length() == 4 && c.charAt(0) == '#') {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        return Color.parseColor(c);
    }

    public abstract boolean startHandleTag(Editable output, Attributes attrs);

    public abstract boolean endHandleTag(Editable output);
}
