/*
 * Supplies default IConfig behaviour for an info collector: identity strings from system
 * properties, region and user id from a sticky broadcast, a fixed reporting strategy, and the text
 * formats of reports. setMessageInfo parses incoming messages for six service codes into volatile
 * per-scene fields, createHeartMsg reads them back into a heartbeat body, and clearLastParam wipes
 * them. buildFullMessage puts a header, taken from the config object, in front of a body, and
 * reportColumnAndApp sends through that path. sendPowerOn reports once through
 * CollectorManagerService. The config field must be set before init, getDefaultDataResource or
 * buildFullMessage are called, since each of them calls it.
 */
package config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.info.collector.CollectorManagerService;
import com.melsadex.info.collector.report.DataCollectorImpl;
import com.melsadex.info.collector.report.DataResource;
import com.melsadex.info.collector.report.DataStrategy;
import com.melsadex.info.collector.report.IConfig;
import com.melsadex.info.collector.util.CollectorTools;
import com.melsadex.info.collector.util.TimeUtil;
import com.melsadex.join.homed.stb.HomedDataManager;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ConfigDefault implements IConfig{
    public static final String TAG = "[InfoCollector] ConfigDefault";
    /**
     * Static, so one application context is shared by every instance; set by init.
     */
    protected static Context sCtx;
    String region;
    String deviceId;
    String userId;
    String sw;
    String hw;

    Object ethManager;
    /**
     * These scene fields are written by setMessageInfo and clearLastParam and read by
     * createHeartMsg. volatile makes each write visible to other threads, but a heartbeat can
     * still mix values from before and after an update.
     */
    volatile String live_service_id;
    volatile String live_Chnl_id;
    volatile String live_Chnl_name;
    volatile String live_event_id;
    volatile String live_event_name;
    volatile String live_status;

    volatile String timeShift_service_id;
    volatile String timeShift_Chnl_id;
    volatile String timeshift_Chnl_name;
    volatile String timeShift_status;
    volatile String timeShift_event_id;
    volatile String timeShift_event_name;
    volatile String timeShift_start_time;

    volatile String startOver_service_id;
    volatile String startOver_Chnl_id;
    volatile String startOver_status;
    volatile String startOver_event_id;
    volatile String startOver_start_time;

    volatile String vod_video_id;
    volatile String vod_video_name;
    volatile String vod_status;
    volatile String vod_duration;

    volatile String app_id;
    volatile String app_name;

    volatile String label_id;

    volatile String playMode;
    /**
     * Set only at the end of the sendPowerOn worker thread, and never reset in this class.
     */
    volatile boolean sendPower = false;
    IConfig config;

    @Override
    public void init(Context ctx) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to a shorter-lived context.
        sCtx = ctx.getApplicationContext();
        // registerReceiver returns the current sticky intent for this action, or null if there is
        // none. Later broadcasts reach loadRegion on this object through the receiver.
        Intent intent = sCtx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadRegion(intent);
            }
        }, new IntentFilter("com.melsadex.join.cq.vodauth.EPG_URL"));
        // The initial sticky intent goes to config.loadRegion, not to this object's loadRegion, so
        // config must already be assigned.
        config.loadRegion(intent);
    }

    @Override
    public String getDeviceId() {
        Log.d(TAG, "getDeviceId deviceId="+deviceId);
        // The property value is cached only when it is non-empty. If it is empty, the
        // HomedDataManager value is returned without being stored, so the next call reads the
        // property again.
        if (deviceId == null || deviceId.equals("")) {
            deviceId = SystemProperties.get("ro.di.stb_id");
            Log.d(TAG, "getDeviceId SystemProperties.get deviceId="+deviceId);
            if (TextUtils.isEmpty(deviceId)) {
                return HomedDataManager.getDeviceNo();
            }
        }
        Log.d(TAG, "getDeviceId deviceId="+deviceId);
        return deviceId;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String id) {
        userId = id;
        Log.d(TAG, "setUid id="+id);
    }

    @Override
    public String getSW() {
        // Cached after the first non-empty read; an empty property is read again on every call.
        // getHW below works the same way.
        if (sw == null || sw.equals("")) {
            sw = SystemProperties.get("ro.di.sw_version");
            Log.d(TAG, "getSW SystemProperties get sw");
        }
        Log.d(TAG, "getSW sw="+sw);
        return sw;
    }

    @Override
    public String getHW() {
        if (hw == null || hw.equals("")) {
            hw = SystemProperties.get("ro.di.hw_version");
            Log.d(TAG, "getHW SystemProperties get hw");
        }
        Log.d(TAG, "getHW hw="+hw);
        return hw;
    }

    @Override
    public void loadRegion(Intent intent) {
        if (intent != null){
            // -1 marks a missing extra, and in that case the previous region is kept. For example,
            // ServiceGroupId 1234 gives region "1234".
            long val = intent.getLongExtra("ServiceGroupId", -1);
            Log.d(TAG, "loadRegion val="+val);
            if (val != -1){
                region = String.valueOf(val);
                Log.d(TAG, "loadRegion region="+region);
            }

            // Unlike region, userId is overwritten on every intent and becomes null if the
            // smartcard extra is absent.
            userId = intent.getStringExtra("smartcard");
            Log.d(TAG, "loadRegion userId="+userId);
        }
    }

    @Override
    public String getResUrl() {
        // Returns null in this class. getResUrl, getStbId and getCardId all return null here.
        return null;
    }

    @Override
    public void setUserCardId(){
        Log.d(TAG, "setUserCardId in");
    }

    @Override
    public DataResource getDefaultDataResource() {
        Log.d(TAG, "getDefaultDataResource in");
        DataResource res = new DataResource();
        // The URL comes from config, and it must be non-null because contains is called on it.
        String url = config.getResUrl();
        Log.d(TAG, "getDefaultDataResource url="+url);
        // Keeps everything before the last "/resource". For example, "host/app/resource/list"
        // gives "host/app", and a URL without "resource" is used whole.
        if (url.contains("resource")) {
            res.HMasterAddress = url.substring(0, url.lastIndexOf("/resource"));
        } else {
            res.HMasterAddress = url;
        }
        Log.d(TAG, "getDefaultDataResource res.HMasterAddress="+res.HMasterAddress);
        return res;
    }

    @Override
    public DataStrategy getDefaultDataStrategy() {
        Log.d(TAG, "getDefaultDataStrategy in");
        DataStrategy dataStrategy = new DataStrategy();
        dataStrategy.enable = 1;
        dataStrategy.confUpdateMode = 1;
        dataStrategy.confUpdatePeriod = 30; //周期更新平台信息
        dataStrategy.keycodeInterval = 10; //上报间隔

        dataStrategy.protocol = 0;
        dataStrategy.period = 60;
        dataStrategy.actionMax = 50; //规定长度
        dataStrategy.tvInterval = 1; //电视端上报

        dataStrategy.resendNum = 3;
        // "0301" is also the code that sendPowerOn reports under.
        dataStrategy.extralArray = new ArrayList<>();
        dataStrategy.extralArray.add("0301");

        String[] services={"0101", "0102",
               "0103", "0104", "0105", "0121",
               "0131", "0151","0182", "0301",  "0302", "0303",
               "0309", "0310", "0601",  "0701"};
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to or
        // remove from sendArray.
        dataStrategy.sendArray = Arrays.asList(services);
        return dataStrategy;
    }

    @Override
    public String createHeartMsg(String serviceType) {
        Log.d(TAG, "createHeartMsg in serviceType="+serviceType);
        // A null service yields no heartbeat. Any other value that convertToHeartScene does not
        // know maps to 0, which gives just "<(S,0)>".
        if(serviceType == null){
            Log.d(TAG, "createHeartMsg lastServiceType==null return null");
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int type = 0;
        if (serviceType != null) {
            type = convertToHeartScene(String.valueOf(serviceType));
        }
        Log.d(TAG, "createHeartMsg type=" + type);
        sb.append("<(S,"+type+")>");
        switch (type) {
            case 1:
                sb.append("<&><(I,"+live_Chnl_id+")>");
                sb.append("<&><(I2,"+live_event_id+")>");
                sb.append("<&><(I3,"+live_Chnl_name+")>");
                break;
            case 2:
                sb.append("<&><(I,"+timeShift_Chnl_id+")>");
                sb.append("<&><(I2,"+timeShift_event_id+")>");
                sb.append("<&><(I3,"+timeshift_Chnl_name+")>");
                break;
            case 3:
                sb.append("<&><(I,"+startOver_event_id+")>");
                sb.append("<&><(I2,"+startOver_Chnl_id+")>");
                sb.append("<&><(I3,"+startOver_start_time+")>");
                break;
            case 4:
                sb.append("<&><(I,"+vod_video_id+")>");
                break;
            case 5:
                sb.append("<&><(I,"+app_id+")>");
                break;
            case 6:
                sb.append("<&><(I,"+label_id+")>");
                break;
            default:
                break;
        }

        String heartBeatMsg = sb.toString();
        Log.d(TAG, "createHeartMsg out heartBeatMsg="+heartBeatMsg);
        return heartBeatMsg;
    }

    @Override
    public String buildFullMessage(String service,String time,String msg) {
        StringBuilder sb = new StringBuilder();
        // Produces "\n<?><[service,time,user,region,device]><|>" followed by msg. The user, region
        // and device come from config, and null values are appended as the text "null".
        sb.append("\n<?><[");
        sb.append(service);
        sb.append(",");
        sb.append(time);
        sb.append(",");
        sb.append(config.getUserId());
        Log.d(TAG, "buildFullMessage userid = "+config.getUserId());
        sb.append(",");
        sb.append(config.getRegion());
        sb.append(",");
        sb.append(config.getDeviceId());
        sb.append("]><|>");
        Log.d(TAG, "buildFullMessage msg=" + msg);
        // A null body leaves only the header, which ends in "<|>".
        if (msg != null) {
            Log.d(TAG, "buildFullMessage msg="+msg);
            sb.append(msg);
        }
        Log.d(TAG, "buildFullMessage sb="+sb.toString());
        return sb.toString();
    }

    @Override
    public void setMessageInfo(String service, String msg) {
        // Only these six codes update scene state, and every other code returns early. service
        // must be non-null because equals is called on it.
        if(service.equals("0101") || service.equals("0104") || service.equals("0102") || service.equals("0103") || service.equals("0131")
                || service.equals("0130")){
        } else {
            Log.d(TAG, "setMessageInfo return");
            return;
        }
        // Tag prefixes searched in msg. Each field's current value is passed as the third argument
        // to CollectorTools.getInfo.
        String id = "(ID,";
        String event_id = "(EI,";
        if(service.equals("0101")){
            live_Chnl_id = CollectorTools.getInfo(msg,id,live_Chnl_id);
            live_Chnl_name = CollectorTools.getInfo(msg,"(NA,",live_Chnl_name);
            Log.d(TAG, "setMessageInfo live_Chnl_id="+live_Chnl_id+",live_Chnl_name="+live_Chnl_name);
        }
        else if(service.equals("0102")){
            timeShift_Chnl_id = CollectorTools.getInfo(msg,id,timeShift_Chnl_id);
            timeShift_event_id = CollectorTools.getInfo(msg,event_id,timeShift_event_id);
            timeshift_Chnl_name = CollectorTools.getInfo(msg,"(NA,",timeshift_Chnl_name);
            Log.d(TAG, "setMessageInfo timeShift_Chnl_id="+timeShift_Chnl_id
                    +",timeShift_event_id="+timeShift_event_id
                    +",timeshift_Chnl_name="+timeshift_Chnl_name);
        } else if(service.equals("0104")){
            vod_video_id = CollectorTools.getInfo(msg,id,vod_video_id);
            Log.d(TAG, "setMessageInfo vod_video_id="+vod_video_id);
        }
        else if(service.equals("0103")){
            startOver_Chnl_id = CollectorTools.getInfo(msg,id,startOver_Chnl_id);
            startOver_event_id = CollectorTools.getInfo(msg,event_id,startOver_event_id);
            startOver_start_time = CollectorTools.getInfo(msg,"(ST,",startOver_start_time);
            Log.d(TAG, "setMessageInfo startOver_start_time="+startOver_start_time);
        } else if(service.equals("0131")){
            label_id = CollectorTools.getInfo(msg,id,label_id);
            Log.d(TAG, "setMessageInfo label_id="+label_id);
        }
        else if(service.equals("0130")){
            app_id = CollectorTools.getInfo(msg,id,app_id);
            Log.d(TAG, "setMessageInfo app_id="+app_id);
        }

        // The play mode is read for every accepted service and is replaced only when the lookup
        // returns a non-empty string.
        String vPlayMode = "(M,";
        vPlayMode = CollectorTools.getInfo(msg,vPlayMode,playMode);
        if (vPlayMode != null && !vPlayMode.equals("")) {
            playMode = vPlayMode;
            Log.d(TAG, "setMessageInfo playMode="+playMode);
        }
    }

    @Override
    public void clearLastParam(String service){
        Log.d(TAG, "clearLastParam in service="+service);
        live_service_id = null;
        live_Chnl_id = null;
        live_Chnl_name = null;
        live_event_id = null;
        live_event_name = null;
        live_status = null;

        timeShift_service_id = null;
        timeShift_Chnl_id = null;
        timeshift_Chnl_name = null;
        timeShift_status = null;
        timeShift_event_id = null;
        timeShift_event_name = null;
        timeShift_start_time = null;

        startOver_service_id = null;
        startOver_Chnl_id = null;
        startOver_status = null;
        startOver_event_id = null;
        startOver_start_time = null;

        vod_video_id = null;
        vod_video_name = null;
        vod_status = null;
        vod_duration = null;

        app_id = null;
        app_name = null;

        label_id = null;

        playMode = null;

        Log.d(TAG, "clearLastParam out");
    }

    /**
     * Maps a service code to the heartbeat scene number used by createHeartMsg. "0130" gives 5 and
     * "0131" gives 6, the reverse of their code order, and any unlisted or null code gives 0.
     */
    public int convertToHeartScene(String service) {
        Log.d(TAG, "convertToHeartScene service="+service);
        int lastType = 0;
        if (service != null){
            Log.d(TAG, "convertToHeartScene 1");
            if (service.equals("0101")) {
                lastType = 1;
            } else if (service.equals("0102")) {
                lastType = 2;
            } else if (service.equals("0103")) {
                lastType = 3;
            } else if (service.equals("0104")) {
                lastType = 4;
            } else if(service.equals("0131")){
                lastType = 6;
            } else if(service.equals("0130")){
                lastType = 5;
            }
        }
        Log.d(TAG, "convertToHeartScene lastType=" + lastType);
        return lastType;
    }

    @Override
    public String getStbId(){
        return null;
    }

    @Override
    public String getCardId(){
        return null;
    }

    @Override
    public void sendPowerOn() {
        Log.d(TAG, "sendPowerOn sendPower = "+sendPower);
        if(sendPower){
            return;
        }

        // The report is sent on a new thread, and the flags are set only after reportCollectInfo
        // returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendPowerOn power--------------");
                // count and time are only logged and take no part in the message.
                int count = 0;
                long time = TimeUtil.getCurTime();
                Log.d(TAG, "sendPowerOn timeSetFlag time="+time+",count="+count);

                // For example, hardware "H1" and software "S2" give "<(H,H1)><&><(S,S2)>", sent
                // under service "0301".
                String msg = "<(H,"+getHW()+")><&><(S,"+getSW()+")>";
                Log.d(TAG, "sendPowerOn msg="+msg);
                CollectorManagerService.reportCollectInfo("0301", msg);
                sendPower = true;
                DataCollectorImpl.sendPowerOnFlag = true;
                Log.d(TAG, "sendPowerOn out");
            }
        }).start();


    }

    @Override
    public void reportColumnAndApp(Context context,String name,int mode) {
        // name is used both as the package code for the version lookup and as the P value.
        String RPcode = name;
        Log.d(TAG, "reportColumnAndApp name="+name+",mode="+mode);
        String version = CollectorTools.getVersion(context,RPcode);
        Log.d(TAG, "reportColumnAndApp version="+version);
        // For example, name "p" with version "1.0" and mode 2 gives
        // "<(P,p)><&><(V,1.0)><&><(M,2)>".
        String msg = "<(P,"+RPcode+")><&><(V,"+version+")><&><(M,"+mode+")>";
        Log.d(TAG, "msg=" + msg);
        // Wrapped under service "0131" with the current epoch milliseconds as the time field, then
        // sent at once through the shared DataCollectorImpl instance instead of being queued for
        // periodic reporting.
        String fullMsg = buildFullMessage("0131", System.currentTimeMillis()+"", msg);
        Log.d(TAG, "getReportColumnAndAppMsg fullMsg="+fullMsg);
        DataCollectorImpl.dataCollectorImpl.sendImmediately(fullMsg);
    }

    @Override
    public void reportNetworkInfo(Context context,boolean hasNetwork) {
    }
}
