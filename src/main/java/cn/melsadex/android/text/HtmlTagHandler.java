/*
 * Turns the custom tags font, del and img into spans while HtmlParser builds an Editable. On an
 * opening tag, handleTag pushes the current output length onto startIndex, and for font and img it
 * also pushes their attribute values onto propertyValue. On the closing tag it pops both and
 * applies spans from that start to the current end. For del only startIndex is used, which keeps
 * the two stacks paired. Fonts, colors, shifts and line heights come from attributes. Images come
 * from drawable resources, the ImageFetcher or a DrawableLoader, and are configured beforehand
 * through the chainable setters.
 */
package cn.melsadex.android.text;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;

public class HtmlTagHandler implements HtmlParser.TagHandler {

    /**
     * Returns the typeface for a font face attribute, or null to leave the text unchanged.
     */
    public interface ITypefaceProvider {
        Typeface getTypeFace(String face);
    }

    public static class SimpleTypeFaceProvider implements ITypefaceProvider {

        public String name;
        public Typeface typeface;

        public SimpleTypeFaceProvider(String name, Typeface typeface) {
            this.name = name;
            this.typeface = typeface;
        }

        @Override
        public Typeface getTypeFace(String face) {
            // Case-insensitive, so face="Title" matches the name "title".
            if (name.equalsIgnoreCase(face)) {
                return typeface;
            } else {
                return null;
            }
        }
    }

    public interface DrawableLoader {
        /**
         * Receives the raw src and the span to fill. PathResolver is not applied on this path.
         */
        void loadDrawable(final String source, final ImgSpan span);
    }

    /**
     * Identity by default; override resolve to map img src values before they reach the
     * ImageFetcher.
     */
    public static class PathResolver {
        public String resolve(String path) {
            return path;
        }
    }

    private static String TAG = HtmlTagHandler.class.getSimpleName();
    private static final String TAG_FONT = "font";
    private static final String TAG_IMG = "img";
    private static final String TAG_DEL = "del";

    private static final String ATTR_SIZE = "size";
    private static final String ATTR_SHIFT = "shift";
    private static final String ATTR_FACE = "face";
    private static final String ATTR_SIZEF = "sizef";
    private static final String ATTR_XCOLOR = "xcolor";

    private static final String ATTR_LEFT = "left";
    private static final String ATTR_TOP = "top";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_SRC = "src";
    private static final String ATTR_ALIGN = "align";


    private ITypefaceProvider provider;
    private View hostView;
    private ImageFetcher imageFetcher;
    private DrawableLoader drawableLoader;
    private PathResolver pathResolver = new PathResolver();
    /**
     * Output lengths at each handled opening tag, popped by the matching closing tag. A closing
     * tag with no opening one makes Stack.pop throw EmptyStackException.
     */
    private Stack<Integer> startIndex = new Stack<Integer>();
    private Stack<Map<String, String>> propertyValue = new Stack<Map<String, String>>();
    /**
     * Matching is case-sensitive, so only lowercase tag names reach the handlers below.
     */
    private Set<String> myTags = new HashSet<String>(Arrays.asList(TAG_FONT, TAG_DEL, TAG_IMG));
    /**
     * Tags for which handleTag reports true; font reports false.
     */
    private Set<String> blockTags = new HashSet<String>(Arrays.asList(TAG_IMG, TAG_DEL));
    /**
     * Zero means unset, and the fetch task keeps its own density.
     */
    private int bitmapDensity = 0;

    public HtmlTagHandler typeface(ITypefaceProvider provider) {
        this.provider = provider;
        return this;
    }

    public HtmlTagHandler resolver(PathResolver resolver) {
        pathResolver = resolver;
        return this;
    }

    /**
     * Selects the ImageFetcher path for non-drawable sources. If a DrawableLoader is also set, the
     * fetcher is used first.
     */
    public HtmlTagHandler img(View view, ImageFetcher imageFetcher) {
        this.hostView = view;
        this.imageFetcher = imageFetcher;
        return this;
    }

    public HtmlTagHandler imgDensity(int density) {
        bitmapDensity = density;
        return this;
    }


