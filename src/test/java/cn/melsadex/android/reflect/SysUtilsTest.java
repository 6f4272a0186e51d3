/*
 * Checks reading values by dotted path. Segments walk JSON objects and arrays, maps, lists by
 * index, and fields, including a private one of a superclass. A segment ending in "()" calls a
 * method, and a parenthesised one is passed to a caller-supplied evaluator. A second test checks
 * that a "|"-separated list of property names yields the first one set, else the default. It also
 * checks that an app-level value wins over the system one.
 */
package cn.melsadex.android.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SysUtilsTest {
    static class Base {
        /**
         * Private and declared on the superclass, yet read by path through an Item.
         */
        private String name = "base";
    }

    static class Item extends Base {
        /**
         * Index 1 of this list is a map, so "list.1.k" goes list, then map key.
         */
        List<Object> list = Arrays.<Object>asList("a", Collections.singletonMap("k", "v"));

        String title() {
            return "t";
        }
    }

    @Test
    public void readsValuesByPathThroughJsonMapsListsFieldsAndExpressions() throws Exception {
        JSONObject root = new JSONObject("{\"content\":{\"isFocus\":\"1\",\"arr\":[5,6]}}");
        assertEquals("1", SysUtils.readObjectValue(root, "content.isFocus"));
        assertEquals(6, SysUtils.readObjectValue(root, "content.arr.1"));
        // A missing key yields null even with more segments after it.
        assertNull(SysUtils.readObjectValue(root, "content.none.deeper"));

        Item item = new Item();
        assertEquals("base", SysUtils.readObjectValue(item, "name"));
        assertEquals("v", SysUtils.readObjectValue(item, "list.1.k"));
        assertEquals("t", SysUtils.readObjectValue(item, "title()"));
        // The evaluator turns "upper" into "T", and length() of that gives 1.
        assertEquals(1, SysUtils.readObjectValue(item, Item.class, "(upper).length()",
                new SysUtils.ExternalExpEvaluator() {
                    @Override
                    public Object eval(Object target, String exp) {
                        return exp.equals("upper") ? ((Item) target).title().toUpperCase() : null;
                    }
                }));
    }

    @Test
    public void systemPropertyListFallsBackInOrder() {
        SysUtils.setSystemProperty("persist.test.b", "B");
        // persist.test.a is not set, so the next name in the list supplies "B".
        assertEquals("B", SysUtils.getSystemPropertyExt("persist.test.a|persist.test.b", "def"));
        // An empty name list gives the default.
        assertEquals("def", SysUtils.getSystemPropertyExt("", "def"));
        SysUtils.setSysSpProp("persist.test.b", "app");
        // Both an app value and the system value "B" exist for persist.test.b; the app one is
        // returned.
        assertEquals("app", SysUtils.getAppOrSysPropExt("persist.test.a|persist.test.b", "def"));
    }
}
