package cn.melsadex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentUtilsTest {

    @Test
    public void intentUriCarriesComponentAndTypedExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = IntentUtils.getIntentFromUri(app, Uri.parse(
                "intent://?package=com.melsadex.join.homed.stb&className=.HostActivity&es__target_=list&el_label=102"
                        + "&ei_style=2&eb_full=true&flags=0x10000000"));
        // The component comes from the package and className parameters.
        assertEquals("com.melsadex.join.homed.stb/.HostActivity", intent.getComponent().flattenToShortString());
        assertEquals("list", intent.getStringExtra("_target_"));
        assertEquals(102L, intent.getLongExtra("label", -1));
        assertEquals(2, intent.getIntExtra("style", -1));
        assertTrue(intent.getBooleanExtra("full", false));
        // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, and no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        Intent fromJson = IntentUtils.fromJson(app, new JSONObject(
                "{\"action\":\"android.intent.action.VIEW\",\"data\":\"http://h/p\",\"extras\":{\"id\":7,\"name\":\"n\"}}"));
        assertEquals(Intent.ACTION_VIEW, fromJson.getAction());
        assertEquals("http://h/p", fromJson.getDataString());
        // The JSON number 7 comes out as an int extra.
        assertEquals(7, fromJson.getIntExtra("id", -1));
        assertEquals("n", fromJson.getStringExtra("name"));

        // A URI without the intent scheme becomes an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, IntentUtils.getIntentFromUri(app, Uri.parse("http://h/x")).getAction());
    }
}
