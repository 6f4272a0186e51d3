/*
 * Configures a ViewGroupSelector so that the focus frame, its padding and the zoom of the focused
 * view follow a theme. setupSelector resets the selector's drawing options, then installs two
 * objects. A selector host picks a frame for each focused view from that view's FocusConfig tag,
 * and a focus translator scales the view and grows the frame rectangle by the same zoom. The frame
 * search goes from the theme's named frame, to the theme's "main" frame, to a map of tinted
 * drawables, and finally to the default focus rectangle. maybeGetFocusDrawableWrapper adds an
 * asynchronously fetched corner icon to the main frame and caches the wrapper in the theme.
 */
package com.melsadex.join.homed.stbportal;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.util.ViewGroupSelector;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;

public class ThemeSelectorHelper {
    static final String TAG = ThemeSelectorHelper.class.getSimpleName();

    /**
     * Same as the three-argument form with bringToFront null, which leaves the selector's
     * bring-to-front setting untouched and lets the theme's poster zoom decide whether the frame
     * draws on top.
     */
    public static void setupSelector(final ViewGroupSelector rootSelector, final ThemeManager.Theme theme) {
        setupSelector(rootSelector, theme, null);
    }

    public static void setupSelector(final ViewGroupSelector rootSelector, final ThemeManager.Theme theme, final Boolean bringToFront) {
        Resources res;
        // Prefers the application's resources when the app singleton exists, otherwise uses those
        // of the selector's host view.
        if (StbApp.sApp != null) {
            res = StbApp.sApp.getResources();
        } else {
            res = rootSelector.getHost().getResources();
        }
        Log.d(TAG, "setupSelector resources = " + res);
        final Drawable defaultSelector = res.getDrawable(R.drawable.portal_focus_rect);

        final SparseArray<Drawable> focusDrawableMap = new SparseArray<>();
        // setup new theme focus style
        if (theme != null && !theme.isImageFocus()) {
            Drawable f = res.getDrawable(R.drawable.portal_f0_1);
            f = DrawableCompat.wrap(f);
            DrawableCompat.setTint(f, theme.primaryFocusColor);
            focusDrawableMap.append(R.drawable.portal_focus_rect, f);
            f = DrawableCompat.wrap(res.getDrawable(R.drawable.portal_f0));
            DrawableCompat.setTint(f, theme.primaryFocusColor);
            focusDrawableMap.append(R.drawable.portal_f0, f);
        }

        // reset focus related
        rootSelector.setSelector(defaultSelector);
        rootSelector.setMultiSelectorTransitionEnabled(true);
        // An explicit true keeps the frame under the views; otherwise the frame draws on top only
        // when the theme zooms posters (posterFocusZoom > 0).
        if (bringToFront != null && bringToFront) {
            rootSelector.setDrawSelectorOnTop(false);
        } else {
            rootSelector.setDrawSelectorOnTop(theme != null && theme.posterFocusZoom > 0);
        }

        // Only an explicit value changes bring-to-front; null keeps whatever the selector already
        // had.
        if (bringToFront != null) {
            rootSelector.setBringFocusToFront(bringToFront);
        }
        rootSelector.enableSelectorAnimation(true);
        rootSelector.disableSelectorMovement(true);
        rootSelector.setSelectorHost(new ViewGroupSelector.BaseSelectorHost() {
            // Written by getSelector for each theme frame it returns and read by getPadding, so
            // padding always belongs to the last selector chosen; null means the base host
            // measures the drawable itself.
            Rect padding;

            @Override
            public void getPadding(Drawable drawable, Rect outRect) {
                if (padding != null) {
                    outRect.set(padding);
                } else {
                    super.getPadding(drawable, outRect);
                }
            }

            @Override
            public View getSelectorView(ViewGroup parent) {
                // Returns null when focus sits inside a nested ViewGroupSelector hosted by another
                // view, so only that inner selector draws a frame.
                View v = parent.findFocus();
                if (v != null) {
                    ViewGroupSelector choiceSelector = ViewGroupSelector.getParentSelector(v);
                    if (choiceSelector != null && choiceSelector.getHost() != parent) {
                        return null;
                    }
                }
                return parent.findFocus();
            }

            @Override
            public Drawable getSelector(View focus) {
                // Cleared first so a frame without theme padding does not reuse the previous
                // focus's padding.
                padding = null;
                FocusConfig fConfig = (FocusConfig) focus.getTag(R.id.tag_focus_type);
                if (fConfig != null) {
                    if (fConfig.noFocusFrame) {
                        return null;
                    }
                    // A per-view onTop applies only when the caller did not force bring-to-front.
                    if (bringToFront == null || !bringToFront) {
                        rootSelector.setDrawSelectorOnTop(fConfig.onTop);
                    }
                }
                if (theme != null) {
                    // A named frame found in the theme is returned with its padding; a miss falls
                    // through to "main" only when fallbackToMain is set, and otherwise no frame is
                    // drawn.
                    if (fConfig != null && fConfig.fMapId != null) {
                        Drawable fd = theme.getFocusDrawable(fConfig.fMapId);
                        if (fd != null) {
                            padding = theme.getFocusPadding(fConfig.fMapId);
                            return fd;
                        } else if (fConfig.fallbackToMain) {
                            Log.d(TAG, "focus id " + fConfig.fMapId + ", not found in theme " + theme.id + ", fallback to main focus");
                        } else {
                            return null;
                        }
                    }
                    Drawable main = theme.getFocusDrawable("main");
                    if (main != null) {
                        // video_frame and p1_live always keep the plain main frame; other views
                        // may get the corner-icon wrapper.
                        if (focus.getId() != R.id.video_frame && focus.getId() != R.id.p1_live)
                            main = maybeGetFocusDrawableWrapper(theme, main, focus);
                        padding = theme.getFocusPadding("main");
                        return main;
                    }
                }
                // With no theme main frame, the config's drawableId is looked up in the tinted
                // map; an id that is not there (0, any other id, or any id under an image-focus
                // theme) gives null and no frame.
                if (fConfig != null) {
                    return focusDrawableMap.get(fConfig.drawableId);
                }
                // A view with no FocusConfig gets the untinted default rectangle.
                return defaultSelector;
            }
        });

        rootSelector.setFocusTranslator(new ViewGroupSelector.IFocusTranslator() {
            Rect subFocus = new Rect();

            @Override
            public void translateView(View v, boolean hasFocus, float progress) {
                FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                if (fConfig == null) {
                    return;
                }
                float zoom = fConfig.zoom;
                if (zoom == 0) {
                    return;
                }
                // zoom is the extra scale at full progress, e.g. zoom 0.1 at progress 0.5 gives
                // scale 1.05; a zoom of 0 leaves the view's scale untouched.
                zoom = 1.0f + zoom * progress;
                v.setScaleX(zoom);
                v.setScaleY(zoom);
            }

            @Override
            public void translateSelector(Rect tempRect, View focus) {
                FocusConfig fConfig = (FocusConfig) focus.getTag(R.id.tag_focus_type);
                if (fConfig == null) {
                    return;
                }
                float zoom = fConfig.zoom;
                if (zoom == 0) {
                    return;
                }
                // The frame grows by zoom times the focused rect, split over both sides, with the
                // odd pixel going right or down: width 250 and zoom 0.1 give dw 25, so left moves
                // 12 and right 13.
                focus.getFocusedRect(subFocus);
                int bottom = subFocus.bottom;
                if (focus instanceof ViewGroupSelector.IFocusRegionHandler) {
                    ((ViewGroupSelector.IFocusRegionHandler) focus).handleFocusRegion(subFocus);
                }
                // handleFocusRegion may move subFocus.bottom. That moved value is kept as scrollY
                // and the original bottom is restored so dh uses the real height; the gap, scaled
                // by zoom with 0.5 added before the truncating compound assignment, also extends
                // the bottom edge.
                int scrollY = subFocus.bottom;
                subFocus.bottom = bottom;
                int dw = (int) (subFocus.width() * zoom);
                int dh = (int) (subFocus.height() * zoom);
                tempRect.left -= dw / 2;
                tempRect.right += (dw + 1) / 2;
                tempRect.top -= dh / 2;
                tempRect.bottom += (dh + 1) / 2 + (0.5f + (scrollY - bottom) * zoom);
            }

        });
    }

