/*
 * Drives a DVB channel scan run by a local HTTP service on 127.0.0.1. Start and stop are sent as
 * GET requests to a port read by reflection from the in-memory MMKV store. Scan progress comes
 * back as Otto ArtMessage events named OTTO_MSG_NAME, which are parsed and forwarded to the
 * Callback passed to the last start call. getInstance registers the single instance with Otto on
 * first use, so it must be called before any events can arrive. The auto-search config list is
 * read as JSON from the app MMKV store.
 */
package com.melsadex.join.homed.operator.dvb;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.operator.ArtMessage;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvbSearch {
    public static final String TAG="DvbSearch-v1.0";
    public static final String OTTO_MSG_NAME = "art.name@dvbsearch";
    public interface Callback{
        /**
         * Codes passed to onSearchState; an unrecognised state string is passed on as 0.
         */
        int STATE_SEARCH_STARTED = 1;
        int STATE_SEARCH_FAILED = 2;
        int STATE_SEARCH_FINISHED=3;
        int STATE_DATA_SAVED=4;

        void onSearchState(int  state);
        void onSearchProgress(int percent,String msg);
    }

    /**
     * Created lazily under the class lock and registered with Otto once.
     */
    private static DvbSearch instance = null;
    /**
     * Shared by every doGet call, each of which replaces it and disconnects it before returning.
     */
    private HttpURLConnection httpURLConnection = null;
    /**
     * Replaced by each start call and left in place by stopSearch, so messages after a stop still
     * reach the last callback.
     */
    private Callback mCallback = null;

    private DvbSearch(){}

    public static DvbSearch getInstance(){
        synchronized (DvbSearch.class){
            if(instance == null){
                instance =new DvbSearch();
                OttoUtils.registerOnUiThread(instance);
            }
        }

        return instance;
    }

    /**
     * Returns false, sending nothing, when no port is stored. Otherwise it returns true once the
     * request has been tried, even if it failed. configName and param are appended as given, and
     * only when non-null.
     */
    public boolean startAutoSearch(Callback callback,String configName,String  param){
        Log.d(TAG, "startAutoSearch configName = " + configName+", param = "+param);
        mCallback = callback;
        String port =  getMmkvPort();
        if (port.equals("")){
            Log.e(TAG, "port is null!");
            return false;
        }

        String url = "http://127.0.0.1:" + port + "/ts_play2?handle=1&tick=24322542"+"&dvbsearch=auto";

        if(configName != null)
            url = url + "&searchconfig="+configName;
        if(param != null)
            url = url + "&searchfreq="+param;

        Log.d(TAG, "startAutoSearch url = " + url);
        doGet(url);
        Log.d(TAG, "startAutoSearch out");
        return true;
    }

    /**
     * param is always appended, so a null param is sent as the text null; configName is added only
     * when non-null.
     */
    public boolean startManualSearch(Callback callback,String  param,String configName){
        Log.d(TAG, "startManualSearch configName = " + configName+", param = "+param);
        mCallback = callback;
        String port =  getMmkvPort();
        if (port.equals("")){
            Log.e(TAG, "startManualSearch port is null!");
            return false;
        }

        String url = "http://127.0.0.1:" + port + "/ts_play2?handle=1&tick=24322542"+"&dvbsearch=manual&searchfreq="+param;
        if(configName != null)
            url = url + "&searchconfig="+configName;

        Log.d(TAG, "startManualSearch url = " + url);
        doGet(url);
        Log.d(TAG, "startManualSearch out");
        return true;
    }

    /**
     * Sends the stop action to the same service and leaves the callback registered.
     */
    public void stopSearch(){
        Log.d(TAG, "stopSearch in");
        String port =  getMmkvPort();
        if (port.equals("")){
            Log.e(TAG, "stopSearch port is null!");
            return;
        }
        String url = "http://127.0.0.1:" + port + "/ts_play2?handle=1&tick=24322542"+"&action=stop";
        Log.d(TAG, "stopSearch url = " + url);
        doGet(url);
        Log.d(TAG, "stopSearch out");
    }

    /**
     * Expects a JSON array of objects and merges every key of every object into one map, so later
     * keys win: [{"a":"x"},{"b":"y"}] gives a=x and b=y. The "{}" default is not an array, so it
     * throws and an empty map is returned.
     */
    public Map<String,String> listAutoSearchConfig() {
        Log.d(TAG, "listAutoSearchConfig in");
        Map<String,String> map= new HashMap<String,String>();

        String cfg = getMmkvConfig();
        Log.d(TAG, "listAutoSearchConfig cfg = " + cfg);

        try {
            JSONArray jsonArray=new JSONArray(cfg);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    Log.d(TAG, "listAutoSearchConfig key = " + key+",value = "+value);
                    map.put(key,value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "listAutoSearchConfig out map size "+map.size());

        return map;
    }

    @Subscribe
    public void onArtMessage(ArtMessage event) {
        Log.d(TAG, "onArtMessage event : " +event );
        try {
            String name = event.getName();
            String msg=event.getMsg();

            if (TextUtils.equals(name, OTTO_MSG_NAME)) {
                Log.d(TAG, "onArtMessage name : " + name + ", msg : " + msg);

                JSONObject msgObj = new JSONObject(msg);
                if(TextUtils.equals("search_state", msgObj.optString("action"))){


                    String state = msgObj.optString("state");

                    // Stays 0 when the state string matches none of the four known values, and 0
                    // is still delivered.
                    int t =0;
                    if(TextUtils.equals(state,"started"))
                        t = Callback.STATE_SEARCH_STARTED;
                    else if(TextUtils.equals(state,"failed"))
                        t = Callback.STATE_SEARCH_FAILED;
                    else if(TextUtils.equals(state,"finished"))
                        t = Callback.STATE_SEARCH_FINISHED;
                    else if(TextUtils.equals(state,"datasaved"))
                        t=Callback.STATE_DATA_SAVED;

                    if(mCallback != null){
                        mCallback.onSearchState(t);
                    }

                }else if(TextUtils.equals("search_progress", msgObj.optString("action"))){
                    String percent=  msgObj.optString("percent","0");
                    String smsg = msgObj.optString("msg");
                    if(mCallback != null){
                        mCallback.onSearchProgress(Integer.parseInt(percent),smsg);
                    }
                }
            }
        }catch (Exception e){
            Log.w(TAG,e);
        }
    }



    /**
     * Runs on the calling thread. It only sends the request and logs the status code; the response
     * body is never read. Only the connect timeout is set here, at 3 seconds.
     */
    private void doGet(final String surl) {
        try {
            URL url = new URL(surl);
            httpURLConnection = (HttpURLConnection) url.openConnection();

            //设置是否向HttpURLConnection输出，因为是Get请求，参数都包含在URL中，所以Get请求不用设置
            //因为Get方式不需要写出参数给服务器，所以DoOutput值默认为false
            httpURLConnection.setDoOutput(false);
            //是否从HttpURLConnection读入 ，默认情况下是true
            httpURLConnection.setDoInput(true);
            //设置请求方式
            httpURLConnection.setRequestMethod("GET");
            //设置是否使用缓存
            httpURLConnection.setUseCaches(true);
            // 设置此 HttpURLConnection 实例是否应该自动执行 HTTP 重定向，默认为true
            httpURLConnection.setInstanceFollowRedirects(true);
            //设置连接超时的时间
            httpURLConnection.setConnectTimeout(3000);
            //连接，从上述至此的配置必须要在connect之前完成
            httpURLConnection.connect();
            //得到响应码
            int code = httpURLConnection.getResponseCode();
            Log.d(TAG, "doGet code : " + code);


        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            // Runs even when the connection or request fails, so no connection is left open
            // between calls.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * The store class is loaded by reflection from the "mem" store under key "liveplay.port". If
     * the class is absent, any call fails, or the store is null, the result is "", which every
     * caller treats as no service.
     */
    private String getMmkvPort(){
        String port = "";
        try{
            Class<?> clazz = Class.forName("com.tencent.mmkv.MMKV");
            Method mmkvWithID = clazz.getMethod("mmkvWithID",
                    String.class);
            Object memMMKV = mmkvWithID.invoke(null, "mem");
            if(memMMKV == null)
                return port;

            Method decodeString = clazz.getMethod("decodeString", String.class, String.class);
            port = (String) decodeString.invoke(memMMKV,"liveplay.port","");


        } catch (Exception e) {
            e.printStackTrace();
            return port;
        }

        return port;
    }
    /**
     * Reads key "dvbserach.config" from the "app" store the same way, falling back to "{}" when
     * the store or value is unavailable.
     */
    private String getMmkvConfig(){
        String config = "{}";
        try{
            Class<?> clazz = Class.forName("com.tencent.mmkv.MMKV");
            Method mmkvWithID = clazz.getMethod("mmkvWithID",
                    String.class);
            Object appMMKV = mmkvWithID.invoke(null, "app");
            if(appMMKV == null)
                return config;

            Method decodeString = clazz.getMethod("decodeString", String.class, String.class);
            config= (String) decodeString.invoke(appMMKV,"dvbserach.config","{}");


        } catch (Exception e) {
            e.printStackTrace();
            return config;
        }

        return config;
    }


}
