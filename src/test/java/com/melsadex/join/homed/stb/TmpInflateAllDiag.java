package com.melsadex.join.homed.stb;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp-television")
public class TmpInflateAllDiag {
    @Test
    public void inflateAll() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.setTheme(R.style.StbOneAppTheme);
        StringBuilder sb = new StringBuilder();
        int ok = 0, bad = 0;
        for (Field f : R.layout.class.getFields()) {
            try {
                LayoutInflater.from(ctx).inflate(f.getInt(null), new FrameLayout(ctx), false);
                ok++;
            } catch (Throwable t) {
                bad++;
                Throwable c = t;
                while (c.getCause() != null) c = c.getCause();
                sb.append("LAYOUTFAIL ").append(f.getName()).append(": ").append(c).append('\n');
            }
        }
        for (String s : new String[]{"drawable", "color"}) {
            Class<?> k = Class.forName("com.melsadex.join.homed.stb.R$" + s);
            for (Field f : k.getFields()) {
                try {
                    if (s.equals("drawable")) ctx.getDrawable(f.getInt(null)); else ctx.getColorStateList(f.getInt(null));
                } catch (Throwable t) {
                    sb.append("RESFAIL ").append(s).append(' ').append(f.getName()).append(": ").append(t).append('\n');
                }
            }
        }
        System.out.println(sb);
        System.out.println("INFLATE ok=" + ok + " bad=" + bad);
    }
}
