/*
 * Decides whether an ad view can really be seen, for the ad security checks. checkViewOverSize
 * compares the view's laid-out size with the size it was meant to show at. isViewVisible checks
 * the view's on-screen rectangle, then walks up its ancestors, requiring each to be VISIBLE and
 * testing each visible view drawn after it at every level for overlap. Each failed check writes
 * details under view_abnormal_info in the caller's JSON object. The cover threshold is a static
 * field that isViewVisible sets and checkViewCovered reads.
 */
package tv.scene.extscreenad.opensdk.security;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import lombok.SneakyThrows;
import tv.scene.extscreenad.opensdk.util.AdLog;
import tv.scene.extscreenad.opensdk.util.ScreenUtils;

/**
 * 广告View的可见性的判断
 *
 */
public class ViewVisibilityChecker {

    private static float coverThreshold = 0.5f;

    /**
     * Passes when the share by which the real size exceeds the intended size stays within
     * allowRatio on both axes. A 1000 px wide view meant for 800 gives 0.2, which passes at
     * allowRatio 0.2, while 750 gives 0.25 and fails. A view smaller than intended gives a
     * negative share and passes, and a zero intended size skips the check.
     */
    public static final boolean checkViewOverSize(View view, int willShowWidth, int willShowHeight,float allowRatio,JSONObject params) {

        boolean ret = true;

        try {

            if (willShowWidth == 0 || willShowHeight == 0) {
                return true;
            }

            int adViewWidth = view.getWidth();
            int adViewHeight = view.getHeight();

            boolean widthOver = (float) (adViewWidth - willShowWidth) / adViewWidth <= allowRatio;
            boolean heightOver = (float) (adViewHeight - willShowHeight) / adViewHeight <= allowRatio;

            ret = widthOver && heightOver;
            if (!ret) {
                JSONObject abnormalJson = new JSONObject();
                abnormalJson.put("ad_view_width", adViewWidth);
                abnormalJson.put("ad_view_height", adViewHeight);
                abnormalJson.put("will_show_width", willShowWidth);
                abnormalJson.put("will_show_height", willShowHeight);

                params.put("view_abnormal_info", abnormalJson);
            }

        } catch (Exception e) {

        }
        return ret;
    }


