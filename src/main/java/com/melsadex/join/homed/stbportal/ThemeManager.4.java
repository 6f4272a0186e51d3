package com.melsadex.join.homed.stbportal;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.RefCountDrawable;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.ResUtils;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThemeManager {

    public static class ScoreColor {

        public int score;
        public String color;
        public static final int SERIALIZER_VER = 0;

        /**
         * Fields are read in exactly the order they are written, the int before the string.
         * Changing the layout breaks data already serialized under version 0.
         */
        public static final ObjectSerializer<ScoreColor> SERIALIZER = new ObjectSerializer<ScoreColor>(
                SERIALIZER_VER) {
            @Override
            protected void serializeObject(SerializationContext context,
                                           SerializerOutput destination, ScoreColor object)
                    throws IOException {
                destination.writeInt(object.score);
                destination.writeString(object.color);
            }

            @Override
            protected ScoreColor deserializeObject(
                    SerializationContext context, SerializerInput source,
                    int objectVersion) throws IOException,
                    ClassNotFoundException {
                ScoreColor obj = new ScoreColor();
                obj.score = source.readInt();
                obj.color = source.readString();
                return obj;
            }

        };

    }

    /**
     * Implements IDrawableHost so that asynchronous loads can deliver drawables into focusMap by
     * key.
     */
    public static class Theme implements IDrawableHost {

        public Map<String, ImageItem> imgFiles;

        public Map<String, ImageItem> focusFiles;


        public Map<String, GradientItem> gradientDrawables;
        public int primarySelectedColor = 654311423;
        public Map<String, SPDetailsConfig> spDetailsConfigMap;

        public Map<String, List<ScoreColor>> levelColorMap;

        public Map<String, TextIconItem> textIcons;

        public Map<String, Integer> textSizeMap;

        public final String id;


        public int primaryFocusColor;

        public int primaryTextColor;
        public int primaryTextFocusColor;
        public int primaryTextHighlightColor = ThemeManager.parseColor("#ffb400");

        public int posterFocusColor;
        public String primaryFocusGradient;
        public String primarySelectedGradient;
        public String posterFocusGradient;
        public static Map<String, WeakReference<Drawable>> iconCache = new HashMap<String, WeakReference<Drawable>>();
        public int commonItemBgColor = 654311423;

        /**
         * Transient, so runtime drawables are never written out with the theme's configuration.
         */
        public transient Map<String, Drawable> focusMap = new ConcurrentHashMap<String, Drawable>();
        public Map<String, String> entryRouterConfig;
        public Map<String, PortalColumnConfig> portalColumnConfigMap = new HashMap<String, PortalColumnConfig>();
        public Map<String, ImageItem> providerIconMap;
        public Map<String, ImageItem> providerIconDetailsMap;
        public boolean _forceImageFocus = false;

        /**
         * Synchronously gets the drawable of an image item, only when it is cached or local.
         */
        public android.graphics.drawable.Drawable syncGetImageItem(ImageItem imageItem) {
            Drawable drawable = null;
            ImageFetcher fetcher = sImageFetcher;

            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imageItem.url);
            imageItem.setTaskDensity(task);

            File cacheFile = fileCacheManager.getCacheFile(imageItem.url);
            // A zero-length cache file is treated as absent.
            if ((cacheFile != null && cacheFile.length() > 0) || isLocalFile(imageItem.url)) {
                // 同步快速加载
                drawable = fetcher.syncloadDrawable(task, null);
            }
            if (drawable == null) {
                Log.d(TAG, "syncGetImageItem failed for " + imageItem.url);
            }
            return drawable;
        }

        /**
         * Keys are tried in order. A local url is returned as the url itself with its scheme,
         * while a cached remote image is returned as an absolute file path. Null keys or no hit
         * give null.
         */
        public String getImgCacheFile(String... keys) {
            if (keys == null) {
                return null;
            }
            for (String key : keys) {
                ImageItem item = getImgFile(key);
                if (item != null) {
                    if (isLocalFile(item.url)) {
                        return item.url;
                    }
                    File f = fileCacheManager.getCacheFile(item.url);
                    if (f != null && f.length() > 0) {
                        return f.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        private boolean isLocalFile(String url) {
            return TextUtils.isEmpty(url) ? false : (url.startsWith("file://") || url.startsWith("asset://"));
        }

        /**
         * Loads synchronously only when tryfastload is set and a non-empty cache file exists;
         * otherwise the load is asynchronous. Unlike syncGetImageItem, local urls are not
         * fast-loaded here. A null fetcher means the shared sImageFetcher.
         */
        public void setImageItem(ImageItem imageItem, IDrawableHost host, String viewtype, ImageFetcher fetcher, boolean tryfastload) {
            if (fetcher == null) {
                fetcher = sImageFetcher;
            }
            // The fetcher may be shared, so the external file cache is set again before every
            // task.
            fetcher.setExternalFileCache(fileCacheManager);

            BaseImageFetchTask task = fetcher.getBaseTask(imageItem.url);

            task.setDrawableHostType(viewtype);
            imageItem.setTaskDensity(task);
            // check file exists
            final File cacheFile = tryfastload ? fileCacheManager.getCacheFile(imageItem.url) : null;
            if (cacheFile != null && cacheFile.length() > 0) {
                // 同步快速加载
                fetcher.syncloadDrawable(task, host);
            } else {
                fetcher.loadDrawable(task, host);
            }
        }

        public ImageItem getFirstImgFile(String... keys) {
            for (String key : keys) {
                ImageItem item = getImgFile(key);
                if (item != null) {
                    return item;
                }
            }
            return null;
        }

        public ImageItem getImgFile(String key) {
            // containsKey is used so that a key mapped to null in imgFiles returns null and does
            // not fall through to focusFiles.
            if (imgFiles != null && imgFiles.containsKey(key)) {
                return imgFiles.get(key);
            }
            if (focusFiles != null) {
                return focusFiles.get(key);
            }
            return null;
        }

        public Rect getImgMargin(String key, Rect defaultPadding) {
            ImageItem item = this.getImgFile(key);
            if (item != null && item.margin != null) {
                return item.margin;
            }
            return defaultPadding;
        }

        /**
         * Serves a drawable from the static weak cache keyed by url, loading it synchronously on a
         * miss. A RefCountDrawable whose retain() fails is treated as a miss and reloaded. Only
         * the freshly loaded instance is cached and handed out as is; every cache hit returns a
         * new instance, so callers never share bounds or state.
         */
        public Drawable syncGetCachedDrawable(ImageItem imageItem) {
            Drawable icon = null;
            WeakReference<Drawable> ref = iconCache.get(imageItem.url);
            if ((ref != null && (icon = ref.get()) != null)) {
                if (icon instanceof RefCountDrawable) {
                    if (!((RefCountDrawable) icon).retain()) {
                        icon = null;
                    }
                }
            }
            if (icon == null) {
                icon = syncGetImageItem(imageItem);
                if (icon != null) {
                    iconCache.put(imageItem.url,
                            new WeakReference<Drawable>(icon));
                }
            } else if (icon instanceof RefCountDrawable) {
                // The retain taken on the cached instance above is only a guard against it being
                // released meanwhile. It is handed back once the copy holds its own retain.
                RefCountDrawable old = (RefCountDrawable) icon;
                icon = ((RefCountDrawable) icon).newDrawable(this.getResources());
                ((RefCountDrawable) icon).retain();
                old.release();
            } else {
                Drawable.ConstantState cs = icon.getConstantState();
                // Without a ConstantState no copy can be made, so this loads again and leaves the
                // cache entry unchanged.
                if (cs == null) {
                    return syncGetImageItem(imageItem);
                }
                icon = cs.newDrawable(getResources());
            }
            return icon;
        }


        public void loadDrawable(IDrawableHost host, ImageItem imgi, ImageFetcher fetcher) {
            loadDrawable(host, null, imgi, fetcher);
        }

        public void loadDrawable(IDrawableHost host, String type, ImageItem imgi, ImageFetcher fetcher) {
            loadDrawable(host, type, imgi, fetcher, null);
        }

        public void loadDrawable(IDrawableHost host, String type, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            BaseImageFetchTask task = getDrawableTask(type, imgi, fetcher, listener);
            fetcher.loadDrawable(task, host);
        }


        public BaseImageFetchTask getDrawableTask(String viewtype, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imgi.url);
            task.setDrawableHostType(viewtype);
            imgi.setTaskDensity(task);
            if (listener != null) {
                task.setListener(listener);
            }
            return task;
        }


        public void loadImage(View imageView, ImageItem imgi, ImageFetcher fetcher) {
            loadImage(imageView, imgi, fetcher, null);
        }

        public void loadImage(View imageView, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            Log.d(TAG, "loadImage url=" + imgi.url + ", into " + imageView);
            BaseImageFetchTask task = getImageTask(imageView, imgi, fetcher, listener);
            fetcher.loadImage(task, imageView);
        }


        public BaseImageFetchTask getImageTask(View imageView, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imgi.url);
            // Only ImgAdView2 targets keep their existing bitmap during the load.
            if (imageView instanceof ImgAdView2) {
                task.keepExistBitmap = true;
            }
            if (listener != null) {
                task.setListener(listener);
            }
            imgi.setTaskDensity(task);
            return task;
        }

        public Theme(String id) {
            this.id = id;
        }

        @Override
        public void setDrawable(String key, Drawable d) {
            focusMap.put(key, d);
        }

        @Override
        public Drawable getDrawable(String key) {
            return focusMap.get(key);
        }

        @Override
        public Resources getResources() {
            return StbApp.sApp.getResources();
        }


        /**
         * Reads only focusFiles, unlike getImgMargin, which checks imgFiles first.
         */
        public Rect getFocusPadding(String key) {
            if (focusFiles != null) {
                ImageItem item = focusFiles.get(key);
                if (item != null) {
                    return item.margin;
                }
            }
            return null;
        }


        public boolean isImageFocus() {
            // A "main" focus image switches the theme to image-based focus unless _forceImageFocus
            // already does.
            return _forceImageFocus || (focusFiles != null && focusFiles.containsKey("main"));
        }

        public android.graphics.drawable.Drawable getFocusDrawable(String key) {
            Drawable drawable = getDrawable(key);
            // An AsyncDrawable that is no longer running is taken as a failed load and is
            // reloaded. What focusMap holds after the reload is returned, which may again be a
            // placeholder that is still loading.
            if (drawable instanceof ImageWorker.AsyncDrawable && !((ImageWorker.AsyncDrawable) drawable).isRunning()) {
                if (focusFiles != null) {
                    ImageItem fm = focusFiles.get(key);
                    if (fm != null) {
                        Log.d(TAG, "try to reload failed focus drawable type = " + key);
                        loadFocusImageItem(fm, key);
                        return focusMap.get(key);
                    }
                }
            }
            // Falls back to the shared gradient only when nothing was ever stored for this key.
            if (drawable == null) {
                drawable = ResUtils.getGradientDrawable(key);
            }
            return drawable;
        }

        public android.graphics.drawable.Drawable getGradientDrawable(String key) {
            return getGradientDrawable(key, 0);
        }

        public GradientItem getGradientItem(String key) {
            if (this.gradientDrawables != null) {
                return gradientDrawables.get(key);
            }
            return null;
        }

        public android.graphics.drawable.Drawable getGradientDrawable(String key, float cornerRadius) {
            if (this.gradientDrawables != null && key != null) {
                GradientItem gi = this.gradientDrawables.get(key);
                if (gi != null) {
                    return gi.toDrawable(cornerRadius);
                }
            }
            return null;
        }


        /**
         * The extra transparent layer is added only when withClickColor is set.
         */
        public android.graphics.drawable.Drawable getStateListBgDrawable(float cornerRadius, boolean withClickColor) {
            if (withClickColor) {
                return ResUtils.getDrawableList(
                        getPrimaryFocusDrawable(cornerRadius),
                        StaticResources.buildRoundRect(commonItemBgColor, cornerRadius),
                        new ColorDrawable(0));
            }
            return ResUtils.getDrawableList(
                    getPrimaryFocusDrawable(cornerRadius),
                    StaticResources.buildRoundRect(commonItemBgColor, cornerRadius));
        }

        /**
         * With highlight the highlight color takes the slot of the selected color; the focus and
         * normal text colors stay the same.
         */
        public ColorStateList getTextColorList(boolean withHighlight) {
            return ResUtils.getColorList(
                    this.primaryTextFocusColor,
                    withHighlight ? this.primaryTextHighlightColor : this.primarySelectedColor,
                    this.primaryTextColor
            );
        }


        public Drawable getPosterFocusDrawable(float cornerRadius) {
            return getGradientDrawable(this.posterFocusColor, cornerRadius, this.posterFocusGradient);
        }

        public Drawable getPrimaryFocusDrawable(float cornerRadius) {
            return getGradientDrawable(this.primaryFocusColor, cornerRadius, this.primaryFocusGradient);
        }

        public Drawable getPrimaryFocusDrawable(float cornerRadius, String key) {
            // The caller's key is tried before the theme-wide focus gradient.
            return getGradientDrawable(this.primaryFocusColor, cornerRadius, key, this.primaryFocusGradient);
        }

        /**
         * Tries the gradient keys in order and uses the first that resolves; null keys resolve to
         * nothing and are skipped. Never returns null: a rounded rect is built when cornerRadius
         * is above zero, and a plain ColorDrawable otherwise.
         */
        public Drawable getGradientDrawable(int backgroundColor, float cornerRadius, String... gradients) {
            Drawable gradientDrawable = null;
            if (gradients != null) {
                for (String key :
                        gradients) {
                    if ((gradientDrawable = getGradientDrawable(key, cornerRadius)) != null) {
                        break;
                    }
                }
            }
            if (gradientDrawable == null) {
                if (cornerRadius > 0) {
                    gradientDrawable = StaticResources.buildRoundRect(backgroundColor, cornerRadius);
                } else {
                    gradientDrawable = new ColorDrawable(backgroundColor);
                }
            }
            return gradientDrawable;
        }

        public Drawable getPrimarySelectedDrawable(float cornerRadius) {
            return getGradientDrawable(this.primarySelectedColor, cornerRadius, this.primarySelectedGradient);
        }

        public Drawable getPrimarySelectedDrawable(float cornerRadius, String key) {
            return getGradientDrawable(this.primarySelectedColor, cornerRadius, key, this.primarySelectedGradient);
        }

        public Drawable getTextIcon(String id) {
            if (textIcons != null) {
                TextIconItem tii = textIcons.get(id);
                if (tii != null) {
                    return tii.toDrawable(this);
                }
            }
            return null;
        }

        public Integer getTextSize(String key) {
            return this.textSizeMap != null ? this.textSizeMap.get(key) : null;
        }

        /**
         * Font entries live in the same maps as images and are found through getImgFile.
         */
        public Typeface getFont(String key) {
            return ThemeManager.getFont(this.getImgFile(key));
        }

        /**
         * Returns the color of the first entry whose score is at or below the given score, so
         * entries must be ordered from highest to lowest score. With [90, 60, 0] a score of 75
         * gives the color for 60; in ascending order the first entry would win for every score.
         * Gives null for an unknown key or when no entry matches.
         */
        public String getLevelColor(String key, int score) {
            if (levelColorMap != null) {
                List<ScoreColor> sl = levelColorMap.get(key);
                if (sl == null) {
                    return null;
                }
                for (ScoreColor sc : sl) {
                    if (score >= sc.score) {
                        return sc.color;
                    }
                }
                return null;
            }
            return null;
        }

        public ImageItem getImageItem(String viewtype) {
            // focusFiles must be non-null here; there is no null check.
            return focusFiles.get(viewtype);
        }

        public PortalColumnConfig getColumnConfig(ProgramType pt) {
            if (portalColumnConfigMap != null) {
                // A per-column entry keyed "ID" plus the type id takes priority; id 1001 looks up
                // "ID1001" before the labelPosition key such as "2".
                PortalColumnConfig pcc = portalColumnConfigMap.get("ID" + pt.id);
                if (pcc == null) {
                    pcc = portalColumnConfigMap.get(String.valueOf(pt.labelPosition));
                }
                return pcc;
            }
            return null;
        }

        public PortalColumnConfig getColumnConfig(String key) {
            if (portalColumnConfigMap != null) {
                return portalColumnConfigMap.get(key);
            }
            return null;
        }

        public String getIntentForEntry(String key) {
            if (entryRouterConfig != null) {
                return entryRouterConfig.get(key);
            }
            return null;
        }

        public ImageItem getProviderIcon(String provider) {
            // An empty map is treated the same as no map.
            if (providerIconMap != null && providerIconMap.size() > 0) {
                return providerIconMap.get(provider);
            }
            return null;
        }

        public ImageItem getDetailsProviderIcon(String provider) {
            if (providerIconDetailsMap != null && providerIconDetailsMap.size() > 0) {
                return providerIconDetailsMap.get(provider);
            }
            return null;
        }


        public String getIntentForSp(String spname, String contentUrl,
                                     String contentName, String cpid) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig.getIntentFor(contentUrl, contentName, cpid);
                }
            }
            return null;
        }

        public String getIntentForSp_hunan(String spname, String contentUrl, String o_contentUrl,
                                           String contentName, String o_contentName, String cpid, String contentid, String preview, String extra) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    // operator hook may supply the intent; otherwise fall back to the config's template
                    Object result = StbApp.sApp.mOpApp.commonOp(114,
                            detailsConfig, contentUrl, o_contentUrl, contentName, o_contentName, cpid, contentid, preview, extra);
                    // Any non-String result, including null, falls back to the config's template.
                    if (result instanceof String) {
                        return (String) result;
                    }
                    return detailsConfig.getIntentFor_hunan(contentUrl, o_contentUrl, contentName, o_contentName, cpid, contentid, preview, extra);
                }
            }
            return null;
        }

        public SPDetailsConfig getDetailForSp(String spname) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig;
                }
            }
            return null;
        }

        /**
         * Returns the config's install_intent as is; intent and contentUrl are not used.
         */
        public String getInstallIntentForSp(String spname, String intent, String contentUrl) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig.install_intent;
                }
            }
            return null;
        }


    }

    static final String TAG = ThemeManager.class.getSimpleName();
    /**
     * Both are shared by every Theme and must be set before any image method runs, otherwise they
     * throw NullPointerException.
     */
    public static ImageFetcher sImageFetcher;
    public static FileCacheManager fileCacheManager;


}
