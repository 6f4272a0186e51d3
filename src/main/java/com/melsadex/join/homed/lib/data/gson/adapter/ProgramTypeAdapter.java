/*
 * Converts ProgramType objects, which form a tree through their children, to and from JSON with a
 * hand-written Gson TypeAdapter. read looks up each incoming key in idMap and dispatches on the
 * resulting code, filling a new ProgramType and recursing into children. write emits the fields
 * back one by one and recurses the same way. Nested poster lists, tag items and groups go to
 * helper adapters that both directions create lazily and keep in instance fields, so one adapter
 * instance reuses them across calls. Some inputs, such as the style string and the poster object,
 * are folded into the same fields that top-level keys fill.
 */
package com.melsadex.join.homed.lib.data.gson.adapter;

import android.text.TextUtils;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.google.gson.TypeAdapter;
import com.melsadex.google.gson.stream.JsonReader;
import com.melsadex.google.gson.stream.JsonToken;
import com.melsadex.google.gson.stream.JsonWriter;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProgramTypeAdapter extends TypeAdapter<ProgramType> {

    /**
     * Maps each recognised JSON key to a small code for the switch in read; a key missing from the
     * map is skipped. The map is filled once in the static initializer and only read afterwards.
     * Every code from 1 to 42 has a case, so a new key needs both an entry here and a matching
     * case.
     */
    private static Map<String, Integer> idMap = new HashMap<>();

    static {
        idMap.put("id", 1);
        idMap.put("name", 2);
        idMap.put("subcolumn", 3);
        idMap.put("desc", 4);
        idMap.put("styleurl", 5);
        idMap.put("layout_ids", 6);
        idMap.put("layout_loopids", 7);
        idMap.put("focus", 8);
        idMap.put("fixed", 9);
        idMap.put("locked", 10);
        idMap.put("origin_id", 11);
        idMap.put("program_property", 12);
        idMap.put("columnidx", 13);
        idMap.put("columntype", 14);
        idMap.put("labelPosition", 15);
        idMap.put("androidurl", 16);
        idMap.put("style", 17);
        idMap.put("poster_list", 18);
        idMap.put("children", 19);
        idMap.put("programsource", 20);
        idMap.put("message", 21);
        idMap.put("original_id", 22);
        idMap.put("defaultImage", 23);
        idMap.put("focusImage", 24);
        idMap.put("backgroundImage", 25);
        idMap.put("marginandroid", 26);
        idMap.put("selectImage", 27);
        idMap.put("poster", 28);
        idMap.put("top_widget_data_id", 29);
        idMap.put("chnl_id", 30);
        idMap.put("focus_block_idx", 31);
        idMap.put("focus_item_idx", 32);

        // Codes 33 and 34 hold lists whose items are read and written by Gson-built adapters
        // rather than by hand.
        idMap.put("tag_list", 33);
        idMap.put("group_list", 34);

        idMap.put("portalL1TextColor", 35);
        idMap.put("portalL1TextFocusColor", 36);
        idMap.put("portalL1BgFocusColorStart", 37);
        idMap.put("portalL1BgFocusColorEnd", 38);
        idMap.put("portal_info", 39);
        idMap.put("translate_channel_ids", 40);
        idMap.put("translate_server_url", 41);
        idMap.put("tts", 42);
    }

    /**
     * Created on first use by either read or write and then reused, so a caller that only writes
     * still gets one.
     */
    private PosterListAdapter posterListAdapter;
    /**
     * Obtained from gson the first time tag_list is read or written, and kept for later calls.
     */
    private TypeAdapter<RespTagList.TagItem> tagItemAdapter;
    /**
     * Obtained from gson the first time group_list is read or written, and kept for later calls.
     */
    private TypeAdapter<ProgramTypeGroup> groupListAdapter;
    /**
     * A Gson built with default settings, created only when one of the two list adapters above is
     * first needed, and shared between them.
     */
    private Gson gson;

    /**
     * A null value becomes JSON null, and that also covers null entries inside children. id,
     * subcolumn, columnidx, columntype, labelPosition, fixed, locked, marginandroid and both focus
     * indices are written unconditionally; most other fields are written only when non-null. Keys
     * that read accepts but that get no output here include focus, style and poster; the values
     * that style and poster carry go out under their own top-level names instead.
     */
    @Override
    public void write(JsonWriter out, ProgramType value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.beginObject();
        out.name("id").value(value.id);
        if (value.name != null) {
            out.name("name").value(value.name);
        }
        if (value.desc != null) {
            out.name("desc").value(value.desc);
        }

        out.name("subcolumn").value(value.subcolumn);

        if (value.styleurl != null) {
            out.name("styleurl").value(value.styleurl);
        }

        if (value.layout_ids != null) {
            out.name("layout_ids").value(value.layout_ids);
        }

        if (value.layout_loopids != null) {
            out.name("layout_loopids").value(value.layout_loopids);
        }

        if (value.origin_id != null) {
            out.name("origin_id").value(value.origin_id);
        }

        if (value.androidurl != null) {
            out.name("androidurl").value(value.androidurl);
        }

        out.name("columnidx").value(value.columnidx);
        out.name("columntype").value(value.columntype);
        out.name("labelPosition").value(value.labelPosition);
        out.name("fixed").value(value.fixed);
        out.name("locked").value(value.locked);

        // The poster adapter emits the nested dir, live_dir and map members itself.
        if (value.poster_list != null) {

            if (posterListAdapter == null) {
                posterListAdapter = new PosterListAdapter();
            }

            out.name("poster_list");
            posterListAdapter.write(out, value.poster_list);
        }

        // Only content_type is carried inside program_property, which mirrors read, since read
        // skips any other key in that object.
        if (value.program_property != null) {
            out.name("program_property");
            out.beginObject();
            out.name("content_type").value(value.program_property.content_type);
            out.endObject();
        }

        // Each child goes back through this same write, so the whole subtree is emitted depth
        // first. The parent link that read sets on children is never written, which keeps the
        // output from looping back up the tree.
        if (value.children != null) {
            out.name("children");
            out.beginArray();
            for (ProgramType pt : value.children) {
                write(out, pt);
            }
            out.endArray();
        }

        // programsource uses -1 to mean not set: with -1 the key is left out, so a later read
        // never assigns the field. A value of 0, or any other value, is written.
        if (value.programsource != -1) {
            out.name("programsource").value(value.programsource);
        }

        if (value.message != null) {
            out.name("message").value(value.message);
        }

        if (value.original_id != null) {
            out.name("original_id").value(value.original_id);
        }

        if (value.defaultImage != null) {
            out.name("defaultImage").value(value.defaultImage);
        }

        if (value.focusImage != null) {
            out.name("focusImage").value(value.focusImage);
        }

        if (value.backgroundImage != null) {
            out.name("backgroundImage").value(value.backgroundImage);
        }

        if (value.selectImage != null) {
            out.name("selectImage").value(value.selectImage);
        }
        // marginandroid may have been filled from the style string on input; here it always goes
        // out as a top-level key, so a round trip moves it out of style.
        out.name("marginandroid").value(value.marginandroid);

        if (value.top_widget_data_id != null) {
            out.name("top_widget_data_id").value(value.top_widget_data_id);
        }

        if (value.chnl_id != null) {
            out.name("chnl_id").value(value.chnl_id);
        }
        // Both focus indices go out as plain numbers; read passes them through nextInt, which
        // accepts numbers as well as numeric strings.
        out.name("focus_block_idx").value(value.focus_block_idx);
        out.name("focus_item_idx").value(value.focus_item_idx);

        // Items are written with the Gson adapter for TagItem, fetched once and cached in
        // tagItemAdapter together with gson.
        if (value.tag_list != null) {
            out.name("tag_list");
            out.beginArray();
            if (tagItemAdapter == null) {
                if (gson == null) gson = new GsonBuilder().create();
                tagItemAdapter = gson.getAdapter(RespTagList.TagItem.class);
            }
            for (RespTagList.TagItem item : value.tag_list) {
                tagItemAdapter.write(out, item);
            }
            out.endArray();
        }
        // Groups follow the same pattern as tag_list, using the cached ProgramTypeGroup adapter.
        if (value.group_list != null) {
            out.name("group_list");
            out.beginArray();
            if (groupListAdapter == null) {
                if (gson == null) gson = new GsonBuilder().create();
                groupListAdapter = gson.getAdapter(ProgramTypeGroup.class);
            }
            for (ProgramTypeGroup item : value.group_list) {
                groupListAdapter.write(out, item);
            }
            out.endArray();
        }
        // The four portal colour strings may also have come from the style string on input; here
        // they always go out as top-level keys.
        if (value.portalL1TextColor != null) {
            out.name("portalL1TextColor").value(value.portalL1TextColor);
        }
        if (value.portalL1TextFocusColor != null) {
            out.name("portalL1TextFocusColor").value(value.portalL1TextFocusColor);
        }
        if (value.portalL1BgFocusColorStart != null) {
            out.name("portalL1BgFocusColorStart").value(value.portalL1BgFocusColorStart);
        }
        if (value.portalL1BgFocusColorEnd != null) {
            out.name("portalL1BgFocusColorEnd").value(value.portalL1BgFocusColorEnd);
        }
        // All eleven portal_info entries are written whenever portal_info exists, matching the
        // eleven keys read accepts in that object.
        if (value.portal_info != null) {
            out.name("portal_info");
            out.beginObject();
            out.name("stayDuration").value(value.portal_info.stayDuration);
            out.name("cycleTime").value(value.portal_info.cycleTime);
            out.name("displayStyle").value(value.portal_info.displayStyle);
            out.name("startDate").value(value.portal_info.startDate);
            out.name("endDate").value(value.portal_info.endDate);
            out.name("themeImageUrl").value(value.portal_info.themeImageUrl);
            out.name("cornerPictureStartDate").value(value.portal_info.cornerPictureStartDate);
            out.name("cornerPictureEndDate").value(value.portal_info.cornerPictureEndDate);
            out.name("cornerPictureUrl").value(value.portal_info.cornerPictureUrl);
            out.name("cornerPicturePosition").value(value.portal_info.cornerPicturePosition);
            out.name("navigationHiddenFlag").value(value.portal_info.navigationHiddenFlag);
            out.endObject();
        }
        if (value.translate_channel_ids != null) {
            out.name("translate_channel_ids").value(value.translate_channel_ids);
        }
        if (value.translate_server_url != null) {
            out.name("translate_server_url").value(value.translate_server_url);
        }
        if (value.tts != null) {
            out.name("tts").value(value.tts);
        }
        out.endObject();
    }

    /**
     * Returns null for a JSON null; otherwise returns a fresh ProgramType filled from the object's
     * keys in the order they arrive. Because several keys feed the same field, the last one in the
     * input wins. With {"labelPosition":2,"style":"{\"labelPosition\":5}"} the result has
     * labelPosition 5, and with the two keys swapped it has 2. Most cases read their value with a
     * single typed call, so a JSON null for one of them makes the reader throw rather than leave
     * the field unset.
     */
    @Override
    public ProgramType read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginObject();
        ProgramType p = new ProgramType();
        while (in.hasNext()) {
            String name = in.nextName();
            // An unknown key gets a null code, and its whole value, nested or not, is skipped so
            // that the loop lands on the next name.
            Integer id = idMap.get(name);
            if (id == null) {
                in.skipValue();
                continue;
            }
            switch (id) {
                case 1://id
                    // nextLong also accepts a quoted number such as "12", because the Gson reader
                    // parses string tokens for numeric calls.
                    p.id = in.nextLong();
                    break;
                case 2:
                    p.name = in.nextString();
                    break;
                case 3://subcolumn
                    p.subcolumn = in.nextLong();
                    break;
                case 4://desc
                    p.desc = in.nextString();
                    break;
                case 5://styleurl
                    p.styleurl = in.nextString();
                    break;
                case 6://layout_ids
                    p.layout_ids = in.nextString();
                    break;
                case 7://layout_loopids
                    p.layout_loopids = in.nextString();
                    break;
                case 8://focus
                    p.focus = in.nextInt();
                    break;
                case 9://fixed
                    p.fixed = in.nextInt();
                    break;
                case 10://locked
                    // nextBoolean needs a literal true or false; a quoted "true" is not accepted.
                    p.locked = in.nextBoolean();
                    break;
                case 11://origin_id
                    p.origin_id = in.nextString();
                    break;
                case 12://program_property
                    // A new ProgramProperty replaces any earlier one. Only content_type is taken
                    // from the nested object, and other keys are skipped.
                    in.beginObject();
                    p.program_property = new ProgramType.ProgramProperty();
                    while (in.hasNext()) {
                        String n = in.nextName();
                        if ("content_type".equals(n)) {
                            p.program_property.content_type = in.nextLong();
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    break;
                case 13://columnidx
                    p.columnidx = in.nextLong();
                    break;
                case 14://columntype
                    p.columntype = in.nextLong();
                    break;
                case 15://labelPosition
                    p.labelPosition = in.nextInt();
                    break;
                case 16://androidurl
                    p.androidurl = in.nextString();
                    break;
                case 17://style
                    // the style value is itself a JSON object encoded as a string
                    String style = in.nextString();
                    // An empty string leaves every field alone. Otherwise the text is parsed with
                    // its own JsonReader, which must find an object there, or the exception ends
                    // the whole read.
                    if (!TextUtils.isEmpty(style)) {
                        JsonReader reader = new JsonReader(new StringReader(style));
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if ("labelPosition".equals(n)) {
                                // A non-numeric labelPosition such as "top" makes nextInt throw
                                // NumberFormatException while the reader still holds that value.
                                // skipValue then consumes it, and labelPosition keeps whatever it
                                // had before.
                                try {
                                    p.labelPosition = reader.nextInt();
                                } catch (NumberFormatException e) {
                                    reader.skipValue();
                                }
                            } else if ("androidurl".equals(n)) {
                                p.androidurl = reader.nextString();
                            } else if ("programsource".equals(n)) {
                                p.programsource = reader.nextInt();
                            } else if ("marginandroid".equals(n)) {
                                p.marginandroid = reader.nextInt();
                            }
                            else if ("portalL1TextColor".equals(n)) {
                                p.portalL1TextColor = reader.nextString();
                            }
                            else if ("portalL1TextFocusColor".equals(n)) {
                                p.portalL1TextFocusColor = reader.nextString();
                            }
                            else if ("portalL1BgFocusColorStart".equals(n)) {
                                p.portalL1BgFocusColorStart = reader.nextString();
                            }
                            else if ("portalL1BgFocusColorEnd".equals(n)) {
                                p.portalL1BgFocusColorEnd = reader.nextString();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // The nested reader only wraps the style string, so closing it releases
                        // just that reader; the outer reader continues with the next key.
                        reader.close();
                    }
                    break;
                case 18://poster_list
                    // Created lazily here as in write; PosterListAdapter.read itself turns a JSON
                    // null into a null poster_list.
                    if (posterListAdapter == null) {
                        posterListAdapter = new PosterListAdapter();
                    }
                    p.poster_list = posterListAdapter.read(in);
                    break;
                case 19://children
                    // Each child object is read by this same method and gets its parent set to p,
                    // so the tree can be walked upward. Only objects built by read have that link,
                    // since write never emits it. A repeated children key replaces the earlier
                    // list.
                    in.beginArray();
                    p.children = new ArrayList<>();
                    while (in.hasNext()) {
                        ProgramType item = read(in);
                        item.parent = p;
                        p.children.add(item);
                    }
                    in.endArray();
                    break;
                case 20://programsource
                    p.programsource = in.nextInt();
                    break;
                case 21://message
                    p.message = in.nextString();
                    break;
                case 22://original_id
                    p.original_id = in.nextString();
                    break;
                case 23://defaultImage
                    p.defaultImage = in.nextString();
                    break;
                case 24://focusImage
                    p.focusImage = in.nextString();
                    break;
                case 25://backgroundImage
                    p.backgroundImage = in.nextString();
                    break;
                case 26://marginandroid
                    p.marginandroid = in.nextInt();
                    break;
                case 27://selectImage
                    p.selectImage = in.nextString();
                    break;
                case 28://poster
                    // poster is the one key here that accepts a JSON null; it leaves the image
                    // fields untouched.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        break;
                    }
                    in.beginObject();
                    // The poster object's default, focus and select entries fill defaultImage,
                    // focusImage and selectImage, the same fields as codes 23, 24 and 27, so
                    // whichever source comes later in the input sets the field. Here focus means
                    // focusImage, not the top-level focus field.
                    while (in.hasNext()) {
                        String pname = in.nextName();
                        if ("default".equals(pname)) {
                            p.defaultImage = in.nextString();
                        } else if ("focus".equals(pname)) {
                            p.focusImage = in.nextString();
                        } else if ("select".equals(pname)) {
                            p.selectImage = in.nextString();
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    break;
                case 29://top_widget_data_id
                    p.top_widget_data_id = in.nextString();
                    break;
                case 30://chnl_id
                    p.chnl_id = in.nextString();
                    break;
                case 31://focus_block_idx
                    // nextInt turns a missing or bad number into -1 instead of failing: 3 or "3"
                    // gives 3, while "" or "top" gives -1.
                    p.focus_block_idx = nextInt(in, -1);
                    break;
                case 32://focus_item_idx
                    p.focus_item_idx = nextInt(in, -1);
                    break;

                case 33://tag_list
                    // Every item of the array goes through the Gson-built TagItem adapter, and the
                    // new list replaces any earlier tag_list.
                    in.beginArray();
                    if (tagItemAdapter == null) {
                        if (gson == null) gson = new GsonBuilder().create();
                        tagItemAdapter = gson.getAdapter(RespTagList.TagItem.class);
                    }
                    p.tag_list = new ArrayList<>();
                    while (in.hasNext()) {
                        RespTagList.TagItem item = tagItemAdapter.read(in);
                        p.tag_list.add(item);
                    }
                    in.endArray();
                    break;
                case 34://group_list
                    // Items go through the Gson-built ProgramTypeGroup adapter, and the new list
                    // replaces any earlier group_list.
                    in.beginArray();
                    if (groupListAdapter == null) {
                        if (gson == null) gson = new GsonBuilder().create();
                        groupListAdapter = gson.getAdapter(ProgramTypeGroup.class);
                    }
                    p.group_list = new ArrayList<>();
                    while (in.hasNext()) {
                        ProgramTypeGroup item = groupListAdapter.read(in);
                        p.group_list.add(item);
                    }
                    in.endArray();
                    break;
                case 35://portalL1TextColor
                    p.portalL1TextColor = in.nextString();
                    break;
                case 36://portalL1TextFocusColor
                    p.portalL1TextFocusColor = in.nextString();
                    break;
                case 37://portalL1BgFocusColorStart
                    p.portalL1BgFocusColorStart = in.nextString();
                    break;
                case 38://portalL1BgFocusColorEnd
                    p.portalL1BgFocusColorEnd = in.nextString();
                    break;
                case 39://portal_info
                    // A new PortalInfo replaces any earlier one. Each of the eleven known entries
                    // is read as a string, and unknown entries are skipped.
                    in.beginObject();
                    p.portal_info = new ProgramType.PortalInfo();
                    while (in.hasNext()) {
                        String n = in.nextName();
                        if ("stayDuration".equals(n)) {
                            p.portal_info.stayDuration = in.nextString();
                        } else if ("cycleTime".equals(n)) {
                            p.portal_info.cycleTime = in.nextString();
                        } else if ("displayStyle".equals(n)) {
                            p.portal_info.displayStyle = in.nextString();
                        } else if ("startDate".equals(n)) {
                            p.portal_info.startDate = in.nextString();
                        } else if ("endDate".equals(n)) {
                            p.portal_info.endDate = in.nextString();
                        } else if ("themeImageUrl".equals(n)) {
                            p.portal_info.themeImageUrl = in.nextString();
                        } else if ("cornerPictureStartDate".equals(n)) {
                            p.portal_info.cornerPictureStartDate = in.nextString();
                        } else if ("cornerPictureEndDate".equals(n)) {
                            p.portal_info.cornerPictureEndDate = in.nextString();
                        } else if ("cornerPictureUrl".equals(n)) {
                            p.portal_info.cornerPictureUrl = in.nextString();
                        } else if ("cornerPicturePosition".equals(n)) {
                            p.portal_info.cornerPicturePosition = in.nextString();
                        } else if ("navigationHiddenFlag".equals(n)) {
                            p.portal_info.navigationHiddenFlag = in.nextString();
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    break;
                case 40://translate_channel_ids
                    p.translate_channel_ids = in.nextString();
                    break;
                case 41://translate_server_url
                    p.translate_server_url = in.nextString();
                    break;
                case 42://tts
                    p.tts = in.nextString();
                    break;
                // Reached only if idMap gains a code that has no case here; skipping the value
                // keeps the reader in step.
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();

        return p;
    }

    /**
     * Reads the next value as text and parses it as a decimal int, returning defaultValue when the
     * text is empty or does not parse. Numbers reach nextString as their text, so 7 and "7" both
     * give 7. A value of 7.5 or 3000000000 fails parseInt and gives the default. A JSON null is
     * not accepted by nextString and throws instead.
     */
    public static int nextInt(final JsonReader in, final int defaultValue) throws IOException {
        final String s = in.nextString();
        if (!TextUtils.isEmpty(s)) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
