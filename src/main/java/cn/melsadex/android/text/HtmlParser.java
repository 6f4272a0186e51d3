package cn.melsadex.android.text;

import android.text.Editable;

import org.xml.sax.Attributes;

/**
 * Tag hooks of the HTML parser: unlike Html.TagHandler, they get the attributes of each tag.
 */
public class HtmlParser {

    public interface TagHandler {
        /**
         * @return true when the tag was handled and needs no default handling
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    /**
     * @return the value of the attribute, matched without regard to case, or null
     */
    public static String getValue(Attributes attributes, String name) {
        if (attributes == null) {
            return null;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }
}
