/*
 * Builds a four-entry health menu (weight, detailed data, weight evaluation, blood pressure) and
 * feeds each entry's content pane from shared static lists. A broadcast from the scale stores
 * weight, heart rate and impedance in static strings. Two seconds after the last broadcast those
 * values are saved and the user profile is fetched again. The profile supplies height, gender and
 * age; a worker thread then queries a body-composition web service, and the JSON reply is parsed
 * on the handler into the static lists. Recommended apps are fetched alongside. Every async result
 * ends in goNow(nowOn), which rebuilds whichever nested provider is currently active.
 */
package com.melsadex.join.homed.stb.user.data.weightscale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.recommend.RecommendSubList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_20;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_21;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_22;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightScaleListMenu extends SuperDataProviderFragment {
    private static final String TAG = WeightScaleListMenu.class.getSimpleName();

    /**
     * Every metric row from the last body-composition reply; cleared at the start of each parse
     * and shown in full by MyWeightLists.
     */
    public static List<BaseContentItem> currentAllList = new ArrayList<>();
    /**
     * Only the BMI and body-fat rows, shown under the header row by Myweights; cleared by
     * getUserInfo before each profile request.
     */
    public static List<BaseContentItem> currentMyWeightList = new ArrayList<>();
    /**
     * Profile header row plus the BMI description/tips row, shown by MyLevels; also cleared by
     * getUserInfo.
     */
    public static List<BaseContentItem> currentMyTipsList = new ArrayList<>();
    /**
     * Recommended programs from all sublists in reply order; Myweights and MyBPM show the first
     * five, MyLevels the last five.
     */
    public static List<Program> currentMyAppsList = new ArrayList<>();
    /**
     * Header row holding the nickname and current weight; rebuilt on each successful profile
     * fetch, and its weight text is patched in place by the broadcast receiver.
     */
    static BaseContentItem myWeightItem;
    public static String localweightScale = "";

    /**
     * Latest scale readings kept as strings: loaded from preferences, overwritten by each
     * broadcast and written back by updateHeight; human_into is sent as the impedance parameter.
     */
    private static String heart_rate = "";
    private static String weight = "";
    private static String human_into = "";

    Myweights myweights;
    MyWeightLists myWeightLists;
    MyLevels myLevels;
    /**
     * Which pane is active, 1 to 4, matching the menu dataId values; set by createData and by each
     * provider's onResume so that late async results refresh the visible pane.
     */
    private static int nowOn = 1;

    /**
     * Message code that triggers updateHeight; the receiver sends the same value as a literal 0.
     */
    private static final int UPdateHeight = 0;
    /**
     * Created in onCreate on the thread that runs it; used both to debounce scale broadcasts and
     * to move JSON parsing off the worker thread.
     */
    private static Handler localHandr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered first, and serviceHelper is assigned before onResume can call
        // getUserInfo or getAPPList, which both use it.
        super.onCreate(savedInstanceState);
        registerRechargeReceiver();
        serviceHelper = Network.getServiceHelper();

        // Falls back to "0" for heart rate and weight and to an empty impedance when nothing was
        // saved yet; updateHeight writes the same file and keys.
        SharedPreferences sPreferences = mActivity.getSharedPreferences("userweightscale", Context.MODE_PRIVATE);
        heart_rate = sPreferences.getString("heart_rate", "0");
        weight = sPreferences.getString("weight", "0");
        human_into = sPreferences.getString("human_into", "");

        // Read from the launching intent's "index" extra, 0 when absent, before the menu list is
        // built.
        currentMenuItemIndex = getActivity().getIntent().getIntExtra("index", 0);
        getCurrentMenuList();

        localHandr = new Handler() {
            public void handleMessage(Message msg) {
                Log.d(TAG, "msg.what = " + msg.what);
                switch (msg.what) {
                    case UPdateHeight:
                        updateHeight();
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Pairs with registerRechargeReceiver in onCreate; destroying without a prior registration
        // would make unregisterReceiver throw.
        mActivity.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void getCurrentMenuList() {
        // Builds four items whose dataId values 1 to 4 are what createData switches on; only the
        // first carries the section title.
        currentMenuItemList.clear();
        BaseMenuItem menuItem = new BaseMenuItem();
        menuItem.topTitleName = "我的健康";
        menuItem.dataId = 1;
        menuItem.styleId = 10024;
        menuItem.menuName = "我的体重";
        currentMenuItemList.add(menuItem);

        menuItem = new BaseMenuItem();
        menuItem.dataId = 2;
        menuItem.styleId = 10026;
        menuItem.menuName = "详细数据";
        currentMenuItemList.add(menuItem);

        menuItem = new BaseMenuItem();
        menuItem.dataId = 3;
        menuItem.styleId = 10025;
        menuItem.menuName = "体重评价";
        currentMenuItemList.add(menuItem);

        menuItem = new BaseMenuItem();
        menuItem.dataId = 4;
        menuItem.styleId = 10024;
        menuItem.menuName = "我的血压";
        currentMenuItemList.add(menuItem);

        // Removing any pending message 1 before sending keeps repeated calls from queuing more
        // than one.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Bus subscriptions exist only between onResume and onPause, so onProgramType and
        // onBPMData fire only while the fragment is resumed.
        OttoUtils.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Profile and app list are refreshed on every resume, and only for a logged-in user;
        // otherwise the lists keep their previous contents.
        if(StbApp.isLogin()) {
            getUserInfo();
            getAPPList();
        }
        OttoUtils.getBus().register(this);
    }

    @Subscribe
    public void onProgramType(ProgramType root) {
        if(StbApp.isLogin()) {
            getUserInfo();
            getAPPList();
        }
    }

    @Subscribe
    public void onBPMData(HealthDataHolder.BPMData data) {
        Log.d(TAG, "onBPMData data = " + data + ", contentData = " + contentData);
        // If the blood-pressure pane is showing, it is rebuilt directly from
        // HealthDataHolder.lastBPM; otherwise the callback is notified instead.
        if (contentData instanceof MyBPM) {
            contentData.getCurrentContentList();
        } else if (dataProviderCallback != null) {
            dataProviderCallback.onDataMessage(1001, 3);
        }
    }

    @Override
    protected void createData(BaseMenuItem menuItem) {
        // A fresh provider is created on each selection and kept in its typed field, so goNow can
        // reach it later; MyBPM is not kept in a field, and later refreshes of it go through
        // contentData.
        switch (menuItem.dataId) {
            case 1:
                contentData = myweights = new Myweights();
                nowOn = 1;
                goNow(nowOn);
                break;
            case 2:
                contentData = myWeightLists = new MyWeightLists();
                nowOn = 2;
                goNow(nowOn);
                break;
            case 3:
                contentData = myLevels = new MyLevels();
                nowOn = 3;
                goNow(nowOn);
                break;
            case 4:
                contentData = new MyBPM();
                nowOn = 4;
                contentData.getCurrentContentList();
                break;
        }
    }

    /**
     * Routes a refresh to the provider for pane i and makes it contentData again. The null checks
     * matter because async replies can arrive before that pane was ever created. Value 4 falls to
     * the default branch, which refreshes whatever contentData holds.
     */
    void goNow(int i) {
        switch (i) {
            case 1:
                if (myweights != null) {
                    contentData = myweights;
                    myweights.getCurrentContentList();
                }
                break;
            case 2:
                if (myWeightLists != null) {
                    contentData = myWeightLists;
                    myWeightLists.getCurrentContentList();
                }
                break;
            case 3:
                if (myLevels != null) {
                    contentData = myLevels;
                    myLevels.getCurrentContentList();
                }
                break;
            default:
                if (contentData != null) {
                    contentData.getCurrentContentList();
                }
                break;
        }
    }

    /**
     * Weight pane: header row, BMI and body-fat rows, then a computed heart-rate row, followed by
     * the first five recommended apps.
     */
    public static class Myweights extends CommonDataProvider_20 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Marks this pane active so profile, parse and app-list replies refresh it.
            nowOn = 1;
        }

        @Override
        public synchronized void getCurrentContentList() {
            currentContentList.clear();
            if (currentMyWeightList != null) {
                if (myWeightItem != null) currentContentList.add(myWeightItem);
                for (BaseContentItem bcItem : currentMyWeightList) {
                    currentContentList.add(bcItem);
                }
                //心率高低，测量结果，自己加，测量单位bpm
                BaseContentItem bcphr = new BaseContentItem();
                // The label shows the raw string, while the classification below uses the value
                // truncated to an int.
                bcphr.contentName = "心率" + ":" + heart_rate;

                // Empty or non-numeric text becomes 0 and is rated too low. For example, "100.9"
                // truncates to 100 and is normal because the normal range includes 100, and "161"
                // is rated too high.
                int tmp_heart_rate = 0;
                if (!TextUtils.isEmpty(heart_rate)) {
                    try {
                        tmp_heart_rate = (int) Double.parseDouble(heart_rate);
                    } catch (NumberFormatException e) {
                        tmp_heart_rate = 0;
                    }
                }
                if (tmp_heart_rate < 40) {
                    bcphr.contentValueOne = "过低";//过低  (,40)
                    bcphr.contentValueTwo = "low";//过低  (,40)
                } else if (40 <= tmp_heart_rate && tmp_heart_rate < 60) {
                    bcphr.contentValueOne = "偏低";//偏低 [40,60)
                    bcphr.contentValueTwo = "low";//偏低 [40,60)
                } else if (60 <= tmp_heart_rate && tmp_heart_rate <= 100) {
                    bcphr.contentValueOne = "正常";//正常 [60,100]
                    bcphr.contentValueTwo = "ok";//正常 [60,100]
                } else if (100 < tmp_heart_rate && tmp_heart_rate <= 160) {
                    bcphr.contentValueOne = "偏高";//偏高 (100,160]
                    bcphr.contentValueTwo = "high";//偏高 (100,160]
                } else if (160 < tmp_heart_rate) {
                    bcphr.contentValueOne = "过高";//过高 (160,∞)
                    bcphr.contentValueTwo = "high";//过高 (160,∞)
                } else {
                    bcphr.contentValueOne = "正常";
                    bcphr.contentValueTwo = "ok";
                }
                currentContentList.add(bcphr);


            }
            if (currentMyAppsList != null) {
                currentAppsList.clear();
                // x counts every program but only indices 0 to 4 are copied; with 10 programs the
                // first five are shown.
                int x = 0;
                for (Program p : currentMyAppsList) {
                    if (x < 5) currentAppsList.add(p);
                    x++;
                }
            }
            Log.d(TAG, "CommonDataProvider_20 MSG_CONTENT_LIST_UPDATE" + " currentAppsList=" + currentAppsList.size());

            // Message 2 is coalesced the same way as message 1 in getCurrentMenuList.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            super.clickRightMenu(baseContentItem);
        }
    }

    /**
     * Detailed-data pane showing every row parsed from the last body-composition reply.
     */
    public static class MyWeightLists extends CommonDataProvider_22 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            nowOn = 2;
        }

        @Override
        public void getCurrentContentList() {

            // The clear, copy and update message all sit inside the null check, so a null list
            // would leave the old rows on screen.
            if (currentAllList != null) {
                currentContentList.clear();
                for (BaseContentItem bcItem : currentAllList) {
                    currentContentList.add(bcItem);
                }
                Log.d(TAG, "CommonDataProvider_22 MSG_CONTENT_LIST_UPDATE");
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessage(2);
            }
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
        }
    }

    /**
     * Weight-evaluation pane showing the profile header and BMI tips, followed by the last five
     * recommended apps.
     */
    public static class MyLevels extends CommonDataProvider_21 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public void onResume() {
            super.onResume();
            nowOn = 3;
        }


        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            if (currentMyTipsList != null) {
                currentContentList.clear();
                for (BaseContentItem bcItem : currentMyTipsList) {
                    currentContentList.add(bcItem);
                }
            }
            if (currentMyAppsList != null) {
                currentAppsList.clear();
                for (int i = 0; i < currentMyAppsList.size(); i++) {
                    Program p = currentMyAppsList.get(i);
                    // Keeps indices above size minus 6. With 10 programs, i > 4 keeps indices 5 to
                    // 9; with 3 programs, i > -3 keeps all three.
                    if (i > (currentMyAppsList.size() - 6))
                        currentAppsList.add(p);
                }
            }
            Log.d(TAG, "CommonDataProvider_21 MSG_CONTENT_LIST_UPDATE");

            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);

        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            super.clickRightMenu(baseContentItem);
        }
    }

    /**
     * Blood-pressure pane built from the static HealthDataHolder.lastBPM rather than from this
     * fragment's lists.
     */
    public static class MyBPM extends CommonDataProvider_20 {
        @Override
        public void onResume() {
            super.onResume();
            nowOn = 4;
        }

        @Override
        public synchronized void getCurrentContentList() {
            currentContentList.clear();
            // The "BPM" status row is always added; with no data, or with a state other than 203
            // or 204, it is the only content row and has no value.
            HealthDataHolder.BPMData data = HealthDataHolder.lastBPM;
            Log.d(TAG, "getCurrentContentList data = " + data);
            BaseContentItem baseContentItem = new BaseContentItem();
            baseContentItem.contentName = "BPM";
            currentContentList.add(baseContentItem);
            if (data != null) {
                Log.d(TAG, "BPM state = " + data.state);
                switch (data.state) {
                    // measuring
                    case 203:
                        // The rows below are added to the list before their values are set; this
                        // works because the list holds references to the same objects.
                        baseContentItem.contentValueTwo = "正在测量，压力值：" + data.press;
                        break;
                    // measurement finished
                    case 204:
                        baseContentItem.contentValueTwo = "测量完成";
                        baseContentItem = new BaseContentItem();
                        baseContentItem.contentName = "收缩压 " + data.systolic + " mmHg";
                        currentContentList.add(baseContentItem);
                        // Systolic below 90 is low and above 140 is high, with 90 to 140 inclusive
                        // normal; for example, 145 mmHg gives "high".
                        if (data.systolic < 90) {
                            baseContentItem.contentValueOne = "偏低";
                            baseContentItem.contentValueTwo = "low";
                        } else if (data.systolic > 140) {
                            baseContentItem.contentValueOne = "偏高";
                            baseContentItem.contentValueTwo = "high";
                        } else {
                            baseContentItem.contentValueOne = "正常";
                            baseContentItem.contentValueTwo = "ok";
                        }

                        baseContentItem = new BaseContentItem();
                        baseContentItem.contentName = "舒张压 " + data.diastolic + " mmHg";
                        currentContentList.add(baseContentItem);
                        // Diastolic below 60 is low and above 90 is high; pulse below 60 is low
                        // and above 100 is high.
                        if (data.diastolic < 60) {
                            baseContentItem.contentValueOne = "偏低";
                            baseContentItem.contentValueTwo = "low";
                        } else if (data.diastolic > 90) {
                            baseContentItem.contentValueOne = "偏高";
                            baseContentItem.contentValueTwo = "high";
                        } else {
                            baseContentItem.contentValueOne = "正常";
                            baseContentItem.contentValueTwo = "ok";
                        }

                        baseContentItem = new BaseContentItem();
                        baseContentItem.contentName = "心率 " + data.pulse + "次/分";
                        // An anomaly flag of exactly 1 appends an irregular-heartbeat note to the
                        // pulse label.
                        if (data.heartAnomaly == 1) {
                            baseContentItem.contentName += ", 心率不齐";
                        }
                        currentContentList.add(baseContentItem);
                        if (data.pulse < 60) {
                            baseContentItem.contentValueOne = "偏低";
                            baseContentItem.contentValueTwo = "low";
                        } else if (data.pulse > 100) {
                            baseContentItem.contentValueOne = "偏高";
                            baseContentItem.contentValueTwo = "high";
                        } else {
                            baseContentItem.contentValueOne = "正常";
                            baseContentItem.contentValueTwo = "ok";
                        }
                        break;
                }
            }

            if (currentMyAppsList != null) {
                currentAppsList.clear();
                int x = 0;
                for (Program p : currentMyAppsList) {
                    if (x < 5) currentAppsList.add(p);
                    x++;
                }
            }
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs on the worker thread started by getUserInfo. It builds a GET query from the profile
     * age, height and gender and the scale weight and impedance. When no impedance has been
     * received, a fixed default is sent. Exceptions propagate to updateRunnable, which logs them.
     */
    private void _getSystemJson() throws Exception {
        // sex: 1 = male, 0 = female; age is derived from the birthday
        String tempimpedance = human_into;
        if (TextUtils.isEmpty(tempimpedance)) tempimpedance = "1231321";
        String uriPath = "https://tp.lefuenergy.com/quick-app/api/getStandardBodyData?" + "age=" + age + "&height=" + height
                + "&impedance=" + tempimpedance + "&sex=" + gender + "&weightKg=" + weight;
        Log.d(TAG, "uriPath = " + uriPath);
        // The token is appended after the URL has been logged, so it does not appear in the log.
        uriPath = uriPath + "&token=" + weihtToken;
        // A missing height or weight returns before any connection is opened; the lists stay as
        // getUserInfo left them.
        if (TextUtils.isEmpty(height)) return;
        if (TextUtils.isEmpty(weight)) return;
        URL url = new URL(uriPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect timeout is set; only a 200 reply is read, and its bytes are decoded
        // with the platform default charset.
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        Log.d(TAG, "getImgJson()code=" + conn.getResponseCode());
        if (conn.getResponseCode() == 200) {
            InputStream is = conn.getInputStream();
            byte[] data = readStream(is);
            final String json = new String(data);
            if (!"".equals(json)) {
                // Parsing is posted to the handler so the static lists and providers are changed
                // on the handler's thread rather than on this worker.
                localHandr.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseWeightJson(json);
                        } catch (Exception e) {
                            Log.d(TAG, "parseWeightJson()Exception");
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            Log.d(TAG, "getImgJson()no 200");
        }
        conn.disconnect();
    }

    /**
     * Defaults used until a profile reply arrives; getUserInfo overwrites height, gender and age
     * before the worker thread is started.
     */
    private String gender = "0";
    private String height = "0";
    private int age = 20;
    private static final String weihtToken = "YOUR_APP_TOKEN";//AppToken

    private static final String weightUrl = "https://tp.lefuenergy.com/quick-app/api/getStandardBodyData";

    private User mUser;

    /**
     * Expects an "obj" member holding the metric array; getString returns the array's text either
     * way, and it is re-parsed.
     */
    private void parseWeightJson(String json) {
        Log.i(TAG, "parseWeightJson json = " + json);
        try {
            // Cleared even if parsing later fails, so a bad reply leaves only the rows built
            // before the failing entry.
            currentAllList.clear();
            JSONObject allJson = new JSONObject(json);
            JSONArray infoArr = new JSONArray(allJson.getString("obj"));
            if (infoArr.length() > 0) {
                for (int i = 0; i < infoArr.length(); i++) {
                    JSONObject tempJson = infoArr.getJSONObject(i);
                    Log.d(TAG, "infoArr.getJSONObject:" + tempJson.toString());
                    // Each entry must have all eight keys, since getString throws on a missing
                    // key. A JSONException aborts the whole loop, is caught below, and skips the
                    // goNow refresh.
                    String name = tempJson.getString("name");
                    String unit = tempJson.getString("unit");
                    String num = tempJson.getString("num");
                    String level = tempJson.getString("level");
                    String levelStand = tempJson.getString("levelStand");
                    // The value is discarded; the call only makes a missing "definition" key fail
                    // like the others.
                    tempJson.getString("definition");
                    String description = tempJson.getString("description");
                    String tips = tempJson.getString("tips");

                    BaseContentItem baseContentItem = new BaseContentItem();
                    baseContentItem.contentName = name + ":" + num + unit;
                    // For the body-type row, the label shows the level text instead of number plus
                    // unit.
                    if (baseContentItem.contentName.contains("身体类型")) {
                        baseContentItem.contentName = name + ":" + level;
                    }

                    baseContentItem.contentValueOne = level;

                    // levelStand looks like "[low,high]". With "[18.5,24]", num 22.1 is "ok", 17
                    // is "low", 25 is "high", and exactly 24 falls to "normal". Fewer than two
                    // bounds also leaves "normal".
                    String templevelStand = levelStand.replace("[", "").replace("]", "");
                    String temlevelStandArr[] = templevelStand.split(",");
                    baseContentItem.contentValueTwo = "normal";
                    if (temlevelStandArr != null && temlevelStandArr.length > 1) {
                        // Non-numeric bounds or num throw NumberFormatException, which this method
                        // does not catch; the posting Runnable logs it.
                        float x = Float.parseFloat(temlevelStandArr[0]);
                        float y = Float.parseFloat(temlevelStandArr[1]);
                        float z = Float.parseFloat(num);
                        if (x < z && z < y) {
                            baseContentItem.contentValueTwo = "ok";
                        } else if (z < x) baseContentItem.contentValueTwo = "low";
                        else if (y < z) baseContentItem.contentValueTwo = "high";
                        else baseContentItem.contentValueTwo = "normal";
                    }
                    Log.d(TAG, name + "," + baseContentItem.contentValueOne + baseContentItem.contentValueTwo);
                    // BMI rows feed both the weight pane and a tips row holding description and
                    // tips; body-fat rows feed only the weight pane; every row goes to
                    // currentAllList.
                    if (name.equals("BMI")) {
                        currentMyWeightList.add(baseContentItem);
                        BaseContentItem currentMyTips = new BaseContentItem();
                        currentMyTips.contentName = "BMI";
                        currentMyTips.contentValueOne = description;
                        currentMyTips.contentValueTwo = tips;
                        currentMyTipsList.add(currentMyTips);
                    }
                    if (name.equals("体脂率")) {
                        currentMyWeightList.add(baseContentItem);
                    }
                    currentAllList.add(baseContentItem);
                }
            }
            // Refreshes only the active pane; the others pick up the new lists when goNow next
            // reaches them.
            goNow(nowOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the network call so it can run on a plain Thread, and logs any exception instead of
     * letting it end the thread.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                _getSystemJson();
            } catch (Exception e) {
                Log.d(TAG, "updateRunnable()Exception");
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads in 1 KB chunks until end of stream and returns the whole body in memory; the input
     * stream is closed here, not by the caller.
     */
    private static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.close();
        inputStream.close();
        return bout.toByteArray();
    }

    private ServiceHelper serviceHelper;

    private void getUserInfo() {
        // Both lists are cleared before the request, so stale rows disappear; the reply callback
        // and parseWeightJson refill them.
        currentMyWeightList.clear();
        currentMyTipsList.clear();
        String url = HomedAPI.ACCOUNT_USER_GET_INFO;
        Log.d(TAG, "getUserInfo url=" + url);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        serviceHelper.setRootUrl(url);
        serviceHelper.callServiceAsync(getActivity(), params, User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User out) {
                Log.d(TAG, "getUserInfo success " + success);
                // Only a successful call with a non-null user and ret 0 counts; any other reply
                // sets mUser to null and leaves the lists empty.
                if (success == true && out != null && out.ret == 0L) {
                    Calendar calendar = Calendar.getInstance();
                    mUser = out;
                    height = getUserHeight(mUser);
                    // Profile gender "2" maps to the query value "0"; anything else maps to "1".
                    if ("2".equals(mUser.gender))
                        gender = "0";
                    else gender = "1";
                    // Age is the current year minus the first four characters of the birthday, and
                    // only when the birthday is longer than four characters; an age over 100 (for
                    // example 120) is replaced by 28.
                    if (mUser.birthday.length() > 4)
                        age = calendar.get(Calendar.YEAR) - Integer.valueOf(mUser.birthday.substring(0, 4));
                    if (age > 100) age = 28;
                    Log.d(TAG, "getUserInfo birthday " + mUser.birthday + ",age=" + age);

                    BaseContentItem myWeightItem1 = new BaseContentItem();
                    myWeightItem1.contentName = "Name";
                    myWeightItem1.contentValueOne = "Name";
                    myWeightItem1.contentValueTwo = "0";
                    // The nickname overrides the placeholder and the weight string gets "kg"; the
                    // same object also heads the tips list.
                    if (mUser != null) myWeightItem1.contentValueOne = mUser.nick_name;
                    myWeightItem1.contentValueTwo = weight + "kg";
                    myWeightItem = myWeightItem1;
                    currentMyTipsList.add(myWeightItem);

                    // A missing height or a negative age (a birth year after the current year)
                    // shows a warning and refreshes the pane without querying; otherwise a worker
                    // thread runs _getSystemJson.
                    if (TextUtils.isEmpty(height)) {
                        ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "请完善身高信息！");
                        goNow(nowOn);
                    } else if (age < 0) {
                        ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "请完善生日信息！");
                        goNow(nowOn);
                    } else new Thread(updateRunnable).start();
                } else {
                    mUser = null;
                }
            }
        });
    }

    /**
     * Asks for up to 10 recommended items of content type 1108 using the session token.
     */
    public void getAPPList() {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("contenttype", "1108");
        params.put("num", "10");
        Log.d(TAG, "getAPPList:RECOOMEND_GET_CONTENT_RECOMMEND:" + HomedAPI.RECOOMEND_GET_CONTENT_RECOMMEND);
        Log.d(TAG, "getAPPList:params:" + params.toString());
        serviceHelper.setRootUrl(HomedAPI.RECOOMEND_GET_CONTENT_RECOMMEND);
        serviceHelper.callServiceAsync(getActivity(), params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList out) {
                Log.d(TAG, "getAPPList:" + success);
                // The list is replaced only on success, so a failed request keeps the previous
                // apps. An empty reply empties the list, and the active pane is still refreshed.
                if (success == true) {
                    currentMyAppsList.clear();
                    if (out.recommend_list != null && out.recommend_list.size() > 0) {
                        Log.d(TAG, "getAPPList:" + (out.recommend_list));
                        for (RecommendSubList subLIst : out.recommend_list) {
                            for (Program p : subLIst.list) {
                                currentMyAppsList.add(p);
                            }
                        }
                        Log.d(TAG, "getAPPList:program_list.size=" + currentMyAppsList.size());
                    } else {
                        Log.d(TAG, "getAPPList no data total");
                    }
                    goNow(nowOn);
                }
            }

        });

    }

    private String getUserHeight(User user) {
        String height = "";
        // Serialises the profile's extend data with the shared Gson and reads WORK_EXTEND.height.
        // A missing object or key is caught and yields "".
        String jsonStr = HomedDataManager.gson.toJson(user.extend);
        Log.d(TAG, "getUserHeight allExtendObj jsonStr0= " + jsonStr);
        try {
            JSONObject allExtendObjJson = new JSONObject(jsonStr);
            JSONObject workExtendJson = allExtendObjJson.getJSONObject("WORK_EXTEND");
            height = (String) workExtendJson.get("height");
            Log.d(TAG, "getUserHeight height= " + height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Strips the unit case-insensitively, for example "175CM" becomes "175"; an empty height
        // stays "" and triggers the height warning in getUserInfo.
        if (TextUtils.isEmpty(height)) height = "";
        else height = height.toLowerCase().replace("cm", "");
        return height;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            Log.v(TAG, "onReceive action:" + intent.getAction());
            // The intent carries a JSON string under "weighing_scale_info" whose "ext" object
            // holds weight, heart_rate and human_into; each value is turned into a string by
            // concatenation.
            if (intent.getAction().equals(ACTION_IPANEL_IOT)) {
                String allweightInfo = intent.getStringExtra("weighing_scale_info");
                try {
                    JSONObject allextJson = new JSONObject(allweightInfo);
                    JSONObject weightJson = allextJson.getJSONObject("ext");
                    Log.v(TAG, "weightJson,weight=" + weightJson.get("weight") + ",heart_rate=" + weightJson.get("heart_rate") + ",human_into=" + weightJson.get("human_into"));
                    heart_rate = weightJson.get("heart_rate") + "";
                    weight = weightJson.get("weight") + "";
                    human_into = weightJson.get("human_into") + "";
                    // The header weight is patched only once a profile reply has built the header
                    // row; the weight pane is rebuilt if it is active, otherwise the callback is
                    // notified.
                    if (myWeightItem != null) {
                        myWeightItem.contentValueTwo = weight + "kg";
                        //有体重才去更新页面
                        if (contentData instanceof Myweights) {
                            contentData.getCurrentContentList();
                        } else if (dataProviderCallback != null) {
                            dataProviderCallback.onDataMessage(1001, 0);
                        }
                    }
                    // Debounces bursts: each broadcast cancels the pending save and reschedules
                    // it, so updateHeight runs once, 2 seconds after the last broadcast.
                    localHandr.removeMessages(0);
                    localHandr.sendEmptyMessageDelayed(0, 2 * 1000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    private static final String ACTION_IPANEL_IOT = "cn.melsadex.iot.ACTION";

    /**
     * Registered against the host activity in onCreate and unregistered in onDestroy.
     */
    private void registerRechargeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_IPANEL_IOT);
        mActivity.registerReceiver(receiver, filter);
    }

    /**
     * Saves the latest scale values with a "needChange" flag set to "true"; commit writes
     * synchronously. It then re-fetches the profile so the body-composition query uses the new
     * weight and impedance.
     */
    private void updateHeight() {
        SharedPreferences sPreferences = mActivity.getSharedPreferences("userweightscale", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putString("heart_rate", heart_rate);
        editor.putString("weight", weight);
        editor.putString("human_into", human_into);
        editor.putString("needChange", "true");
        editor.commit();

        getUserInfo();
    }

    /**
     * Plain holders with public string fields and no behaviour; nothing shown here reads or writes
     * them.
     */
    static class BondListReq {
        public String action;
        public String type;
    }

    static class DeleteDeviceReq {
        public String action;
        public String device_name;
        public String key;
        public String type;
    }

    static class DeviceListReq {
        public String action;
        public String type;
    }
}
