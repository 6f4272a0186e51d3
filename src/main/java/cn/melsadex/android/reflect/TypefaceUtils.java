/*
 * Replaces the app-wide default typefaces with a custom one by writing Typeface's static fields
 * through reflection. The Context overload loads the typeface with createTypeface and passes it to
 * the two-argument overload. On Lollipop and later, that overload ignores fontName. It rewrites
 * the DEFAULT, DEFAULT_BOLD, SANS_SERIF, SERIF and MONOSPACE fields, the sDefaults array, the
 * value passed to setDefault and every entry of sSystemFontMap. On earlier versions it rewrites
 * only the field named by fontName. setStaticFinalField performs each write and first tries to
 * clear the final flag.
 */
package cn.melsadex.android.reflect;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import cn.melsadex.android.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtils {

    public static final String TAG = TypefaceUtils.class.getSimpleName();

    public static void overrideFont(Context context, String fontName, String assetPath) {
        Typeface customFontTypeface = createTypeface(context, assetPath);
        overrideFont(fontName, customFontTypeface);
    }

    public static void overrideFont(String fontName, Typeface customFontTypeface) {
        // Each step here throws on failure, so one missing member skips all the steps after it.
        // The stack trace is printed and the method returns normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                setStaticFinalField(Typeface.class, "DEFAULT", customFontTypeface);
                setStaticFinalField(Typeface.class, "DEFAULT_BOLD", customFontTypeface);
                setStaticFinalField(Typeface.class, "SANS_SERIF", customFontTypeface);
                setStaticFinalField(Typeface.class, "SERIF", customFontTypeface);
                setStaticFinalField(Typeface.class, "MONOSPACE", customFontTypeface);

                // Built from DEFAULT and DEFAULT_BOLD as they read at this point, plus italic and
                // bold-italic typefaces created with a null family name.
                setStaticFinalField(Typeface.class, "sDefaults", new Typeface[]{
                        Typeface.DEFAULT,
                        Typeface.DEFAULT_BOLD,
                        Typeface.create((String) null, Typeface.ITALIC),
                        Typeface.create((String) null, Typeface.BOLD_ITALIC)
                });

                Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
                setDefault.setAccessible(true);
                setDefault.invoke(null, Typeface.DEFAULT);

                final Field sSystemFontMapField = Typeface.class.getDeclaredField("sSystemFontMap");
                sSystemFontMapField.setAccessible(true);
                Map<String, Typeface> sSystemFontMap = (Map<String, Typeface>) sSystemFontMapField.get(null);

                // Only the keys are copied. Every family name in the old map is kept but now
                // points to the custom typeface, and the new map replaces the field's value.
                final Map<String, Typeface> newMap = new HashMap<>();
                for (final String key : sSystemFontMap.keySet()) {
                    newMap.put(key, customFontTypeface);
                }
                sSystemFontMapField.set(null, newMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The field name is fontName in upper case, so "serif" targets SERIF. A missing
                // field is logged, not thrown.
                final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(fontName.toUpperCase());
                defaultFontTypefaceField.setAccessible(true);
                defaultFontTypefaceField.set(null, customFontTypeface);
            } catch (Exception e) {
                Log.e(TAG, "Can not set custom font for " + fontName);
            }
        }
    }

    public static void setStaticFinalField(final Class clazz, final String filedName, final Object value)
            throws NoSuchFieldException, IllegalAccessException {
        // Lookup and set errors reach the caller. Only the attempt to drop FINAL from the field's
        // accessFlags is allowed to fail quietly.
        final Field field = clazz.getDeclaredField(filedName);
        field.setAccessible(true);
        try {
            final Field modifiersField = Field.class.getDeclaredField("accessFlags");
            modifiersField.setAccessible(true);
            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        } catch (final Exception e) {
            // clearing the final flag is best effort; the field is set anyway
        }
        field.set(null, value);
    }

    public static Typeface createTypeface(Context context, String assetPath) {
        Typeface customFontTypeface;
        // A path starting with "/" is read from the file system, e.g. "/data/fonts/a.ttf". Any
        // other path, e.g. "fonts/a.ttf", is read from the app's assets.
        if ( assetPath.startsWith("/")) {
            customFontTypeface = Typeface.createFromFile(assetPath);
        } else {
            customFontTypeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        }
        return customFontTypeface;
    }

}
