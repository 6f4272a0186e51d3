/*
 * Converts RespProgramTypeList to and from JSON, passing each type_list entry to one shared
 * ProgramTypeAdapter. Reading also takes an optional top-level poster_dir and, after the whole
 * object is consumed, pushes it into every type and nested child that lacks its own poster
 * directory. Writing emits ret and type_list only.
 */
package com.melsadex.join.homed.lib.data.gson.adapter;

import com.melsadex.google.gson.TypeAdapter;
import com.melsadex.google.gson.stream.JsonReader;
import com.melsadex.google.gson.stream.JsonWriter;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;

import java.io.IOException;
import java.util.ArrayList;

public class RespProgramTypeListAdapter extends TypeAdapter<RespProgramTypeList> {

    private ProgramTypeAdapter adapter = new ProgramTypeAdapter();

    @Override
    public void write(JsonWriter out, RespProgramTypeList value) throws IOException {
        out.beginObject();
        out.name("ret").value(value.ret);
        // A null list omits the type_list key entirely instead of writing JSON null.
        if (value.type_list != null) {
            out.name("type_list");
            out.beginArray();
            for (ProgramType pt : value.type_list) {
                adapter.write(out, pt);
            }
            out.endArray();
        }

        out.endObject();
    }

    @Override
    public RespProgramTypeList read(JsonReader in) throws IOException {
        in.beginObject();
        RespProgramTypeList p = new RespProgramTypeList();
        // Kept aside because poster_dir may come before or after type_list in the JSON.
        String poster_dir = null;
        while (in.hasNext()) {
            String name = in.nextName();
            if ("ret".equals(name)) {
                p.ret = in.nextInt();
            } else if ("type_list".equals(name)) {
                in.beginArray();
                p.type_list = new ArrayList<ProgramType>();
                while (in.hasNext()) {
                    p.type_list.add(adapter.read(in));
                }
                in.endArray();
            } else if ("poster_dir".equals(name)) {
                poster_dir = in.nextString();
            } else {
                in.skipValue();
            }
        }
        // Applied after the loop, so key order does not matter; without both poster_dir and
        // type_list no directory is set.
        if (poster_dir != null && p.type_list != null) {
            for (ProgramType pt : p.type_list) {
                setPosterDir(pt, poster_dir);
            }
        }
        in.endObject();
        return p;
    }

    /**
     * Walks children depth-first and keeps any existing dir; otherwise dir becomes poster_dir
     * followed by the id, e.g. "p/" and id 12 give "p/12".
     */
    private void setPosterDir(ProgramType pt, String poster_dir) {
        if (pt.poster_list != null && pt.poster_list.dir == null) {
            pt.poster_list.dir = poster_dir + pt.id;
        }

        if (pt.children != null) {
            for (ProgramType child : pt.children) {
                setPosterDir(child, poster_dir);
            }
        }
    }
}
