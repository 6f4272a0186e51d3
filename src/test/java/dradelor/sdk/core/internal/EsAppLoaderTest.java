/*
 * Calls EsAppLoader's private toVersionCode by reflection and checks that 1.0.0 maps to a higher
 * code than 0.10.0, so a two-digit minor cannot outrank a larger major.
 */
package dradelor.sdk.core.internal;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import dradelor.sdk.core.EsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EsAppLoaderTest {
    @Test
    public void aNewerMajorVersionRanksAboveATwoDigitMinor() throws Exception {
        EsData data = new EsData();
        data.setEsPackage("es.test");
        EsAppLoader loader = new EsAppLoader(data, null);
        // getDeclaredMethod with setAccessible reaches the private method, which takes one String.
        Method code = EsAppLoader.class.getDeclaredMethod("toVersionCode", String.class);
        code.setAccessible(true);
        // the server's 1.0.0 is no revoke of a cached 0.10.0
        assertTrue((int) code.invoke(loader, "1.0.0") > (int) code.invoke(loader, "0.10.0"));
    }
}
