/*
 * Builds a subject Program with a poster list, a tag and one child programme, round-trips it
 * through ByteBufferSerial with Program.SERIALIZER, and checks that the scalar fields, the nested
 * lists, the helpers that read them and the child's link back to its parent all come back from the
 * bytes.
 */
package com.melsadex.join.homed.lib.data.homed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.twitter.serial.stream.bytebuffer.ByteBufferSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramTest {

    @Test
    public void aSubjectComesBackThroughItsSerializerWithItsItems() throws Exception {
        Program subject = new Program();
        subject.id = 42;
        subject.name = "subject";
        subject.type = 5;
        // detailpage is set to 0 so the test can check it returns as Integer 0 rather than null.
        subject.detailpage = 0;
        subject.poster_list = new PosterList();
        subject.poster_list.dir = "http://img/42/";
        subject.poster_list.list = Collections.singletonMap("246x346", "a.jpg");
        RespTagList.TagItem tag = new RespTagList.TagItem();
        tag.type = 4;
        tag.position = 2;
        subject.tag_list = new ArrayList<>(Collections.singletonList(tag));
        Program item = new Program();
        item.id = 7;
        item.series_idx = "3";
        item.url = Collections.singletonList("delivery://259000.6875.64.101");
        subject.program_list = new ArrayList<>(Collections.singletonList(item));

        ByteBufferSerial serial = new ByteBufferSerial();
        // The object that comes back is built only from the bytes that toByteArray produced.
        Program back = serial.fromByteArray(serial.toByteArray(subject, Program.SERIALIZER), Program.SERIALIZER);

        assertEquals(42, back.id);
        assertEquals("subject", back.name);
        assertEquals(Integer.valueOf(0), back.detailpage);
        assertEquals("http://img/42/a.jpg", back.poster_list.getUrl("246x346"));
        // getTagItemByPosition(2) must find the tag stored at position 2, whose type was set to 4.
        assertEquals(4, back.getTagItemByPosition(2).type);
        Program backItem = back.program_list.get(0);
        assertEquals("3", backItem.series_idx);
        // The service id is expected to be "101", read from the child's delivery URL.
        assertEquals("101", backItem.getServiceId());
        // assertSame requires the child's parent field to point at the deserialised subject
        // itself, not at a copy.
        assertSame(back, backItem.parent);
    }
}
