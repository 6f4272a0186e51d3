/*
 * Reads the data of server-described pages. A shared Gson picks Container and Component subclasses
 * from the JSON "type" field. callDS merges the base request params, the source's params and any
 * extra params, points the given ServiceHelper at the resolved url, and fetches the answer as a
 * string. It then parses that string with this Gson into the wanted type. The ServiceHelper is
 * reconfigured (root url, serializer) on every call, so callers sharing one helper share that
 * state.
 */
package com.melsadex.join.homed.stb.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.component.ds.Component;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.DetailsContainer;
import com.melsadex.join.homed.stb.component.ds.DetailsTopComponent;
import com.melsadex.join.homed.stb.component.ds.HistoryComponent;
import com.melsadex.join.homed.stb.component.ds.ListCardComponent;
import com.melsadex.join.homed.stb.component.ds.ListContainer;
import com.melsadex.join.homed.stb.component.ds.LocalAction;
import com.melsadex.join.homed.stb.component.ds.Page;
import com.melsadex.join.homed.stb.component.ds.SearchContainer;
import com.melsadex.join.homed.stb.component.ds.StarPage;
import com.melsadex.join.homed.stb.component.ds.StarTopComponent;
import com.melsadex.join.homed.stb.component.ds.TabContainer;
import com.melsadex.join.homed.stb.component.ds.VideoComponent;
import com.melsadex.join.homed.stb.component.ds.VodPage;
import com.melsadex.join.protocol.a7.RuntimeTypeAdapterFactory;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Calls the data source of a server-described page (a LocalAction with url and params) and reads
 * the answer. Containers and components are read by their "type" field.
 */
public class DataHelper {
    static final String TAG = DataHelper.class.getSimpleName();

    /**
     * Fields declared as Container or Component, such as Page.content or ListContainer.components,
     * are resolved through these factories. Base classes are registered too ("container",
     * "component") so plain blocks still parse.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Container.class, "type", true)
                    .registerSubtype(Container.class, "container")
                    .registerSubtype(ListContainer.class, "list")
                    .registerSubtype(TabContainer.class, "tab")
                    .registerSubtype(SearchContainer.class, "search")
                    .registerSubtype(DetailsContainer.class, "details")
                    .registerSubtype(Page.class, "page")
                    .registerSubtype(VodPage.class, "vod_page")
                    .registerSubtype(StarPage.class, "star_page"))
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Component.class, "type", true)
                    .registerSubtype(Component.class, "component")
                    .registerSubtype(ListCardComponent.class, "list_card")
                    .registerSubtype(HistoryComponent.class, "history")
                    .registerSubtype(VideoComponent.class, "video")
                    .registerSubtype(DetailsTopComponent.class, "details_top")
                    .registerSubtype(StarTopComponent.class, "star_top"))
            .create();

    /**
     * A Class is a Type, so this forwards with no extra params.
     */
    public static <T> void callDS(ServiceHelper serviceHelper, Context context, LocalAction source, Class<T> cls,
                                  ServiceHelper.ResponseHandlerT<T> handler) {
        callDS(serviceHelper, context, source, null, cls, handler);
    }

    /**
     * extraParams are added to the source's own (e.g. page index, filters, keyword). The handler
     * gets false and null when the source has no url, the call fails or the answer is not of the
     * type.
     */
    public static <T> void callDS(ServiceHelper serviceHelper, Context context, LocalAction source,
                                  Map<String, String> extraParams, final Type type,
                                  final ServiceHelper.ResponseHandlerT<T> handler) {
        // On this path the handler runs at once, inside callDS, and gets false and null.
        if (source == null || TextUtils.isEmpty(source.url)) {
            handler.onResponse(false, null);
            return;
        }
        // Params are put in order: base request params, then the source's, then extraParams last.
        RequestParams params = HomedDataManager.getRequestParams();
        if (source.params != null) {
            for (Map.Entry<String, String> e : source.params.entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        }
        if (extraParams != null) {
            for (Map.Entry<String, String> e : extraParams.entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        }
        // The root url and serializer must be set before callServiceAsync because the helper
        // carries them from call to call.
        serviceHelper.setRootUrl(getUrl(source.url));
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        // The raw string is requested so the answer is parsed below with this class's Gson and its
        // subtype adapters.
        serviceHelper.callServiceAsync(context, params, String.class, new ServiceHelper.ResponseHandlerT<String>() {
            @Override
            public void onResponse(boolean success, String result) {
                T value = null;
                if (success && result != null) {
                    try {
                        // A parse exception is logged and leaves value null, which the handler
                        // sees as failure.
                        value = gson.fromJson(result, type);
                    } catch (Exception e) {
                        Log.w(TAG, "bad answer of " + type, e);
                    }
                }
                // Success is reported only when a value was parsed. A successful call whose body
                // parses to null, such as an empty answer, counts as failure.
                handler.onResponse(value != null, value);
            }
        });
    }

    /**
     * A source url without a scheme is a path on the Homed slave server.
     */
    public static String getUrl(String url) {
        if (url.contains("://")) {
            return url;
        }
        return HomedAPI.HOST_SLAVE + (url.startsWith("/") ? "" : "/") + url;
    }
}
