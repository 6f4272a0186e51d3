/*
 * Reads the common binds of a configured view as text and applies them to an Android view. It also
 * parses the colour strings that the widgets share. Each property is set only when its bind
 * exists, so otherwise the view keeps its defaults. A click listener is attached only to a view
 * that implements IConfigView and has an onClick bind.
 */
package ipanel.join.widget;

import android.graphics.Color;

import ipanel.join.configuration.Bind;
import ipanel.join.configuration.View;

/**
 * Applies the binds that every configured widget takes: "backgroundColor", "focusable",
 * "visibility" (visible, invisible or gone), "alpha", and "onClick", whose action runs through
 * {@link IConfigView#onAction(String)}.
 */
public class PropertyUtils {
    public static final String PROP_BACKGROUND_COLOR = "backgroundColor";
    public static final String PROP_FOCUSABLE = "focusable";
    public static final String PROP_VISIBILITY = "visibility";
    public static final String PROP_ALPHA = "alpha";
    public static final String EVENT_CLICK = "onClick";

    public static void setCommonProperties(final android.view.View view, View data) {
        if (data == null) {
            return;
        }
        String v = valueOf(data, PROP_BACKGROUND_COLOR);
        if (v != null) {
            view.setBackgroundColor(parseColor(v));
        }
        v = valueOf(data, PROP_FOCUSABLE);
        if (v != null) {
            // Any text other than "true", in any letter case, sets the view not focusable.
            view.setFocusable(Boolean.parseBoolean(v));
        }
        v = valueOf(data, PROP_VISIBILITY);
        // "visible" or any other text leaves the visibility unchanged; it is never set back to
        // VISIBLE here.
        if ("gone".equals(v)) {
            view.setVisibility(android.view.View.GONE);
        } else if ("invisible".equals(v)) {
            view.setVisibility(android.view.View.INVISIBLE);
        }
        v = valueOf(data, PROP_ALPHA);
        if (v != null) {
            // Text that is not a number throws NumberFormatException out of the widget's
            // constructor.
            view.setAlpha(Float.parseFloat(v));
        }
        if (view instanceof IConfigView && data.getBindByName(EVENT_CLICK) != null) {
            // The listener keeps the outer view, so a click runs that widget's own onClick bind
            // through onAction.
            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    ((IConfigView) view).onAction(EVENT_CLICK);
                }
            });
        }
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB", a colour name, or "0xAARRGGBB".
     */
    public static int parseColor(String color) {
        color = color.trim();
        if (color.startsWith("0x") || color.startsWith("0X")) {
            // The text is parsed as a long so values above 0x7FFFFFFF fit; the cast keeps the low
            // 32 bits. For example, 0xFF00FF00 gives 4278255360, which becomes -16711936, an
            // opaque colour.
            return (int) Long.parseLong(color.substring(2), 16);
        }
        // Unknown names or malformed text make Color.parseColor throw IllegalArgumentException.
        return Color.parseColor(color);
    }

    private static String valueOf(View data, String name) {
        Bind b = data.getBindByName(name);
        // The text is null when the JSON held null, so callers treat that like a missing bind.
        return b != null ? b.getValue().getvalue() : null;
    }
}