    /**
     * Acts only when a corner icon URL is set. A cached "main_wrapper" frame from the theme wins;
     * otherwise, unless main is still loading as an AsyncDrawable (then it is returned unwrapped
     * and uncached), main is wrapped, the icon fetch starts, and the wrapper is stored under the
     * key looked up above.
     */
    private static Drawable maybeGetFocusDrawableWrapper(final ThemeManager.Theme theme, Drawable main, final View focus) {
        if (!TextUtils.isEmpty(ThemeManager.sCornerIconUrl)) {
            Drawable iconWrapper = theme.getFocusDrawable("main_wrapper");
            if (iconWrapper != null) {
                return iconWrapper;
            }
            Log.d(TAG, "maybeGetFocusDrawableWrapper main = " + main);
            if (!(main instanceof ImageWorker.AsyncDrawable)) {
                main = new FocusDrawableWrapper(main, ThemeManager.sCornerIconLocation);
                final Drawable realMain = main;
                final BaseImageFetchTask task = ThemeManager.sImageFetcher.getBaseTask(ThemeManager.sCornerIconUrl);
                task.setDrawableHostType("corner_icon");
                task.setListener(new ImageFetchListener() {
                    @Override
                    public void OnComplete(int status) {
                        Log.d(TAG, "maybeGetFocusDrawableWrapper onComplete status = " + status);
                        // Only status 0 counts as success; on success the icon goes into the
                        // wrapper and the view is laid out again so the frame is redrawn.
                        if (status == 0) {
                            Drawable iconDrawable = task.getDrawable(theme);
                            Log.d(TAG, "maybeGetFocusDrawableWrapper onComplete iconDrawable = " + iconDrawable);
                            if (iconDrawable != null) {
                                ((FocusDrawableWrapper) realMain).setDrawable("corner_icon", iconDrawable);
                                focus.requestLayout();
                                Log.d(TAG, "maybeGetFocusDrawableWrapper requestLayout");
                            }
                        }
                    }
                });
                task.setBitmapDensity(StbApp.getBitmapDensity(1920));
                ThemeManager.sImageFetcher.loadDrawable(task, theme);
                theme.focusMap.put("main_wrapper", main);
            }
        }

        return main;
    }
}
