/*
 * Converts a PosterList to JSON and back; it carries two strings, dir and live_dir, and two
 * string-to-string maps, list and live_list. write emits only the members that are non-null, and
 * read fills a new PosterList from whatever keys appear, skipping the rest. Both map members go
 * through readMap and writeMap. ProgramTypeAdapter creates an instance and uses it for its
 * poster_list key.
 */
package com.melsadex.join.homed.lib.data.gson.adapter;

import com.melsadex.google.gson.TypeAdapter;
import com.melsadex.google.gson.stream.JsonReader;
import com.melsadex.google.gson.stream.JsonToken;
import com.melsadex.google.gson.stream.JsonWriter;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class PosterListAdapter extends TypeAdapter<PosterList> {

    @Override
    public void write(JsonWriter out, PosterList value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.beginObject();
        if (value.dir != null) {
            out.name("dir").value(value.dir);
        }

        if (value.live_dir != null) {
            out.name("live_dir").value(value.live_dir);
        }

        if (value.list != null) {
            out.name("list");
            writeMap(out, value.list);
        }

        if (value.live_list != null) {
            out.name("live_list");
            writeMap(out, value.live_list);
        }
        out.endObject();
    }

    /**
     * A JSON null gives a null PosterList, and any key other than the four known ones is skipped
     * whole.
     */
    @Override
    public PosterList read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        in.beginObject();

        PosterList p = new PosterList();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("dir".equals(name)) {
                p.dir = in.nextString();
            } else if ("live_dir".equals(name)) {
                p.live_dir = in.nextString();
            } else if ("list".equals(name)) {
                p.list = readMap(in);
            } else if ("live_list".equals(name)) {
                p.live_list = readMap(in);
            } else {
                in.skipValue();
            }
        }

        in.endObject();
        return p;
    }


    /**
     * Requires the next token to start an object and collects its entries into a new HashMap. A
     * repeated key keeps its last value, and a numeric value comes back as its text, so {"a":1}
     * gives a mapped to "1".
     */
    public static Map<String, String> readMap(JsonReader in) throws IOException {
        in.beginObject();

        Map<String, String> map = new HashMap<>();
        while (in.hasNext()) {
            map.put(in.nextName(), in.nextString());
        }

        in.endObject();
        return map;
    }

    public static void writeMap(JsonWriter out, Map<String, String> value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.beginObject();
        // Entries come out in HashMap iteration order, which need not match the order read saw
        // them in.
        for (Map.Entry<String, String> entry : value.entrySet()) {
            out.name(entry.getKey()).value(entry.getValue());
        }
        out.endObject();
    }

}
