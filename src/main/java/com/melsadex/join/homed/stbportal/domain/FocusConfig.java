/*
 * Per-view focus settings read by the theme selector: a tinted drawable id or a theme frame id, a
 * zoom amount, whether the frame draws on top, or no frame at all. Setters return this for
 * chaining. setFocusConfigByFocusStyle rewrites a config from a comma-separated style string when
 * the business option enables it.
 */
package com.melsadex.join.homed.stbportal.domain;

import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;

public class FocusConfig {
    public int drawableId;
    /**
     * Extra scale reached at full focus progress; 0 means the view and frame are not zoomed.
     */
    public float zoom;
    public boolean onTop = false;
    public boolean noFocusFrame = false;
    public String fMapId;
    public boolean fallbackToMain = true;
    /**
     * A single shared instance, so any change to it reaches every view that uses it.
     */
    public static FocusConfig NO_FRAME = new FocusConfig(0).noFocusFrame(true);

    public int focusEffect = -1; // -1 unset, 0 no focus effect, 1 focus effect
    public boolean displayFocusIcon = true;

    public FocusConfig(int drawableId) {
        this.drawableId = drawableId;
    }

    public FocusConfig(String fMapId) {
        this.fMapId = fMapId;
    }

    /**
     * With fallbackToMain false, a theme lacking fMapId shows no frame instead of its main frame.
     */
    public FocusConfig(String fMapId, boolean fallbackToMain) {
        this.fMapId = fMapId;
        this.fallbackToMain = fallbackToMain;
    }

    public FocusConfig zoom(float zoom) {
        this.zoom = zoom;
        // Any positive zoom also turns on drawing on top; call onTop after zoom to override that.
        onTop = zoom > 0;
        return this;
    }

    public FocusConfig onTop(boolean onTop) {
        this.onTop = onTop;
        return this;
    }

    public FocusConfig noFocusFrame(boolean noFocusFrame) {
        this.noFocusFrame = noFocusFrame;
        return this;
    }

    /**
     * Leaves displayFocusIcon as it is; the style parser sets that field itself.
     */
    public FocusConfig reset() {
        drawableId = 0;
        zoom = 0;
        onTop = false;
        noFocusFrame = false;
        fMapId = null;
        fallbackToMain = true;
        focusEffect = -1;
        return this;
    }

    /**
     * Runs only when "enable.focus.style" is 1, focusStyle is non-empty and fConfig is non-null;
     * otherwise the config is left alone. Tokens must match exactly, so " 2" is ignored: 1 zooms
     * by fZoom, 2 enables a frame, 3 the focus effect, 4 the icon. Features with no token are
     * switched off after the loop. For example "1,3" with fZoom 0.1 gives zoom 0.1, onTop true,
     * noFocusFrame true, focusEffect 1 and displayFocusIcon false.
     */
    public static void setFocusConfigByFocusStyle(String focusStyle, FocusConfig fConfig, float fZoom, String fMapId, int drawable){
        if (BusinessConfig.getExtIntOption("enable.focus.style", 0) == 1 && !TextUtils.isEmpty(focusStyle) && fConfig != null) {
            fConfig.reset();
            String[] array = focusStyle.split(",");
            boolean enableFocusZoom = false;
            boolean enableFocusFrame = false;
            boolean enableFocusEffect = false;
            boolean enableFocusIcon = false;
            for (String style : array) {
                if (TextUtils.equals("1", style)) {
                    enableFocusZoom = true;
                    fConfig.zoom(fZoom);
                }
                if (TextUtils.equals("2", style)) {
                    enableFocusFrame = true;
                    if (!TextUtils.isEmpty(fMapId)) {
                        fConfig.fMapId = fMapId;
                    }
                    // A non-zero drawable only switches on portal_focus_rect; its own value is not
                    // stored.
                    if (drawable != 0) {
                        fConfig.drawableId = R.drawable.portal_focus_rect;
                    }
                    fConfig.noFocusFrame = false;
                }
                if (TextUtils.equals("3", style)) {
                    enableFocusEffect = true;
                    fConfig.focusEffect = 1;
                }
                if (TextUtils.equals("4", style)) {
                    enableFocusIcon = true;
                    fConfig.displayFocusIcon = true;
                }
            }
            if (!enableFocusZoom) {
                fConfig.zoom = 0;
                fConfig.onTop = false;
            }
            if (!enableFocusFrame) {
                fConfig.noFocusFrame = true;
            }
            if (!enableFocusEffect) {
                fConfig.focusEffect = 0;
            }
            if (!enableFocusIcon) {
                fConfig.displayFocusIcon = false;
            }
            Log.d(FocusConfig.class.getSimpleName(), "focusStyle = " + focusStyle + ", " + fConfig);
        }
    }

    @Override
    public String toString() {
        return "FocusConfig{" +
                "drawableId=" + drawableId +
                ", zoom=" + zoom +
                ", onTop=" + onTop +
                ", noFocusFrame=" + noFocusFrame +
                ", fMapId='" + fMapId + '\'' +
                ", fallbackToMain=" + fallbackToMain +
                ", focusEffect=" + focusEffect +
                ", displayFocusIcon=" + displayFocusIcon +
                '}';
    }
}
