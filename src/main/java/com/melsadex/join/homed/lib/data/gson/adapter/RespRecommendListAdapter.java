/*
 * Converts RespRecommendList2 to and from JSON, passing each Program through a default Gson
 * adapter. Reading flattens recommend_list. An element that carries its own list contributes those
 * programs instead of itself. An element without a list is kept only when its type is positive.
 * ret, total and request_id are copied, and any other key is skipped. Writing emits ret,
 * recommend_list and request_id, and leaves out any null list or id.
 */
package com.melsadex.join.homed.lib.data.gson.adapter;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.google.gson.TypeAdapter;
import com.melsadex.google.gson.stream.JsonReader;
import com.melsadex.google.gson.stream.JsonWriter;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;

import java.io.IOException;
import java.util.ArrayList;

public class RespRecommendListAdapter extends TypeAdapter<RespRecommendList2> {

    /**
     * Default Gson instance with no registered adapters; only its Program adapter is used.
     */
    private final Gson gson = new GsonBuilder().create();
    private final TypeAdapter<Program> adapter = gson.getAdapter(Program.class);

    @Override
    public void write(JsonWriter out, RespRecommendList2 value) throws IOException {
        out.beginObject();
        out.name("ret").value(value.ret);
        if (value.recommend_list != null) {
            out.name("recommend_list");
            out.beginArray();
            for (Program pt : value.recommend_list) {
                adapter.write(out, pt);
            }
            out.endArray();
        }
        if (value.request_id != null) {
            out.name("request_id").value(value.request_id);
        }

        out.endObject();
    }

    @Override
    public RespRecommendList2 read(JsonReader in) throws IOException {
        RespRecommendList2 resp = new RespRecommendList2();
        in.beginObject();

        while (in.hasNext()) {
            String name = in.nextName();
            if ("ret".equals(name)) {
                resp.ret = in.nextInt();
            } else if ("recommend_list".equals(name)) {
                // Created as soon as the key is seen, so an empty JSON array gives an empty list
                // rather than null.
                resp.recommend_list = new ArrayList<Program>();
                in.beginArray();
                while (in.hasNext()) {
                    Program program = adapter.read(in);
                    // E.g. {"list":[A,B]} adds A and B unfiltered, {"type":2} adds itself, and
                    // {"type":0} without a list adds nothing.
                    if (program.list != null) {
                        resp.recommend_list.addAll(program.list);
                    } else if (program.type > 0) {
                        resp.recommend_list.add(program);
                    }
                }
                in.endArray();
            } else if ("total".equals(name)) {
                resp.total = in.nextInt();
            } else if ("request_id".equals(name)) {
                resp.request_id = in.nextString();
            } else {
                in.skipValue();
            }
        }

        in.endObject();
        return resp;
    }

}
