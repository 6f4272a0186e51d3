/*
 * Draws a ReflectingFrameLayout whose red child covers its top two thirds, and checks that alpha
 * colours set after a first layout take effect once the layout is laid out again.
 */
package ipanel.join.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReflectingFrameLayoutTest {
    /**
     * Measures exactly 100x300 and lays out at the origin, which leaves the lower 100 pixels,
     * below the 200-pixel child, for the reflection.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 300);
    }

    @Test
    public void alphasSetAfterTheFirstLayoutShowInTheReflection() {
        ReflectingFrameLayout layout = new ReflectingFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new android.widget.FrameLayout.LayoutParams(100, 200));
        layout(layout);
        // an opaque mask: the reflection below the child is as solid as the child
        layout.setAlphaStart(0xff000000);
        layout.setAlphaEnd(0xff000000);
        layout(layout);
        Bitmap out = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(out));
        // Row 250 is 50 pixels under the child's bottom edge at 200, inside the reflected part.
        assertEquals(0xff, Color.alpha(out.getPixel(50, 250)));
    }
}
