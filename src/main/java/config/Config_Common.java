/*
 * Builds and reports the tagged text records that a set-top box sends to the info collector. It
 * resolves the user id and region, builds each record's bracketed header from device identifiers
 * (choosing the field layout from the V3 and V2 collect flags and a basic-fields style setting),
 * and builds the bodies for the power-on, heartbeat and boot-media reports. Region and user id are
 * cached in inherited fields, while style, terminal type and a message counter are kept on the
 * instance. Power-on and boot reports hand their bodies to
 * CollectorManagerService.reportCollectInfo with a service code, and the default data strategy
 * lists the service codes that are sent.
 */
package config;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.info.collector.CollectorManagerService;
import com.melsadex.info.collector.report.DataStrategy;
import com.melsadex.join.homed.stb.BuildConfig;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class Config_Common extends ConfigDefault {

    public static final String TAG = "[InfoCollector] Config_HuNan";

    /**
     * Read lazily from BusinessConfig on the first buildFullMessage call and reused after that;
     * with style "1" the record carries oid and dongle fields in place of the user id layout.
     */
    String basicFieldsStyle;
    String terminalType;
    /**
     * Starts at 0, so the first V2 header carries 1; the atomic increment keeps ids distinct when
     * records are built on several threads.
     */
    AtomicLong msgId = new AtomicLong();

    public Config_Common() {
        super();
        // Points the inherited config reference at this instance, so the config.getUserId() and
        // config.getDeviceId() calls in buildFullMessage run on this object.
        config = this;
    }

    @Override
    public String getRegion() {
        // A cached non-empty region is returned at once; only an empty cache goes back to the
        // sources.
        if (region == null || region.equals("")) {
            if (!TextUtils.isEmpty(BuildConfig.HOMED_COLLECT_REGION)) {
                // The build setting only turns this path on; the value always comes from the fixed
                // area-code property and is cached, so once it is non-empty later calls skip the
                // lookup.
                region = SystemProperties.get("persist.sys.osupdate.areacode");
            } else {
                // The logged-in city code is returned without being cached, so each call asks
                // HomedDataManager again; when not logged in the empty or null field falls through
                // and is returned.
                if (StbApp.isLogin()) {
                    return HomedDataManager.getCityCode();
                }
            }
            Log.d(TAG, "getRegion SystemProperties.get");
        }
        Log.d(TAG, "getRegion region=" + region);
        return region;
    }

    @Override
    public String getUserId() {
        if (userId == null || userId.equals("")) {
            if (!TextUtils.isEmpty(BuildConfig.HOMED_COLLECT_USER)) {
                // The build setting here names the system property to read, and the result is
                // cached in the inherited userId field.
                userId = SystemProperties.get(BuildConfig.HOMED_COLLECT_USER);
            } else {
                if (StbApp.isLogin()) {
                    // The numeric account id is returned as text and not cached, so a later login
                    // or logout is picked up on the next call.
                    return String.valueOf(HomedDataManager.getUserId());
                }
            }
            Log.d(TAG, "getUserId SystemProperties.get = " + userId);
        }
        Log.d(TAG, "getUserId userId=" + userId);
        return userId;
    }

    @Override
    public String getResUrl() {
        // The host from HomedDataManager is joined after a fixed subdomain prefix, giving an http
        // URL that ends in /collect/resource.
        String host = HomedDataManager.getHost();
        return String.format("http://slave-jscnshijietv.%s/collect/resource", host);
    }

    //生成新的数据部分<?>
    @Override
    public String buildFullMessage(String service, String time, String msg) {

        StringBuilder sb = new StringBuilder();
        // Layout is a newline, "<?><[", comma-separated header fields, "]><|>", then the body. For
        // example, with both flags off, style "0" and an empty StbApp.CAID, service "0301" and
        // time t give "\n<?><[0301,t,uid,region,devId,devNo,devNo]><|>" followed by msg.
        sb.append("\n<?><[" + service + "," + time + ",");

        if (TextUtils.isEmpty(basicFieldsStyle)) {
            basicFieldsStyle = BusinessConfig.getBuildConfig("COLLECT_BASIC_FIELDS_STYLE", "0");
        }

        if (TextUtils.isEmpty(terminalType)) {
            terminalType = BusinessConfig.getBuildConfig("TERMINAL_TYPE", "5");
        }

        // Read with a null default, unlike the three reads below, which fall back to values held
        // by the app.
        String oid = SysUtils.getSysSpProp("ipanel.auth.oid", null);

        Log.d(TAG, "buildFullMessage userid = " + config.getUserId()
                + ", sEnableCollectV3 = " + BusinessConfig.sEnableCollectV3
                + ", sEnableCollectV2 = " + BusinessConfig.sEnableCollectV2
                + ", CAID = " + StbApp.CAID + ", HOMED_COLLECT_VER = " + BuildConfig.HOMED_COLLECT_VER
                + ",basicFieldsStyle = " + basicFieldsStyle +",terminalType = " + terminalType + ",oid = " + oid);

        String caid = SysUtils.getSysSpProp("ipanel.auth.caid", StbApp.CAID);
        String sn = SysUtils.getSysSpProp("ipanel.auth.oid", HomedDataManager.getDeviceNo2());
        String mac = SysUtils.getSysSpProp("ipanel.auth.omac", StbApp.MAC);

        // The first identity field is the oid under style "1" and the user id under any other
        // style; the region always follows.
        sb.append(TextUtils.equals(basicFieldsStyle, "1") ? oid : config.getUserId());
        sb.append(",");
        sb.append(getRegion());
        // V3 takes precedence: when both flags are set only the V3 field set is written.
        if (BusinessConfig.sEnableCollectV3) {
            sb.append(",");
            sb.append(SysUtils.getDeviceId()); //UUID
            sb.append(",");
            sb.append(caid);
            sb.append(",");
            sb.append(sn);
            sb.append(",");
            sb.append(HomedDataManager.isSystemUser() ? 1 : 2); //1-家庭用户，2-个人用户
            sb.append(",");
            sb.append("Android");

            String networkType = System.getProperty("device.network_type");
            Log.d(TAG, "buildFullMessage networkType = " + networkType);
            sb.append(",");
            // An empty or missing network type is reported as 2.
            sb.append(TextUtils.isEmpty(networkType) ? 2 : networkType);
            sb.append(",");
            sb.append(CloudApi.getOperatorUUID(1));
            String partnerId = System.getProperty("partner.id");
            Log.d(TAG, "buildFullMessage partnerId = " + partnerId);
            sb.append(",");
            sb.append(partnerId);
        } else if (BusinessConfig.sEnableCollectV2) {
            sb.append(",");
            sb.append(HomedDataManager.getDeviceType());
            sb.append(",");
            sb.append("2");
            sb.append(",");
            // Only this layout consumes the counter, so ids go up only when V2 records are built.
            sb.append(msgId.incrementAndGet());
            sb.append(",");
            sb.append(caid);
            sb.append(",");
            sb.append(sn);
            sb.append(",");
            sb.append(mac);
        } else {
            // With both flags off, style "1" appends dongle serial and terminal type; otherwise
            // three device fields follow, taken from HomedDataManager when StbApp.CAID is empty
            // and from the auth properties when it is not.
            if (TextUtils.equals(basicFieldsStyle, "1")) {
                String dongleSn = System.getProperty("dongle.sn", "");
                Log.d(TAG, "buildFullMessage dongleSn = " + dongleSn);
                sb.append(",");
                sb.append(dongleSn);
                sb.append(",");
                sb.append(terminalType);

                if ("0301".equals(service)){
                    // For service "0301" the MAC is added to the body, not the header, as an extra
                    // ST field after the caller's fields.
                    msg += "<&><(ST," + StbApp.MAC + ")>";
                }
            } else {
                if (TextUtils.isEmpty(StbApp.CAID)) {
                    sb.append(",");
                    sb.append(HomedDataManager.getDeviceId());
                    sb.append(",");
                    sb.append(HomedDataManager.getDeviceNo());
                    sb.append(",");
                    sb.append(HomedDataManager.getDeviceNo());
                } else {
                    sb.append(",");
                    sb.append(config.getDeviceId());
                    sb.append(",");
                    sb.append(caid);
                    sb.append(",");
                    sb.append(sn);
                }
            }

            Log.d(TAG, "buildFullMessage FLAVOR_operator = " + BuildConfig.FLAVOR_operator);
            // Only this operator flavor adds one more header field, read from a content provider.
            if (TextUtils.equals("shanxiGuangxin", BuildConfig.FLAVOR_operator)) {
                try {
                    ContentResolver cr = sCtx.getContentResolver();
                    final Uri uri = Uri.parse("content://uiosstbconfig/authentication/username");
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    String val = null;
                    if (cursor != null) {
                        Log.d(TAG, "buildFullMessage getCount = " + cursor.getCount());
                        // Every row is walked and the last row's value column wins; with a null
                        // cursor val stays null and is still appended.
                        while (cursor.moveToNext()) {
                            val = cursor.getString(cursor.getColumnIndex("value"));
                        }
                        cursor.close();
                    }
                    Log.d(TAG, "buildFullMessage val = " + val);
                    sb.append(",");
                    sb.append(val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        sb.append("]><|>");

        Log.d(TAG, "buildFullMessage msg=" + msg);
        // A null body leaves the record ending in the header terminator.
        if (msg != null) {
            sb.append(msg);
        }

        Log.d(TAG, "buildFullMessage sb=" + sb.toString());

        return sb.toString();
    }

    @Override
    public void sendPowerOn() {
        Log.d(TAG, "sendPowerOn 0917 sendPower = " + sendPower);
        // The flag is set inside the worker thread only after the report is queued, so each call
        // made before that point starts another thread and report.
        if (!sendPower) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    
                    String model = SystemProperties.get("ro.di.stb_model");
                    String manufacture = SystemProperties.get("ro.di.stb_manufacturer_id");
                    String AppVersion = SystemProperties.get("persist.sys.rom.version");

                    // Empty device properties fall back to the Build values; the version falls
                    // back to a fixed default string.
                    if (TextUtils.isEmpty(model)) {
                        model = Build.MODEL;
                    }

                    if (TextUtils.isEmpty(manufacture)) {
                        manufacture = Build.MANUFACTURER;
                    }

                    if (TextUtils.isEmpty(AppVersion)) {
                        AppVersion = "2.0.0-20250829150409";
                    }

                    Log.d(TAG,"sendPowerOn model="+model+",manufacture="+manufacture+",AppVersion="+AppVersion);
                    int count = 0;
                    String powerOnMAC = BusinessConfig.getBuildConfig("POWER_ON_MAC", "0");
                    Log.d(TAG, "sendPowerOn count=" + count+", powerOnMAC = "+powerOnMAC);
                    // Body fields are model, manufacturer, hardware and software versions from the
                    // inherited getHW and getSW, and app version, joined by "<&>"; an ST field
                    // with the MAC is added only when POWER_ON_MAC is "1".
                    String msg = "<(M," + model + ")>"
                            + "<&>"
                            + "<(MA," + manufacture + ")>"
                            + "<&>"
                            + "<(H," + getHW() + ")>"
                            + "<&>"
                            + "<(S," + getSW() + ")>"
                            + "<&>"
                            + "<(A," + AppVersion + ")>" + (TextUtils.equals(powerOnMAC, "1") ?
                            ("<&>" + "<(ST," + StbApp.MAC + ")>") : "");
                    Log.d(TAG, "sendPowerOn msg=" + msg);
                    CollectorManagerService.reportCollectInfo("0301", msg);
                    sendPower = true;
                    Log.d(TAG, "sendPowerOn run out");
                }
            }).start();

        }
    }

    @Override
    public String createHeartMsg(String serviceType) {
        Log.d(TAG, "createHeartMsg in serviceType=" + serviceType);
        // No scene can be derived, so null is returned and no heartbeat body is built.
        if (serviceType == null) {
            Log.d(TAG, "createHeartMsg serviceType==null return null");
            return null;
        }

        // The scene number picks the id fields below; for example, scene 1 gives
        // "<(S,1)><&><(I,chnl)><&><(I2,event)>" from the live fields.
        int type = convertToHeartScene(serviceType);

        StringBuffer sb = new StringBuffer();
        Log.d(TAG, "createHeartMsg type=" + type);
        sb.append("<(S," + type + ")>");
        // heart scenes: 1 live, 2 time shift, 3 start over, 4 vod, 5 app, 6 label
        switch (type) {
            case 1:
                sb.append("<&><(I," + live_Chnl_id + ")>");
                sb.append("<&><(I2," + live_event_id + ")>");
                break;
            case 2:
                sb.append("<&><(I," + timeShift_Chnl_id + ")>");
                sb.append("<&><(I2," + timeShift_event_id + ")>");
                break;
            case 3:
                sb.append("<&><(I," + startOver_event_id + ")>");
                sb.append("<&><(I2," + startOver_Chnl_id + ")>");
                sb.append("<&><(I3," + timeShift_start_time + ")>");
                break;
            case 4:
                sb.append("<&><(I," + vod_video_id + ")>");
                break;
            case 5:
                sb.append("<&><(I," + app_id + ")>");
                break;
            case 6:
                sb.append("<&><(I," + label_id + ")>");
                break;
            // Any other scene number yields a body holding only the S field.
            default:
                break;
        }

        String heartBeatMsg = sb.toString();
        Log.d(TAG, "createHeartMsg hubei out heartBeatMsg=" + heartBeatMsg);

        return heartBeatMsg;
    }

    @Override
    public DataStrategy getDefaultDataStrategy() {
        Log.d(TAG, "getDefaultDataStrategy in");
        // A new strategy is built on each call, so callers may change the returned object without
        // touching later defaults.
        DataStrategy dataStrategy = new DataStrategy();

        dataStrategy.enable = 1;
        dataStrategy.confUpdateMode = 1;
        dataStrategy.confUpdatePeriod = 30L;

        dataStrategy.keycodeInterval = 10L;
        dataStrategy.protocol = 0;
        dataStrategy.period = 60L;
        dataStrategy.actionMax = 50L;
        dataStrategy.tvInterval = 1;
        dataStrategy.resendNum = 3;
        // Each code listed here also appears in the send list below.
        String[] extralServices = {
                "0301",
                "0202",
                "0205",
                "0305"
        };
        dataStrategy.extralArray = Arrays.asList(extralServices);
        String[] sends = {"0101", "0102", "0103", "0104", "0105", "0121", "0131", "0151", "0182", "0301", "0302",
                "0303", "0309", "0310", "0601", "0701", "0202", "0205", "0305"};
        // Arrays.asList gives a fixed-size list backed by the array, so adding or removing entries
        // throws.
        dataStrategy.sendArray = Arrays.asList(sends);

        return dataStrategy;
    }

    /**
     * 启播器上报开机视频******************************************************************
     */
    public void reportBootVideo() {
        String playedTime = null;
        int count = 0;
        // Polls the property every 500 ms and blocks the calling thread until it is non-empty,
        // with no upper limit; an interrupt is logged and polling goes on, and count ends as the
        // number of sleeps.
        do {
            playedTime = SystemProperties.get("service.bootvideo.ipanel.time");
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (playedTime == null || playedTime.equals(""));

        Log.d(TAG, "reportBootVideo playedTime=" + playedTime + ",count=" + count);

        // The region is resolved at send time through getRegion, so it may be empty if neither the
        // property nor a login supplies one.
        String msg = "<(S,1109)>" + "<&>"
                + "<(F,9)>" + "<&>"
                + "<(DF,0)>" + "<&>"
                + "<(AC," + getRegion() + ")>" + "<&>"
                + "<(A,2)>" + "<&>"
                + "<(T," + playedTime + ")>";

        Log.d(TAG, "reportBootVideo msg=" + msg);

        CollectorManagerService.reportCollectInfo("0121", msg);

        Log.d(TAG, "reportBootVideo processNewMessage");
    }

    /**
     * 启播器上报动画******************************************************************
     */
    public void reportBootAnimation() {
        String playedTime = null;
        int count = 0;

        // Same unbounded 500 ms polling as reportBootVideo, on the boot-animation property; the
        // caller's thread stays blocked until it is set.
        do {
            playedTime = SystemProperties.get("service.bootanim.ipanel.time");
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (playedTime == null || playedTime.equals(""));

        Log.d(TAG, "reportBootAnimation playedTime=" + playedTime + ",count=" + count);

        // Differs from the boot-video body only in the S and F values; it is sent under the same
        // service code 0121.
        String msg = "<(S,1110)>" + "<&>"
                + "<(F,8)>" + "<&>"
                + "<(DF,0)>" + "<&>"
                + "<(AC," + getRegion() + ")>" + "<&>"
                + "<(A,2)>" + "<&>"
                + "<(T," + playedTime + ")>";

        Log.d(TAG, "reportBootAnimation msg=" + msg);

        CollectorManagerService.reportCollectInfo("0121", msg);

        Log.d(TAG, "reportBootAnimation processNewMessage");
    }

}
