package com.melsadex.join.homed.stbportal;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.application.weather.CityWeather;
import com.melsadex.join.homed.lib.data.application.weather.RespWeatherList2;
import com.melsadex.join.homed.lib.data.application.weather.Weather2;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoIOTSensorInfo;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;
import java.util.Locale;

public class MainActivity extends ClientActivity implements
        View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
        BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    SelectorRelativeLayout rootLayout;
    ProgramType displayRoot;
    TextView weatherView;
    public BgImgView bgImgView;
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    long lastWeatherUpdateTime;
    public String sensorTemp;

    public boolean isDefaultHome = true;
    CityWeather weatherData;

    /**
     * Serialized as the JSON request body, so the field names are the request keys.
     */
    class WeatherReq {
        public String accesstoken;
        public String[] code;    // 城市的编码
        public String[] type;
        public int resource;
    }

    public void getWeatherData() {
        Log.d(TAG, "getWeatherData sPortalEnableWeather = " + BusinessConfig.sPortalEnableWeather);
        // These checks come before the timestamp, so a skipped call leaves lastWeatherUpdateTime
        // unchanged.
        if (!StbApp.isLogin()) return;
        if (!BusinessConfig.sPortalEnableWeather) return;
        // This is stamped when the request is sent, not when it succeeds. elapsedRealtime is
        // unaffected by wall-clock changes.
        lastWeatherUpdateTime = SystemClock.elapsedRealtime();
        String url = HomedAPI.APPLICATION_WEATHER_GET_FORECAST;
        WeatherReq params = new WeatherReq();
        params.accesstoken = HomedDataManager.getToken();
        String types = BusinessConfig.getExtOption("portal.weather.code_types");
        if (!TextUtils.isEmpty(types)) {
            // The split pattern escapes "|" because split takes a regex. "1|3" yields two city
            // codes. A non-integer entry throws NumberFormatException out of this method.
            String[] array = types.split("\\|");
            params.code = new String[array.length];
            for (int i = 0; i < array.length; i++)
                params.code[i] = HomedDataManager.getCityCode(Integer.parseInt(array[i]));
        } else
            params.code = new String[]{HomedDataManager.getCityCode()};
        params.type = new String[]{"1", "3"};
        params.resource = 1;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.callServiceAsync(this, params, RespWeatherList2.class,
                new ServiceHelper.ResponseHandlerT<RespWeatherList2>() {
                    @Override
                    public void onResponse(boolean success, RespWeatherList2 result) {
                        // Only the first city in info_list is shown. On failure or an empty list
                        // the previous weatherData stays on screen. The refresh below is still
                        // scheduled, and the pending message is removed first so only one refresh
                        // is ever queued (30 * 60 * 1000 = 1,800,000 ms).
                        if (success && result.ret == 0 && result.info_list != null && result.info_list.size() > 0) {
                            weatherData = result.info_list.get(0);
                            updateWeatherDisplay();
                        }
                        // refresh the weather again in 30 minutes
                        uiHandler.removeMessages(3);
                        uiHandler.sendEmptyMessageDelayed(3, 30 * 60 * 1000);
                    }
                });
    }


    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    @Subscribe
    public void onIOTSensorInfo(OttoIOTSensorInfo data) {
        if (null == data) return;
        if (null == data.data) return;
        String temperature = data.data.optString("temperature");
        if (temperature != null) {
            try {
                // Rounds to a whole degree with ASCII digits, e.g. "23.6" gives "24". A
                // non-numeric value is only logged, so the previous sensorTemp is kept.
                sensorTemp = String.format(Locale.ROOT, "%.0f",
                        Double.parseDouble(temperature));
                if (BusinessConfig.sPortalEnableWeather) updateWeatherDisplay();
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }
    }

    public void syncVideoHole(final View holeView) {
        // Without a hardware layer on the root, neither the hole nor the video frame visibility is
        // touched.
        if (rootLayout.getLayerType() != View.LAYER_TYPE_HARDWARE) return;
        Log.d(TAG, "syncVideoHole " + holeView);
        if (holeView == null)
            bgImgView.setHole(null);
        else {
            int x = ScreenUtils.getLeftInWindow(holeView);
            int y = ScreenUtils.getTopInWindow(holeView);
            // The rectangle is in window coordinates, e.g. a 640x360 view at (100,50) gives
            // Rect(100,50,740,410).
            bgImgView.setHole(new Rect(x, y, x + holeView.getWidth(), y + holeView.getHeight()));
        }
        // For CTC and DVB players, the video frame is hidden when there is no hole and is shown
        // with its video child otherwise, only if both views exist.
        if (HomedDataManager.isCtcPlayer() || HomedDataManager.isDvbPlayer()) {
            View vf = findViewById(R.id.video_frame);
            if (vf != null) {
                View sv = vf.findViewById(R.id.video);
                if (sv != null) {
                    if (holeView == null)
                        vf.setVisibility(View.GONE);
                    else {
                        vf.setVisibility(View.VISIBLE);
                        sv.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "syncVideoHole set surface for ctc " + sv);
                }
            }
        }
    }

    private void updateWeatherDisplay() {
        // A non-null result from commonOp 54 means the default text is not built.
        if (StbApp.sApp.mOpApp.commonOp(54, weatherData, this) != null) return;
        StringBuffer str = new StringBuffer();
        CityWeather data = weatherData;
        if (!BusinessConfig.sPortalWeatherNoCity && data != null)
            str.append(data.city_name);
        String weatherImgUrl = "";
        if (data != null && data.weather_info != null
                && data.weather_info.size() > 0) {
            Weather2 weather = data.weather_info.get(0);
            if (weather.resource_condition !=null){
                LogHelper.i(TAG + " updateWeatherDisplay resource_condition :" + weather.resource_condition);
                Weather2.WeatherImgInfo WeatherImgInfo = HomedDataManager.gson.fromJson(weather.resource_condition, Weather2.WeatherImgInfo.class);
                if (WeatherImgInfo != null && WeatherImgInfo.logolist.size()>0){
                    Weather2.ImgInfo imgInfo = WeatherImgInfo.logolist.get(0);
                    weatherImgUrl = imgInfo.path + imgInfo.size;
                }
            }
            if (str.length() > 0) str.append(" ");
            str.append(toStyledText("weather_style", weather.condition));
            if (!TextUtils.isEmpty(sensorTemp))
                addSensorTemp(str, true);
            // When portal.weather_temp is 1 and a forecast exists, this shows the night~day range;
            // otherwise it shows the current temperature.
            if (BusinessConfig.getExtIntOption("portal.weather_temp") == 1
                    && data.forecast_info != null
                    && data.forecast_info.size() > 0) {
                CityWeather.Forecast forecast = data.forecast_info.get(0);
                wrapTemp(str, forecast.temp_night, forecast.temp_day);
            } else {
                wrapTemp(str, weather.temp);
            }
        } else if (!TextUtils.isEmpty(sensorTemp))
            addSensorTemp(str, false);
        LogHelper.i(TAG + " updateWeatherDisplay " + str.toString());
        StringConfig.setHtmlText(weatherView, str.toString());
        LogHelper.i(TAG + " updateWeatherDisplay weatherImgUrl :" + weatherImgUrl);
    }

    public void wrapTemp(StringBuffer str, String min, String max) {
        String color = getTempColor(min);
        if (color != null) {
            str.append("<font xcolor='");
            str.append(color);
            str.append("'>");
        }
        if (str.length() > 0) {
            str.append(" ");
            str.append(min);
            if (color != null)
                str.append("</font>");
            if (!TextUtils.isEmpty(max))
                str.append(toStyledText("weather_style", "~"));
            color = getTempColor(max);
            if (color != null) {
                str.append("<font xcolor='");
                str.append(color);
                str.append("'>");
            }
            str.append(max);
            str.append("℃");
            if (color != null)
                str.append("</font>");
        }
    }

    /**
     * A leading space separates the value only when something precedes it, e.g. "晴" plus "18"
     * gives "晴 18℃".
     */
    public void wrapTemp(StringBuffer str, String temp) {
        String color = getTempColor(temp);
        if (color != null) {
            str.append("<font xcolor='");
            str.append(color);
            str.append("'>");
        }
        if (str.length() > 0) str.append(" ");
        str.append(temp);
        str.append("℃");
        if (color != null)
            str.append("</font>");
    }

    /**
     * With hasOut the result reads as indoor then outdoor, e.g. "晴 室 22℃ 外 18℃", because the
     * caller appends the outdoor value after " 外".
     */
    public void addSensorTemp(StringBuffer str, boolean hasOut) {
        if (hasOut) str.append(" ");
        str.append(toStyledText("temperature_style", "室"));
        wrapTemp(str, sensorTemp);
        if (hasOut)
            str.append(toStyledText("temperature_style", " 外"));
    }

    /**
     * The theme option is a format string with one %s. If it is missing or empty, the text is
     * returned unchanged.
     */
    String toStyledText(String style, String text) {
        String fmt = currentTheme.getExtOption(style);
        if (!TextUtils.isEmpty(fmt))
            return String.format(fmt, text);
        return text;
    }

    /**
     * A theme level color for "temp" wins. Otherwise, with sEnableWeatherTempColor, above 26 and
     * below 10 get colors and 10..26 gets none. Null or non-integer text such as "12.5" gets no
     * color.
     */
    protected String getTempColor(String tempss) {
        try {
            int temp = Integer.parseInt(tempss);
            String color = currentTheme.getLevelColor("temp", temp);
            if (!TextUtils.isEmpty(color))
                return color;
            if (BusinessConfig.sEnableWeatherTempColor) {
                if (temp > 26)
                    return "#FB6F61";
                else if (temp < 10)
                    return "#2785F2";
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    protected void showError(String msg) {
        Log.d(TAG, "showError " + msg);
        // On the default home an error marks portal data as failed and falls back to offline root
        // data unless commonOp 125 returns non-null. Elsewhere the message shows for 3000 ms and
        // the activity finishes after 2000 ms.
        if (isDefaultHome) {
            StbApp.sPortalDataError = true;
            displayRoot = null;
            if (StbApp.sApp.mOpApp.commonOp(125, this, msg) != null) return;
            PortalOfflineDataLoader.loadRootProgramType();
        } else {
            Messager.show(msg, 3000);
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

}
