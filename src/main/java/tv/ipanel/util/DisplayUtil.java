/*
 * Lets a Context be rescaled so the longer screen side spans a fixed number of dp, plus reflection
 * helpers used for that. hookContext calls fakeScreenSWDP, which changes the given Context's own
 * DisplayMetrics and Configuration in place when the density is far enough off. It then records
 * the ratio in the static sDensityDelta, which hookContext reads to decide whether to return a new
 * configuration context. The find helpers walk from a class up through its superclasses. Each
 * returns the first declared match, made accessible, and throws when no class in the chain
 * declares it.
 */
package tv.ipanel.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DisplayUtil {
    static final String TAG = DisplayUtil.class.getSimpleName();
    /**
     * Ratio between the real and the rescaled density; stays 1 until fakeScreenSWDP rescales.
     */
    public static float sDensityDelta = 1;
    public static float sDensity;
    /**
     * Zero means not yet read; filled once from the lcd density system property.
     */
    public static int sOriginDensity = 0;

    /**
     * Starts at the runtime class, so private fields of superclasses are found too; a field
     * redeclared in a subclass shadows the superclass one.
     */
    public static Field findField(Object object, String field) throws NoSuchFieldException {
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field f = clazz.getDeclaredField(field);
                if (!f.isAccessible()) f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException("Field " + field + " not found in " + object.getClass());
    }

    public static Field findField(Class<?> origin, String field) throws NoSuchFieldException {
        for (Class<?> clazz = origin; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field f = clazz.getDeclaredField(field);
                if (!f.isAccessible()) f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException("Field " + field + " not found in " + origin);
    }

    /**
     * Parameter types must match the declared ones exactly, as getDeclaredMethod requires;
     * overloads are not resolved.
     */
    public static Method findMethod(Class<?> origin, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> clazz = origin; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method m = clazz.getDeclaredMethod(name, parameterTypes);
                if (!m.isAccessible()) m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.asList(parameterTypes) + " not found in " + origin);
    }

    public static Constructor<?> findConstructor(Object object, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
                if (!constructor.isAccessible()) constructor.setAccessible(true);
                return constructor;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException("Constructor with parameters " + Arrays.asList(parameterTypes) + " not found in " + object.getClass());
    }

    public static void setField(Object o, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        Field f = findField(o, name);
        f.set(o, value);
    }

    public static Context hookContext(Context base) {
        Log.d(TAG, "hookContext " + base);
        // Mutates base's own Resources before any new context exists, so base is rescaled even
        // when it is returned unchanged.
        Configuration configuration = fakeScreenSWDP(base, 1280);
        Log.d(TAG, "hookContext delta = " + sDensityDelta);
        if (Build.VERSION.SDK_INT >= 17 && sDensityDelta != 1.0f) {
            Context context = base.createConfigurationContext(configuration);
            // The new context gets base's display metrics, which fakeScreenSWDP has already
            // rescaled.
            context.getResources().updateConfiguration(configuration, base.getResources().getDisplayMetrics());
            Configuration conf = context.getResources().getConfiguration();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Log.d(TAG, "hookContext swdp=" + conf.screenWidthDp + ", shdp = " + conf.screenHeightDp + ", dpi=" + conf.densityDpi + ", dm=" + metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.density);
            return context;
        }
        return base;
    }

    // Rescales the display metrics so that the longer screen side spans defaultWidth dp.
    public static Configuration fakeScreenSWDP(Context context, int defaultWidth) {
        Log.d(TAG, "fake resource = " + context.getResources() + ", context=" + context);
        Log.d(TAG, "asset = " + context.getResources().getAssets());
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the longer side, so the result is the same in portrait and landscape.
        int sWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Example: 1920x1080 at density 3.0 gives 1920/1280 = 1.5 and delta = 3.0/1.5 = 2.0.
        float density = ((float) sWidth) / ((float) defaultWidth);
        float delta = metrics.density / density;
        Log.d(TAG, "fake sw=" + defaultWidth + ", sWidth = " + sWidth + ", density=" + density + ", delta=" + delta + ", dm=" + metrics.widthPixels + "x" + metrics.heightPixels);
        Log.d(TAG, "fake dm=" + metrics);
        if (sOriginDensity == 0) {
            // A non-numeric property value would make parseInt throw out of this method.
            String odpi = EnvUtils.getSystemProperty("ro.sf.lcd_density");
            if (!TextUtils.isEmpty(odpi)) {
                sOriginDensity = Integer.parseInt(odpi);
                Log.d(TAG, "fake sw originDensity = " + sOriginDensity);
            }
        }
        // Rescales only when the density is more than about 12% off the target; within that band
        // metrics and configuration stay untouched.
        if (delta > 1.12f || delta < 0.88f) {
            metrics.density /= delta;
            // Compound assignment truncates the int result: 480 /= 2.0 gives 240.
            metrics.densityDpi /= delta;
            metrics.scaledDensity /= delta;
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    // Reflection failures are logged and ignored, so the public density fields are
                    // still changed.
                    setField(metrics, "noncompatDensity", metrics.density);
                    setField(metrics, "noncompatDensityDpi", metrics.densityDpi);
                    setField(metrics, "noncompatScaledDensity", metrics.scaledDensity);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            // Configuration.densityDpi exists only from API 17.
            if (Build.VERSION.SDK_INT > 16) {
                configuration.densityDpi /= delta;
            }
            // Dp sizes grow by delta: 640 dp wide at density 3.0 becomes 1280 dp, matching the
            // target.
            configuration.screenHeightDp *= delta;
            configuration.screenWidthDp *= delta;
            configuration.smallestScreenWidthDp *= delta;
            Log.d(TAG, "fake swdp=" + configuration.smallestScreenWidthDp + "dp, density=" + metrics.density);
            context.getResources().updateConfiguration(configuration, metrics);
            sDensityDelta = delta;
            LayoutBuilder.setDensity(metrics.density);
        }
        // Recorded on every call, whether or not rescaling happened.
        sDensity = metrics.density;
        return configuration;
    }
}
