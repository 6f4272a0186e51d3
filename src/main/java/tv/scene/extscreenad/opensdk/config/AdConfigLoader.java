/*
 * Fetches the ad configuration for an app key from the server and caches it in PrefsStore, where
 * the security-check switches, report URLs and request limits become readable by other code.
 * loadAdConfig passes two gates before requesting: canRequest enforces a minimum interval since
 * the last saved response, and checkDailyLimit caps saved responses per day of year. Only a
 * response that passes ResponseValidator and parses to a bean with non-null data reaches
 * saveAdConfig. That method updates the timestamp, day and counter both gates read next time, so
 * failed requests count toward neither limit.
 */
package tv.scene.extscreenad.opensdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;

import tv.scene.extscreenad.net.bean.AdConfigBean;
import tv.scene.extscreenad.opensdk.util.AdLog;
import tv.scene.extscreenad.opensdk.util.PrefsStore;
import tv.scene.extscreenad.opensdk.util.ResponseValidator;
import tv.scene.extscreenad.http.api.NetworkClient;
import tv.scene.extscreenad.http.api.ResponseCallback;

/**
 * 广告配置信息（含安全监测开关）获取模块
 */
public class AdConfigLoader {


    /**
     * Returns false while fewer than adConfigRequestInterval minutes have passed since
     * adConfigLastRequestTime; a stored 0 falls back to 60, and -1 turns the interval off. With
     * interval 60 and the last save 30 minutes ago, 1,800,000 ms is below 3,600,000 ms, so no
     * request is made.
     */
    private static boolean canRequest(PrefsStore prefs) {
        long last_config_request_time = prefs.getLong("adConfigLastRequestTime", 0L);//获取上次请求时间
        int req_interval = prefs.getInt("adConfigRequestInterval", 60);//请求间隔(分钟)
        if (req_interval == 0) req_interval = 60;
        long current_time = System.currentTimeMillis();
        if (current_time - last_config_request_time < req_interval * 1000 * 60 && req_interval != -1) {
            AdLog.log("request time < 60 min , no request");//距上次请求不足请求间隔，不请求
            return false;
        }

        return true;
    }

    //获取广告配置信息
    public static void loadAdConfig(final Context context, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            AdLog.log("appKey is empty");
            return;
        }

        final PrefsStore prefs = PrefsStore.getInstance(context);

        // The checks run in this order, so checkDailyLimit, which also clears the stored count
        // when the day changes, runs only once the interval allows a request.
        if (!canRequest(prefs)) return;
        if (!checkDailyLimit(prefs)) return;


        NetworkClient.getInstance().requestAdConfig(context, appKey, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {

                if (new ResponseValidator().isValid(s)) {
                    AdConfigBean adConfigBean = JSON.parseObject(s, AdConfigBean.class);

                    if (adConfigBean != null && adConfigBean.data != null) {
                        saveAdConfig(prefs, adConfigBean.data);
                    }

                }


            }

            @Override
            public void onFailure(int code, String msg) {
                AdLog.log("get ad-config error, local first.code:" + code + ",msg:" + msg);
            }
        });
    }

    /**
     * The interval and daily-limit fields are written on every save, so the server's values
     * replace the defaults of 60 minutes and 3 requests. A 0 from the server is mapped back to
     * those defaults when read, and -1 lifts the limit. The two ratios are stored as strings built
     * by concatenation.
     */
    private static void saveAdConfig(PrefsStore prefs, AdConfigBean.Data data) {

        //将广告配置信息存入缓存
        if (data.ad_security_switch != null) {
            prefs.put("simulatorCheckSwitch", data.ad_security_switch.simulator_switch);
            prefs.put("xposedCheckSwitch", data.ad_security_switch.xposed_switch);
            prefs.put("adParentViewSizeCheckSwitch", data.ad_security_switch.ad_parent_view_size_switch);
            prefs.put("adParentCoverCheckSwitch", data.ad_security_switch.ad_parent_cover_switch);
            prefs.put("allowAdViewOverSizeRatio", "" + data.ad_security_switch.allow_ad_view_over_size_ratio);
            prefs.put("allowAdViewCoverRatio", "" + data.ad_security_switch.allow_ad_view_cover_ratio);

        }
        prefs.put("adConfigLastRequestTime", System.currentTimeMillis());

        prefs.put("adConfigLastRequestDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        int thisDayRequestCount = prefs.getInt("adConfigThisDayRequestCount", 0);
        thisDayRequestCount += 1;
        prefs.put("adConfigThisDayRequestCount", thisDayRequestCount);

        if (data != null) {
            if (data.ad_url != null) {
                prefs.put("adConfigUrl", data.ad_url);
            }
            if (data.ad_point_url != null) {
                prefs.put("pointConfigUrl", data.ad_point_url);
            }
            if (data.ad_valid_url != null) {
                prefs.put("abnormalReportUrl", data.ad_valid_url);
            }

            prefs.putInts(
                    new String[]{"adConfigRequestInterval", "adConfigMaxRequestCountEveryDay"},
                    new int[]{data.req_interval, data.max_req_count}
            );


        }
    }

    /**
     * Compares day-of-year numbers only. With a server maximum of 5, the sixth saved response on
     * the same day makes every further call return false until the day number changes.
     */
    private static boolean checkDailyLimit(PrefsStore prefs) {
        int lastTimeNum = prefs.getInt("adConfigLastRequestDay", 0);
        int currentDayNum = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (currentDayNum != lastTimeNum) {
            prefs.put("adConfigThisDayRequestCount", 0);
        }
        int thisDayRequestCount = prefs.getInt("adConfigThisDayRequestCount", 0);
        int maxCount = prefs.getInt("adConfigMaxRequestCountEveryDay", 3);
        if (maxCount == 0) maxCount = 3;
        if (thisDayRequestCount >= maxCount && maxCount != -1) {
            AdLog.log("current day request count > max request count");
            return false;
        }
        return true;
    }
}