    public HtmlTagHandler img(View view, DrawableLoader loader) {
        this.hostView = view;
        this.drawableLoader = loader;
        return this;
    }


    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        if (!myTags.contains(tag)) {
            return false;
        }
        if (opening) {
            startIndex.push(output.length());
            handlerStartTAG(tag, output, attributes);
        } else {
            int start = startIndex.pop();
            handlerEndTAG(tag, output, start);
        }
        // Runs for both opening and closing tags, so img and del report true on each.
        return handlerBYDefault(tag);
    }

    private void handlerStartTAG(String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase(TAG_FONT)) {
            handlerStartFONT(output, attributes);
        } else if (TAG_IMG.equalsIgnoreCase(tag)) {
            propertyValue.push(getValues(attributes, ATTR_SRC, ATTR_WIDTH, ATTR_HEIGHT, ATTR_LEFT, ATTR_TOP, ATTR_ALIGN));
        }
    }

    private void handlerEndTAG(String tag, Editable output, int start) {
        if (tag.equalsIgnoreCase(TAG_FONT)) {
            handlerEndFONT(start, output);
        } else if (tag.equalsIgnoreCase(TAG_DEL)) {
            handlerEndDEL(start, output);
        } else if (TAG_IMG.equalsIgnoreCase(tag)) {
            handlerEndImg(start, output);
        }
    }

    private void handlerEndImg(int start, Editable output) {
        try {
            // Paired with the map pushed by handlerStartTAG for the same img tag.
            Map<String, String> props = propertyValue.pop();
            Log.d(TAG, "handlerEndImg props=" + props + ", output=" + output);
            if (props == null) {
                return;
            }
            String src = props.get(ATTR_SRC);
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;
            int align = 1;

            // Any non-integer attribute throws NumberFormatException, which is caught below, so
            // the whole image is skipped.
            if (props.containsKey(ATTR_LEFT)) {
                left = Integer.parseInt(props.get(ATTR_LEFT));
            }
            if (props.containsKey(ATTR_TOP)) {
                top = Integer.parseInt(props.get(ATTR_TOP));
            }
            if (props.containsKey(ATTR_WIDTH)) {
                width = Integer.parseInt(props.get(ATTR_WIDTH));
            }
            if (props.containsKey(ATTR_HEIGHT)) {
                height = Integer.parseInt(props.get(ATTR_HEIGHT));
            }
            if (props.containsKey(ATTR_ALIGN)) {
                align = Integer.parseInt(props.get(ATTR_ALIGN));
            }
            // Without a host view or a src, no character or span is added.
            if (!TextUtils.isEmpty(src) && hostView != null) {
                if (src.startsWith("drawable://")) {
                    final Uri uri = Uri.parse(src);
                    final ImgSpan imgSpan = new ImgSpan(hostView, align, left, top, width, height);
                    // U+FFFC is the object replacement character the span draws over. Because the
                    // span starts at the opening tag's position, any text inside the img tag is
                    // covered too.
                    output.append(Character.toString((char) 0xFFFC));

                    Resources res = hostView.getResources();
                    String pkg = uri.getQueryParameter("pkg");
                    if (TextUtils.isEmpty(pkg)) {
                        pkg = hostView.getContext().getPackageName();
                    }
                    int id = res.getIdentifier(uri.getAuthority(), "drawable", pkg);
                    Drawable drawable = res.getDrawable(id);
                    imgSpan.setDrawable(null, drawable);
                    output.setSpan(imgSpan, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ( imageFetcher != null) {
                    final ImgSpan imgSpan = new ImgSpan(hostView, align, left, top, width, height);
                    final BaseImageFetchTask task = imageFetcher.getBaseTask(pathResolver.resolve(src));
                    // Only a positive density overrides the task's own.
                    if (bitmapDensity > 0) {
                        task.setBitmapDensity(bitmapDensity);
                    }
                    task.setEnableGifLoading(true);
                    imageFetcher.loadDrawable(task, imgSpan);

                    output.append(Character.toString((char) 0xFFFC));
                    output.setSpan(imgSpan, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (drawableLoader != null) {
                    final ImgSpan imgSpan = new ImgSpan(hostView, align, left, top, width, height);
                    drawableLoader.loadDrawable(src, imgSpan);
                    output.append(Character.toString((char) 0xFFFC));
                    output.setSpan(imgSpan, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Only attributes present on the tag end up in the map; the span decisions happen at the
     * closing tag.
     */
    private void handlerStartFONT(Editable output, Attributes attributes) {
        propertyValue.push(getValues(attributes, ATTR_SIZE, ATTR_FACE, ATTR_SIZEF, ATTR_XCOLOR, ATTR_SHIFT, ATTR_HEIGHT));
    }

    private Map<String, String> getValues(Attributes attributes, final String... keys) {
        // These callers always pass literal keys, so a map, possibly empty, is returned.
        if (keys != null) {
            Map<String, String> props = new HashMap<String, String>();
            for (String key : keys) {
                String value = HtmlParser.getValue(attributes, key);
                if (value != null) {
                    props.put(key, value);
                }
            }
            return props;
        }
        return null;
    }

    private void handlerEndFONT(int start, Editable output) {
        try {
            // Each present attribute adds its own span over the same range, in this order. A parse
            // failure, e.g. size="big", throws and skips every attribute after it, including
            // height, sizef, xcolor, face and shift.
            Map<String, String> props = propertyValue.pop();
            Log.d(TAG, "handlerEndFONT props=" + props);
            if (props == null) {
                return;
            }
            String val;
            val = props.get(ATTR_SIZE);
            if (!TextUtils.isEmpty(val)) {
                int value = Integer.parseInt(val);
                output.setSpan(new AbsoluteSizeSpan(SysUtils.dp2px(value)), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            val = props.get(ATTR_HEIGHT);
            if (!TextUtils.isEmpty(val)) {
                int value = Integer.parseInt(val);
                // Line height needs a paragraph span, so the range is widened to whole lines
                // first.
                addParagraphSpan(output, new Height(SysUtils.dp2px(value)), start, output.length());

            }

            val = props.get(ATTR_SIZEF);
            if (!TextUtils.isEmpty(val)) {
                float value = Float.parseFloat(val);
                output.setSpan(new RelativeSizeSpan(value), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            val = props.get(ATTR_XCOLOR);
            if (!TextUtils.isEmpty(val)) {
                // Color.parseColor throws IllegalArgumentException on unknown names or malformed
                // hex such as "#12".
                int color = Color.parseColor(val);
                output.setSpan(new ForegroundColorSpan(color), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            val = props.get(ATTR_FACE);
            // Skipped without a provider or when it returns null for the face.
            if (!TextUtils.isEmpty(val) && provider != null) {
                Typeface typeface = provider.getTypeFace(val);
                if (typeface != null) {
                    output.setSpan(new CustomTypefaceSpan(typeface), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            val = props.get(ATTR_SHIFT);
            if (!TextUtils.isEmpty(val)) {
                int shift = Integer.parseInt(val);
                output.setSpan(new BaseLineShiftSpan(shift), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void handlerEndDEL(int start, Editable output) {
        output.setSpan(new StrikethroughSpan(), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private boolean handlerBYDefault(String tag) {
        if (blockTags.contains(tag)) {
            return true;
        }
        return false;
    }

    /**
     * SPAN_PARAGRAPH spans must begin and end on paragraph boundaries, so start moves back to just
     * after the previous newline and end moves forward to just past the next one. For
     * "ab\ncdef\ngh" with start 4 and end 6, start becomes 3 and end becomes 8, covering "cdef\n".
     */
    private static void addParagraphSpan(Spannable buffer, Object what, int start, int end) {
        int len = buffer.length();

        if (start != 0 && start != len && buffer.charAt(start - 1) != '\n') {
            for (start--; start > 0; start--)
                if (buffer.charAt(start - 1) == '\n')
                    break;
        }

        if (end != 0 && end != len && buffer.charAt(end - 1) != '\n') {
            for (end++; end < len; end++)
                if (buffer.charAt(end - 1) == '\n')
                    break;
        }

        // A range that is still empty after widening gets no span.
        if (end > start)
            buffer.setSpan(what, start, end, Spannable.SPAN_PARAGRAPH);
    }

    /**
     * Sets a minimum line height for the spanned paragraphs.
     */
    private static class Height implements LineHeightSpan.WithDensity {
        private int mSize;
        /**
         * Shared by all instances and computed once, on the first line that is already at least
         * mSize tall.
         */
        private static float sProportion = 0.0f;

        public Height(int size) {
            mSize = size;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                                 int spanstartv, int v, Paint.FontMetricsInt fm) {
            // Delegates with a null paint; the paint is not used by the other overload.
            chooseHeight(text, start, end, spanstartv, v, fm, null);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                                 int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {

            // mSize is already in pixels, like the font size.
            int size = mSize;

            // Too short: the whole shortfall moves top up, and half of it goes to ascent and half
            // to descent. Example: top -40, bottom 10, size 60 gives delta 10, top -50, ascent 5
            // higher and descent 5 lower.
            if (fm.bottom - fm.top < size) {
                int delta = size - (fm.bottom - fm.top);
                fm.top -= delta;
                fm.ascent -= delta / 2;
                fm.descent += delta / 2;
            } else {
                if (sProportion == 0.0f) {
                    Paint p = new Paint();
                    p.setTextSize(100.0f);
                    Rect r = new Rect();
                    p.getTextBounds("ABCDEFG", 0, 7, r);
                    // Ratio of the measured capital-letter top to the paint's ascent at a 100 px
                    // text size.
                    sProportion = r.top / p.ascent();
                }

                int need = (int) Math.ceil(-fm.top * sProportion);
                // With size 50, descent 12 and bottom 15, a need of at most 38 takes this branch,
                // giving top -35 and ascent -38.
                if (size - fm.descent >= need) {
                    fm.top = fm.bottom - size;
                    fm.ascent = fm.descent - size;
                } else if (size >= need) {
                    fm.top = fm.ascent = -need;
                    fm.bottom = fm.descent = fm.top + size;
                } else {
                    // Neither fits, so the line becomes exactly size tall, all above the baseline.
                    fm.top = fm.ascent = -size;
                    fm.descent = fm.bottom = 0;
                }
            }
        }
    }

}
