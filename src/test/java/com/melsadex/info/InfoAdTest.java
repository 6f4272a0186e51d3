/*
 * Checks that reporting an ad's id and then its jump URL writes both entries, in call order and
 * joined, into the buffer of the static builder on InfoAd.
 */
package com.melsadex.info;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoAdTest {

    @Test
    public void theAdsJumpLinkIsRecorded() {
        InfoAd ad = new InfoAd();
        ad.reportAdid("9001");
        ad.reportUrl("http://127.0.0.1/ad/9001?chnlid=4201");
        // The buffer is read through the static mBuilder field, not through the ad instance, and
        // must hold the id entry, the separator and then the URL entry.
        assertEquals("<(ID,9001)><&><(U,http://127.0.0.1/ad/9001?chnlid=4201)>", InfoAd.mBuilder.buffer.toString());
    }
}
