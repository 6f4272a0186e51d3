package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.view.View;

import com.melsadex.join.homed.lib.data.homed.Program;

/**
 * The cell view of a layout cell (AbsPosition.cellLayout); null keeps the line's own item layout.
 * 6 poster, 7 title and name, 8 poster over description, 9 poster left of description, 10 poster
 * and name with a button, 11 link image, 17 poster and name with a button.
 */
public class MediaLayoutFactory {

    public static View create(Context context, int cellLayout, Program data) {
        switch (cellLayout) {
            case 6:
                return new MediaLayoutImg(context);
            case 7:
                return new MediaLayoutTitleName(context);
            case 8:
                return new MediaLayoutImgNameDesc(context);
            case 9:
                return new MediaLayoutLImgNameMeta(context);
            case 10:
            case 17:
                return new MediaLayoutImgNameBtn(context);
            case 11:
                return new MediaLayoutLinkImg(context);
            default:
                return null;
        }
    }
}
