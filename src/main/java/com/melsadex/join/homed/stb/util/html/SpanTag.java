/*
 * Turns the inline style of HTML span elements into Android text spans on an Editable being built.
 * Opening a span records the current text length and its style attribute on two parallel stacks.
 * Closing pops both, so nested spans pair up last-in-first-out, and the text appended in between
 * gets a foreground colour, an absolute size and a background colour span for each of those
 * properties the style names. The static helpers pull a single property value out of the raw style
 * string.
 */
package com.melsadex.join.homed.stb.util.html;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;

import java.util.Stack;

import org.xml.sax.Attributes;

public class SpanTag extends HtmlTag{
    static final String TAG = "Html"+SpanTag.class.getSimpleName();
    /**
     * Start offsets here and style strings below are pushed and popped together, so each entry of
     * one stack belongs with the entry at the same depth in the other.
     */
    private Stack<Integer> startIndex =  new Stack<Integer>();
    private Stack<String> styleStack = new Stack<String>();

	public SpanTag(Context ctx){
		super(ctx);
	}
	
	// "px" values and bare numbers are scaled as dip
	private int  getHtmlSize(String text){
        // The input is lower-cased first so that "PX" and "SP" also match. "14sp" is scaled with
        // the user's font scale. Anything else, such as "1.5em" or "12.5" (not digits only),
        // yields -1, which the caller treats as no size. A malformed number before the suffix
        // throws NumberFormatException.
        text = text.toLowerCase();
        int suffixIdx;
        final double sz;
        if(text.endsWith("px")){
        	suffixIdx = text.indexOf("px");
            sz = Double.parseDouble(text.substring(0, suffixIdx));
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)sz,
                    getContext().getResources().getDisplayMetrics());
        }else if(text.endsWith("sp")){
        	suffixIdx = text.indexOf("sp");
            sz = Double.parseDouble(text.substring(0, suffixIdx));
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,(float)sz,getContext().getResources().getDisplayMetrics());
        }else if (TextUtils.isDigitsOnly(text)) {
            sz = Double.parseDouble(text);
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)sz,getContext().getResources().getDisplayMetrics());
        }
        return -1;
    }
	
	/**
	 * Prefers a "text-color" property. Otherwise it looks for "color" after deleting every
	 * "background-color", because "color" is also a substring of that name. For
	 * "background-color:#fff;color:red" a plain search would return "#fff"; with the removal it
	 * returns "red".
	 */
	private static String getTextColorPattern(String str){
		String colorText = "text-color";
        String textColorStyle = getHtmlCssValue(str, colorText);
        if(TextUtils.isEmpty(textColorStyle)){
            colorText = "color";
            textColorStyle = getHtmlCssValue(str.replace("background-color", ""), colorText);
        }
        return textColorStyle;
	}
	
	/**
	 * Finds the first occurrence of key anywhere in the string, then takes the trimmed value
	 * between the following ':' and the next ';'. Without a ';' the rest of the string is used: an
	 * rgb( or rgba( value is cut after its ')', so "color: rgb(1,2,3)" gives "rgb(1,2,3)", and any
	 * other value is cut at the first ',', so "color:red,x" gives "red". Returns null when the key
	 * or ':' is absent, or when an rgb value has no ')'.
	 */
	private static String getHtmlCssValue(String str,String key){
		int startTextIdx = str.indexOf(key);
        int endIdx = -1;
        String textColor = null;
        if(startTextIdx != -1){
        	int startValIdx = str.indexOf(':', startTextIdx+key.length());
            if(startValIdx != -1){
            	endIdx = str.indexOf(';', startValIdx);
                if (endIdx != -1) {
                    return str.substring(startValIdx + 1, endIdx).trim();
                }else{
                    textColor = str.substring(startValIdx+1).trim();
                    if(textColor.startsWith("rgb(") || textColor.startsWith("rgba(")){
                        endIdx = textColor.indexOf(')');
                        if(endIdx != -1){
                            return textColor.substring(0, endIdx+1);
                        }
                    }else{
                        endIdx = str.indexOf(',',startValIdx);
                        if (endIdx != -1) {
                            return str.substring(startValIdx + 1, endIdx).trim();
                        }else
                        	return textColor;
                    }
                }
            }
        }
        return null;
	}
	
	/**
	 * Falls back to the "background" shorthand only when "background-color" yields nothing.
	 */
	private static String getBackgroundColorPattern(String str){
		String colorText = "background-color";
        String bgColorStyle = getHtmlCssValue(str, colorText);
        if(TextUtils.isEmpty(bgColorStyle)){
            colorText = "background";
            bgColorStyle = getHtmlCssValue(str, colorText);
        }
        return bgColorStyle;
	}
	
	private static String getTextFontSizePattern(String str){
		String key = "font-size";
		return getHtmlCssValue(str, key);
	}

	/**
	 * Always consumes the tag. The style is null when the element has no style attribute and is
	 * pushed anyway, so the two stacks stay in step.
	 */
	@Override
	public boolean startHandleTag(Editable output, Attributes attrs) {
		startIndex.push(output.length());
        String styleText = attrs.getValue("", "style");
        styleStack.push(styleText);
		return true;
	}
	
	/**
	 * Each call must follow a matching startHandleTag, because both stacks are popped
	 * unconditionally. The popped offset and the current length bound the text written inside the
	 * element. Each property is parsed in its own try block, so a bad colour or size is logged and
	 * the other spans are still applied.
	 */
	@Override
	public boolean endHandleTag(Editable output){
        int fromIndex =  startIndex.pop();
        String style = styleStack.pop();
        if(TextUtils.isEmpty(style))
            return true;
        Log.d(TAG, "handleTag style="+style);
        int toIndex = output.length();
        // Exclusive at both ends, so text later inserted right before or after the range does not
        // take the style.
        int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        int size = -1;
        int color = 0;
        String textColorStyle = getTextColorPattern(style);
        Log.d(TAG, "text color style="+textColorStyle);
        if(!TextUtils.isEmpty(textColorStyle)){
            try {
                color = getHtmlColor(textColorStyle);
                // ORing in 0xFF<<24 forces full alpha, so a parsed colour with no alpha byte is
                // drawn opaque instead of transparent.
                color = color|(0xFF<<24);
                output.setSpan(new ForegroundColorSpan(color), fromIndex, toIndex, flag);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        String fontSizeStyle = getTextFontSizePattern(style);
        Log.d(TAG, "size style = "+fontSizeStyle);
        if(!TextUtils.isEmpty(fontSizeStyle)){
            try {
                size = getHtmlSize(fontSizeStyle);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // size stays -1 when there is no font-size, when the unit is not recognised, or when
        // parsing threw.
        if(size != -1){
            output.setSpan(new AbsoluteSizeSpan(size), fromIndex, toIndex, flag);
        }
        String bgColorStyle = getBackgroundColorPattern(style);
        if(!TextUtils.isEmpty(bgColorStyle)){
            try {
                color = getHtmlColor(bgColorStyle);
                color = color|(0xFF<<24);
                output.setSpan(new BackgroundColorSpan(color), fromIndex, toIndex, flag);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return true;
	}

}
