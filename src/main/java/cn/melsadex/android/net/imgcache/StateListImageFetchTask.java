/*
 * Collects one state array per URL, kept in step with the inherited urls list, and turns the
 * loaded images into a single drawable for those states.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 按View状态加载多张图片，组合为{@link StateListDrawable}。
 * 状态按添加顺序匹配，所以空状态(默认图片)应最后添加。
 */
public class StateListImageFetchTask extends BaseImageFetchTask {
    protected final List<int[]> states = new ArrayList<int[]>();

    public StateListImageFetchTask() {
    }

    @Override
    public void addStateUrl(int[] states, String url) {
        // null becomes an empty array, which StateListDrawable matches in any state.
        this.states.add(states == null ? new int[0] : states);
        urls.add(url);
    }

    @Override
    public Drawable createDrawable(Resources res, List<ImageData> images) {
        // A lone image for the empty state needs no state list, so the base class's drawable is
        // used.
        if (images.size() == 1 && states.get(0).length == 0) {
            return super.createDrawable(res, images);
        }
        StateListDrawable sld = new StateListDrawable();
        for (int i = 0; i < images.size(); i++) {
            sld.addState(states.get(i), ImageWorker.createDrawable(res, images.get(i), getBitmapDensity()));
        }
        return sld;
    }
}