    /**
     * @param view         广告view
     * @param allowPartial 是否允许部分可见
     * @param coverRatio   遮盖比例
     * @param params       错误信息收集
     * @return true为可见，false为不可见
     */
    public static final boolean isViewVisible(View view, boolean allowPartial, float coverRatio, JSONObject params) {

        try {
            // Stored in the shared static field before any cover test, because checkViewCovered
            // reads it there instead of taking it as a parameter.
            coverThreshold = coverRatio;

            Rect rect = new Rect();
            boolean ret = view.getGlobalVisibleRect(rect);
            boolean perTotalHeightVisible = ((rect.bottom - rect.top) >= view.getMeasuredHeight());
            boolean perTotalWidthVisible = ((rect.right - rect.left) >= view.getMeasuredWidth());
            // The measured size added to the visible left and top edges must fit within the screen
            // size from ScreenUtils, so a view running past the right or bottom edge fails even
            // when partial visibility is allowed.
            boolean overRight = view.getMeasuredWidth() + rect.left > ScreenUtils.getScreenWidth(view.getContext());
            boolean overBottom = view.getMeasuredHeight() + rect.top > ScreenUtils.getScreenHeight(view.getContext());

            if (!ret || overRight || overBottom || (!allowPartial && (!perTotalHeightVisible || !perTotalWidthVisible))) {
                JSONObject abnormalJson = new JSONObject();
                abnormalJson.put("part_visible", ret);
                abnormalJson.put("total_height_visible", perTotalHeightVisible);
                abnormalJson.put("total_width_visible", perTotalWidthVisible);
                params.put("view_abnormal_info", abnormalJson);
                return false;
            }

            Rect hitRect = new Rect();
            view.getGlobalVisibleRect(hitRect);
            View currentView = view;
            // Climbs one ancestor per pass until the parent is no longer a ViewGroup, checking
            // siblings at each level against the ad's global visible rectangle.
            while (currentView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) currentView.getParent();
                if (parent.getVisibility() != View.VISIBLE) {
                    JSONObject abnormalJson = new JSONObject();
                    abnormalJson.put("current_parent", parent.toString());
                    abnormalJson.put("current_parent_visible", parent.getVisibility()); // 不可见
                    params.put("view_abnormal_info", abnormalJson);
                    return false;
                }
                boolean siblingResult = checkSiblingsVisible(currentView, parent, hitRect, params);
                if (!siblingResult) {
                    return false;
                }
                currentView = parent;
            }
        } catch (Exception e) {
        }
        // Reached when no check failed, and also after any exception in the try, such as a
        // JSONException escaping checkViewCovered through @SneakyThrows.
        return true;
    }

    private static boolean checkSiblingsVisible(View view, ViewGroup parent, Rect adViewRect, JSONObject params) {

        int indexPoint = -1;
        boolean curParentCoverResult = true;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == view) {
                indexPoint = i;
                continue;
            }

            // Children before the ad view are skipped because in the default drawing order they
            // lie beneath it; each visible later child is tested itself and then through all its
            // visible descendants.
            if (indexPoint == -1) {//在自己之前出现的view，可以不考虑
                continue;
            }


            View v = parent.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {

                curParentCoverResult = checkViewCovered(v, adViewRect, params);
                if (!curParentCoverResult) {
                    return false;
                }


                if (v instanceof ViewGroup) {
                    if (((ViewGroup) v).getChildCount() > 0) {
                        curParentCoverResult = checkChildrenCover((ViewGroup) v, adViewRect, params);
                        if (!curParentCoverResult) {
                            return false;
                        }

                    }
                }


            }


        }

        return true;
    }


    /**
     * Recurses depth-first through visible children only, so a hidden ViewGroup's whole subtree is
     * ignored, and stops at the first descendant that covers the ad.
     */
    private static boolean checkChildrenCover(ViewGroup group, Rect adViewRect, JSONObject params) {

        boolean curParentCoverResult = true;

        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {

                curParentCoverResult = checkViewCovered(v, adViewRect, params);
                if (!curParentCoverResult) {
                    return false;
                }
                if (v instanceof ViewGroup) {
                    if (((ViewGroup) v).getChildCount() > 0) {
                        curParentCoverResult = checkChildrenCover((ViewGroup) v, adViewRect, params);
                        if (!curParentCoverResult) {
                            return false;
                        }

                    }
                }

            }

        }

        return true;
    }


    @SneakyThrows
    private static boolean checkViewCovered(View v, Rect adViewRect, JSONObject params) {


        Rect viewRect = new Rect();
        v.getGlobalVisibleRect(viewRect);

        // With the ad at (0,0,100,100) the total area is 10000; a view at (0,0,100,60) overlaps
        // 6000, giving 0.6, which counts as covering at the default threshold of 0.5.
        float totalArea = (adViewRect.right - adViewRect.left) * (adViewRect.bottom - adViewRect.top);
        float coverArea = intersectionArea(adViewRect, viewRect);

        float coverAreaPresent = coverArea / totalArea;
        Drawable drawable = v.getBackground();

        boolean isCoverd = Rect.intersects(adViewRect, viewRect) && coverAreaPresent >= coverThreshold;
        if (isCoverd) {
            // A covering view with no background, or with a ColorDrawable whose color is 0, counts
            // as see-through, so a bare container passes; its children are still tested by the
            // callers.
            if (drawable == null) {
                AdLog.log("is cover. but drawable is null");
                return true;
            } else if (drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getColor() == 0) {
                AdLog.log("is cover. but drawable is transparent");
                return true;
            } else {
                JSONObject abnormalJson = new JSONObject();
                abnormalJson.put("cover_view_area_present", coverAreaPresent);
                params.put("view_abnormal_info", abnormalJson);
                return false;
            }
        }


        return true;
    }


    /**
     * Overlap is clamped at zero on each axis, so disjoint rectangles give 0; (0,0,100,100) and
     * (50,80,200,300) overlap 50 by 20, or 1000.
     */
    private static int intersectionArea(Rect r1, Rect r2) {
        int top = Math.max(r1.top, r2.top);
        int bottom = Math.min(r1.bottom, r2.bottom);
        int left = Math.max(r2.left, r1.left);
        int right = Math.min(r1.right, r2.right);
        int width = Math.max(0, right - left);
        int height = Math.max(0, bottom - top);
        return width * height;
    }

}
