/*
 * Keeps drawables in a HashMap keyed by type string, next to the Resources given at construction;
 * setDrawable replaces any earlier drawable of the same type, and getDrawable returns null for a
 * type never set.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class BaseDrawableHost implements IDrawableHost {

    protected Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();
    
    protected Resources res;
    
    public BaseDrawableHost(Resources res) {
        this.res = res;
    }
    
    @Override
    public Drawable getDrawable(String type) {
        return drawableMap.get(type);
    }

    @Override
    public void setDrawable(String type, Drawable drawable) {
        drawableMap.put(type, drawable);
    }

    @Override
    public Resources getResources() {
        return res;
    }

}
