/*
 * Round-trips a Base message through its serialized bytes and checks that the parsed copy keeps
 * its fields and equals the original.
 */
package cn.ixrerix.dvblivesdk.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseTest {

    @Test
    public void pingbackBaseIsWrittenAndParsedBack() throws Exception {
        Base sent = Base.newBuilder().setPV("1.0").setMC("00:11:22:33:44:55").setSTBID("stb-7").setTS("1700000000")
                .setV("2").setLs("1").setProvince("JS").setP("android").build();

        Base read = Base.parseFrom(sent.toByteArray());

        assertEquals("1.0", read.getPV());
        assertEquals("00:11:22:33:44:55", read.getMC());
        assertEquals("stb-7", read.getSTBID());
        assertEquals("JS", read.getProvince());
        // Message equality compares all fields, covering those not checked one by one.
        assertEquals(sent, read);
    }

}
