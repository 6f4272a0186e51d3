/*
 * Stores message info for two service codes on one Config_Common and checks that the heartbeat
 * built for each code carries the ID stored under it.
 */
package config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDefaultTest {

    @Test
    public void heartbeatCarriesTheIdStoredForItsService() {
        Config_Common config = new Config_Common();
        config.setMessageInfo("0130", "<(ID,app7)><&><(N,weather)>");
        config.setMessageInfo("0131", "<(ID,label3)><&><(N,films)>");
        assertEquals("<(S,5)><&><(I,app7)>", config.createHeartMsg("0130"));
        assertEquals("<(S,6)><&><(I,label3)>", config.createHeartMsg("0131"));
    }
}
