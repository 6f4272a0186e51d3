/*
 * Holds a fixed snapshot of an `IPNTextView` for React Native's UI manager. The constructor reads
 * text, typeface, size, line limits, input type, hint, break strategy, padding and the current
 * style map. `apply` writes them back to a view. `IPNTextView` builds a new snapshot each time its
 * content size may change.
 */
package com.melsadex.join.rn.api.view;

import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;

import com.facebook.react.bridge.ReadableMap;

// @descrip  原生本地缓存文本状态
public final class IPNTextLocalData {
   private final SpannableStringBuilder mText;
   private final Typeface typeface;
   private final float mTextSize;
   private final int mInputType;
   private final CharSequence mPlaceholder;
   private final int mMinLines;
   private final int mMaxLines;
   private final int mBreakStrategy;
   private final int paddingLeft;
   private final int paddingRight;
   private final int paddingBottom;
   private final int paddingTop;
   private ReadableMap textStyle;

   public IPNTextLocalData(IPNTextView editText) {
      // The text is copied into a new builder, so later edits on the view do not change the
      // snapshot.
      mText = new SpannableStringBuilder(editText.getText());
      this.typeface = editText.getTypeface();
      // `getTextSize` gives pixels, which is why `apply` sets the size back with COMPLEX_UNIT_PX.
      this.mTextSize = editText.getTextSize();
      this.mInputType = editText.getInputType();
      this.mPlaceholder = editText.getHint();
      this.mMinLines = editText.getMinLines();
      this.mMaxLines = editText.getMaxLines();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.mBreakStrategy = editText.getBreakStrategy();
      } else {
         // Before API 23 there is no break strategy. 0 is stored, and `apply` skips it on those
         // versions.
         this.mBreakStrategy = 0;
      }
      this.paddingLeft = editText.getPaddingLeft();
      this.paddingRight = editText.getPaddingRight();
      this.paddingBottom = editText.getPaddingBottom();
      this.paddingTop = editText.getPaddingTop();
      // This is the style map in use at snapshot time, which may be null.
      this.textStyle = editText.getCurrent();
   }

   /**
    * Apply this state update to the EditText.
    *
    */
   public void apply(IPNTextView editText) {
      // On a view with a React id, `setText` here and `setPadding` below each build and send a new
      // snapshot.
      editText.setText(mText);
      editText.setTypeface(typeface);
      editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
      editText.setMinLines(mMinLines);
      editText.setMaxLines(mMaxLines);
      editText.setInputType(mInputType);
      editText.setHint(mPlaceholder);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         editText.setBreakStrategy(mBreakStrategy);
      }

      editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      // The saved current style goes back in as the select style, and that setter runs the state
      // choice again.
      editText.setSelectStyle(textStyle);
   }

}
