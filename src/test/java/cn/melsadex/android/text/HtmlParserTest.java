/*
 * Parses an HTML snippet with a tag handler that claims <u> outright and passes other tags to
 * HtmlTagHandler. HtmlTagHandler turns the font tag's xcolor attribute into a color span. Tags
 * left unclaimed get the parser's own handling of bold, line break and paragraph.
 */
package cn.melsadex.android.text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tags and their attributes go to the TagHandler first; the parser handles only what it leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlParserTest {

    @Test
    public void handlerSpansFromAttributesAndDefaultTagsForTheRest() {
        final HtmlTagHandler fonts = new HtmlTagHandler();
        Spanned s = HtmlParser.fromHtml("<font xcolor='#ff0000'>red</font>  <b>bold</b><u>u</u><br>line<p>para</p>",
                (opening, tag, out, attributes) -> tag.equals("u") || fonts.handleTag(opening, tag, out, attributes));
        // The two spaces collapse to one, <br> adds one newline, and the paragraph adds blank
        // lines around its text.
        assertEquals("red boldu\nline\n\npara\n\n", s.toString());
        ForegroundColorSpan[] colors = s.getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(1, colors.length);
        // The six-digit color gets a full alpha byte, giving 0xFF followed by ff0000.
        assertEquals(0xFFFF0000, colors[0].getForegroundColor());
        StyleSpan bold = s.getSpans(4, 8, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // "red " fills 0 to 3, so "bold" runs from 4 to 8.
        assertEquals(4, s.getSpanStart(bold));
        assertEquals(8, s.getSpanEnd(bold));
        // the handler took <u>, so the parser added no underline
        assertEquals(0, s.getSpans(0, s.length(), UnderlineSpan.class).length);
    }
}
