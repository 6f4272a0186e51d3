/*
 * Converts HTML text to a Spanned by running TagSoup's SAX parser over it with a Converter as
 * content handler. Converter appends character data to one SpannableStringBuilder and keeps a
 * stack of open elements, each holding the output offset where it began and a copy of its
 * attributes; when an element ends it pops its entry and spans the text from that offset to the
 * current end. Each tag is offered to the TagHandler at start and at end; at start a true result
 * only skips the leading block break, at end it skips all default handling.
 */
package cn.melsadex.android.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML to Spanned, as android.text.Html (legacy mode) does it over TagSoup, but each tag goes with its attributes to
 * the TagHandler first; only the tags it leaves (returns false for) get the default handling here.
 */
public class HtmlParser {

    /**
     * Tags that get a paragraph break before and after; the h1 to h6 entries also get a size and
     * bold at their end.
     */
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "ul", "li", "blockquote",
            "h1", "h2", "h3", "h4", "h5", "h6");
    /**
     * Indexed by the heading digit minus one: h1 gives 1.5, h6 gives 1.0.
     */
    private static final float[] HEADING_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};
    /**
     * Group 1 is set only for background-color; group 2 takes the value up to the next semicolon,
     * trailing spaces included. For "color: red; background-color:#00FF00" it finds ("red",
     * foreground) and then ("#00FF00", background).
     */
    private static final Pattern STYLE_COLOR = Pattern.compile("(?:^|;)\\s*(background-)?color\\s*:\\s*([^;]+)");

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
        // End tags without a matching start reach here with null attributes.
        if (attributes == null) {
            return null;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            // Returns the first attribute whose local name matches.
            if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    public static Spanned fromHtml(String source, TagHandler tagHandler) {
        Converter converter = new Converter(tagHandler);
        Parser parser = new Parser();
        try {
            // The HTML schema gives TagSoup its rules for HTML elements.
            parser.setProperty(Parser.schemaProperty, new HTMLSchema());
            parser.setContentHandler(converter);
            // Parsing runs on this thread; all converter callbacks have filled the builder before
            // it returns.
            parser.parse(new InputSource(new StringReader(source)));
        } catch (Exception e) {
            // TagSoup reads a String; no I/O error nor malformed markup stops it
            throw new RuntimeException(e);
        }
        return converter.out;
    }

    private static class Element {
        final int start;
        final Attributes attributes;

        Element(int start, Attributes attributes) {
            this.start = start;
            this.attributes = attributes;
        }
    }

    private static class Converter extends DefaultHandler {
        final SpannableStringBuilder out = new SpannableStringBuilder();
        final Deque<Element> open = new ArrayDeque<Element>();
        final TagHandler tagHandler;

        Converter(TagHandler tagHandler) {
            this.tagHandler = tagHandler;
        }

        @Override
        public void startElement(String uri, String tag, String qName, Attributes attributes) {
            // the parser reuses its Attributes, so each element keeps a copy for its end
            Attributes copy = new AttributesImpl(attributes);
            // A true result here only suppresses the leading break; the element is still pushed so
            // its end tag pops it and the stack stays in step.
            boolean handled = tagHandler != null && tagHandler.handleTag(true, tag, out, copy);
            if (!handled && BLOCKS.contains(tag)) {
                // E.g. output "a" then <p> gives "a\n\n" before the paragraph text.
                appendNewlines(2);
            }
            // The start offset is taken after the break, so spans on the block do not cover its
            // leading newlines.
            open.push(new Element(out.length(), copy));
        }

        @Override
        public void endElement(String uri, String tag, String qName) {
            // With an empty stack the element starts at the current end with no attributes, so any
            // span on it is empty and skipped.
            Element e = open.isEmpty() ? new Element(out.length(), null) : open.pop();
            // A true result at end skips everything below, including the trailing block break.
            if (tagHandler != null && tagHandler.handleTag(false, tag, out, e.attributes)) {
                return;
            }
            if (tag.equals("br")) {
                out.append('\n');
            } else if (tag.equals("b") || tag.equals("strong")) {
                span(e, new StyleSpan(Typeface.BOLD));
            } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
                span(e, new StyleSpan(Typeface.ITALIC));
            } else if (tag.equals("u") || tag.equals("ins")) {
                span(e, new UnderlineSpan());
            } else if (tag.equals("del") || tag.equals("s") || tag.equals("strike")) {
                span(e, new StrikethroughSpan());
            } else if (tag.equals("big")) {
                span(e, new RelativeSizeSpan(1.25f));
            } else if (tag.equals("small")) {
                span(e, new RelativeSizeSpan(0.8f));
            } else if (tag.equals("sub")) {
                span(e, new SubscriptSpan());
            } else if (tag.equals("sup")) {
                span(e, new SuperscriptSpan());
            } else if (tag.equals("tt")) {
                span(e, new TypefaceSpan("monospace"));
            } else if (tag.equals("a")) {
                String href = getValue(e.attributes, "href");
                // A link without href gets no span.
                if (href != null) {
                    span(e, new URLSpan(href));
                }
            } else if (tag.equals("font")) {
                color(e, getValue(e.attributes, "color"), false);
            } else if (tag.equals("span")) {
                String style = getValue(e.attributes, "style");
                // A missing style is matched as an empty string, which finds nothing.
                Matcher m = STYLE_COLOR.matcher(style == null ? "" : style);
                while (m.find()) {
                    // Each declaration adds its own span; trim drops the spaces group 2 keeps
                    // before a semicolon.
                    color(e, m.group(2).trim(), m.group(1) != null);
                }
            } else if (BLOCKS.contains(tag)) {
                if (tag.length() == 2 && tag.charAt(0) == 'h') {
                    // charAt(1) - '1' turns the digit into an index, e.g. "h3" gives 2 and so
                    // 1.3f.
                    span(e, new RelativeSizeSpan(HEADING_SIZES[tag.charAt(1) - '1']));
                    span(e, new StyleSpan(Typeface.BOLD));
                }
                appendNewlines(2);
            }
        }

        /**
         * Runs of spaces and newlines become one space, none after a newline or at the start, as in Html.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                if (c == ' ' || c == '\n') {
                    // Empty output counts as following a newline, so leading whitespace is
                    // dropped.
                    char last = out.length() == 0 ? '\n' : out.charAt(out.length() - 1);
                    if (last != ' ' && last != '\n') {
                        // Only space and newline collapse; tabs and carriage returns are copied as
                        // they are.
                        out.append(' ');
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void color(Element e, String value, boolean background) {
            if (value == null) {
                return;
            }
            try {
                // Color.parseColor throws IllegalArgumentException for text it does not know.
                int color = Color.parseColor(value);
                span(e, background ? new BackgroundColorSpan(color) : new ForegroundColorSpan(color));
            } catch (IllegalArgumentException ignored) {
                // an unknown colour leaves the text as it is, as in Html
            }
        }

        private void span(Element e, Object what) {
            // Empty elements get no span.
            if (out.length() > e.start) {
                // Exclusive on both ends, so text appended later does not extend the span.
                out.setSpan(what, e.start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private void appendNewlines(int count) {
            int len = out.length();
            // No breaks at the very start of the output.
            if (len == 0) {
                return;
            }
            int existing = 0;
            // Counts trailing newlines up to count, bounded by len; e.g. "a\n" with count 2 finds
            // one, and the loop below appends one more.
            while (existing < count && existing < len && out.charAt(len - 1 - existing) == '\n') {
                existing++;
            }
            for (; existing < count; existing++) {
                out.append('\n');
            }
        }
    }
}
