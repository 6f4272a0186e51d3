/*
 * Rescales an Android Resources object so that the screen's longer side spans a fixed number of
 * density-independent pixels, and provides reflection helpers that find fields, methods and
 * constructors up the class chain. Both scaling methods use the same arithmetic: the design width
 * divided into the longer pixel side gives a target density. The ratio of the current density to
 * that target is the delta. When the delta falls outside a 12% band, the DisplayMetrics densities
 * are divided by it and the Configuration dp sizes are multiplied by it, in place, before
 * updateConfiguration. fakeScreenSWDP also publishes the delta to SharedImageFetcher and the new
 * density to SysUtils. hookContext reads that delta to decide whether to wrap the context.
 */
package com.melsadex.join.homed.stb;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DisplayMetricsUtil {
    static final String TAG = DisplayMetricsUtil.class.getSimpleName();

    /**
     * Starts at the instance's runtime class and walks up through superclasses. The first class
     * that declares the name wins, so a subclass field that shadows a superclass field of the same
     * name is the one returned. The field is made accessible before it is returned. A null
     * instance fails on getClass, and a name found nowhere throws NoSuchFieldException.
     */
    public static Field findField(Object instance, String name)
            throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
                .getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                // ignore and search next
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in "
                + instance.getClass());
    }

    /**
     * Runs the same superclass walk as the instance overload but starts from a given class, so it
     * can be used without an instance, for example for static fields.
     */
    public static Field findField(Class<?> originClazz, String name)
            throws NoSuchFieldException {
        for (Class<?> clazz = originClazz; clazz != null; clazz = clazz
                .getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                // ignore and search next
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in "
                + originClazz);
    }
    
    /**
     * getDeclaredMethod needs the parameter types to match exactly, so a method declared with a
     * supertype parameter is not found. Only superclasses are searched, not interfaces. The
     * starting class is saved in origin because the loop reassigns clazz, and the exception
     * message needs it.
     */
    public static Method findMethod(Class<?> clazz, String name,
            Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> origin = clazz;
        while (clazz != null) {
            try {
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (NoSuchMethodException e) {
                // ignore and search next
            }

            clazz = clazz.getSuperclass();
        }

        throw new NoSuchMethodException("Method " + name + " with parameters "
                + Arrays.asList(parameterTypes) + " not found in " + origin);
    }

    /**
     * Because the search climbs superclasses, the returned constructor may belong to an ancestor,
     * and calling it builds an instance of that ancestor rather than of the instance's own class.
     */
    public static Constructor<?> findConstructor(Object instance,
            Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
                .getSuperclass()) {
            try {
                Constructor<?> ctor = clazz.getDeclaredConstructor(parameterTypes);

                if (!ctor.isAccessible()) {
                    ctor.setAccessible(true);
                }

                return ctor;
            } catch (NoSuchMethodException e) {
                // ignore and search next
            }
        }

        throw new NoSuchMethodException("Constructor with parameters "
                + Arrays.asList(parameterTypes) + " not found in "
                + instance.getClass());
    }

    public static void setField(Object instance, String name, Object val)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(instance, name);
        // Field.set unboxes for primitive fields. For example, the boxed Float passed by
        // fakeScreenSWDP is stored into a float field; a value of the wrong type throws
        // IllegalArgumentException.
        field.set(instance, val);
    }

    public static Context hookContext(Context context) {
        Log.d(TAG, "hookContext " + context);
        // This call also rescales the resources of the passed context in place, so the original
        // context changes even when it is returned unwrapped.
        Configuration config = fakeScreenSWDP(context, 1280);
        Log.d(TAG, "hookContext delta = " + SharedImageFetcher.sDensityDelta);
        // sDensityDelta is a shared static, so a value of 1.0 means that neither this call nor an
        // earlier one applied a rescale. createConfigurationContext exists only from API 17.
        if (Build.VERSION.SDK_INT >= 17 && SharedImageFetcher.sDensityDelta != 1.0f) {
            Context ctx = context.createConfigurationContext(config);
            // The new context's resources are pushed the adjusted configuration again, together
            // with the original context's already rescaled DisplayMetrics, so that both contexts
            // report the same density.
            ctx.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
            Configuration conf = ctx.getResources().getConfiguration();
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            Log.i(TAG, "hookContext swdp=" + conf.screenWidthDp + ", shdp = " + conf.screenHeightDp + ", dpi=" + conf.densityDpi + ", dm=" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.density);
            return ctx;
        }
        return context;
    }

    /**
     * 对资源管理器的一些内部参数进行强制设置
     *
     * @param res
     * @param sw     设计稿宽度
     */
    public static Resources ensureDensity(Resources res, int sw) {
        Configuration conf;
        DisplayMetrics dm;

        dm = res.getDisplayMetrics();

        // Taking the longer side makes the result the same in portrait and landscape. Example: at
        // 1920x1080 with sw 1280, the target density is 1920/1280 = 1.5. A current density of 2.0
        // gives a delta of 2.0/1.5 ≈ 1.33.
        int sWidth = Math.max(dm.widthPixels, dm.heightPixels);
        float density = sWidth / (float) sw;
        float delta = dm.density / density;
        // Deltas between 0.88 and 1.12 leave the resources untouched. With the 1.33 example,
        // density becomes 1.5, and the dp sizes grow by a third, for example 960dp to 1280dp.
        if (delta > 1.12f || delta < 0.88f) {
            conf = res.getConfiguration();
            dm.density /= delta;
            // The compound assignment divides as float and casts back to int, so the dpi is
            // truncated toward zero.
            dm.densityDpi /= delta;
            dm.scaledDensity /= delta;
            // Configuration.densityDpi exists only above JELLY_BEAN, that is from API 17, so older
            // systems keep only the DisplayMetrics changes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                conf.densityDpi /= delta;
            }

            // dp sizes are pixels divided by density, so dividing the density by delta means
            // multiplying each dp size by delta. The int fields are truncated in the same way as
            // the dpi.
            conf.screenHeightDp *= delta;
            conf.screenWidthDp *= delta;
            conf.smallestScreenWidthDp *= delta;

            res.updateConfiguration(conf, dm);
        }
        return res;
    }

    /**
     * Returns the resources' own Configuration object, adjusted in place when the delta is outside
     * the band and unchanged otherwise. Callers therefore share, and can further mutate, the live
     * configuration.
     */
    public static Configuration fakeScreenSWDP(Context context, int sw) {
        Log.d(TAG, "fake resource = " + context.getResources() + ", context=" + context);
        Log.v(TAG, "asset = " + context.getResources().getAssets());
        Configuration conf = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int sWidth = Math.max(dm.widthPixels, dm.heightPixels);
        float density = sWidth / (float) sw;
        float delta = dm.density / density;
        Log.d(TAG, "fake sw=" + sw + ", sWidth = " + sWidth + ", density=" + density + ", delta=" + delta + ", dm=" + dm.widthPixels + "x" + dm.heightPixels);
        Log.v(TAG, "fake dm=" + dm);

        // The system's original LCD density is read once, while originDensity is still 0.
        // Integer.parseInt throws NumberFormatException if the property is not numeric.
        if (StbApp.originDensity == 0) {
            String origDensity = SystemProperties.get("ro.sf.lcd_density");
            if (!TextUtils.isEmpty(origDensity)) {
                StbApp.originDensity = Integer.parseInt(origDensity);
                Log.i(TAG, "fake sw originDensity = " + StbApp.originDensity);
            }
        }
        
        if (delta > 1.12f || delta < 0.88f) {
            dm.density /= delta;
            dm.densityDpi /= delta;
            dm.scaledDensity /= delta;
            // From API 19 the DisplayMetrics noncompat fields are overwritten through reflection
            // to match the new values. Any failure is only logged and the rescale continues.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    setField(dm, "noncompatDensity", dm.density);
                    setField(dm, "noncompatDensityDpi", dm.densityDpi);
                    setField(dm, "noncompatScaledDensity", dm.scaledDensity);
                } catch (Exception e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                conf.densityDpi /= delta;
            }

            conf.screenHeightDp *= delta;
            conf.screenWidthDp *= delta;
            conf.smallestScreenWidthDp *= delta;
            Log.i(TAG, "fake swdp=" + conf.smallestScreenWidthDp + "dp, density=" + dm.density);
            context.getResources().updateConfiguration(conf, dm);
            // Publishing the delta and the density lets image loading and other code scale
            // consistently. hookContext relies on this delta being different from 1.0.
            SharedImageFetcher.sDensityDelta = delta;
            SysUtils.setDensity(dm.density);
        }
        return conf;
    }

}
