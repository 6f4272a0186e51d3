package com.melsadex.join.homed.stb.user.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;

public class EditTextUtil {

    /**
     * Tints the text cursor of view with color (API 29 and later; older platforms keep their cursor).
     */
    public static void setCursorDrawableColor(EditText view, int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            Drawable cursor = view.getTextCursorDrawable();
            if (cursor != null) {
                cursor.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                view.setTextCursorDrawable(cursor);
            }
        }
    }
}
