package com.melsadex.join.iot.usb_dongle;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.iot.smit.SmitDeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;

public class DongleProtocol implements BleDevice.BleDeviceCallback{
	public static int DEVICETYPE_DONGLE;

	static final String TAG = DongleProtocol.class.getSimpleName();
    private final Context context;
    public final UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    public UsbDevice mdevice;
    private String deviceType;

	public String dongleProtocolVersion;
    public JSONObject dongleUploadData;
    public JSONObject dvbgwCaInfo;
    public boolean lastRcMicState;
    public boolean rcTodoFailed = false;
    public int rcStatus = 0;
    public long rcSetSleepTimeout=0;
    public String lastRcMac;
    public String rcSspid;

    long bleMaxConnectTime;
    long bleMinConnectTime;
    int bleSuccessConnectCount;
    int bleTotalConnectCount;
    long bleTotalConnectTime;


    private volatile boolean initSuccess = false;

    private final Map<String, BTDeviceState> deviceStateMap = new ConcurrentHashMap<String, BTDeviceState>();
    private HandlerThread workThread;
    private Handler workHandler;
    private Handler bleCBHandler;
    Queue<ConnectOp> connectOpQueue = new ConcurrentLinkedQueue<>();
    
    public int dongleProtoBaseVer = 0;

    private int interfaceclass;

    private String extUrl;

    private String extVer;

    private volatile boolean isClosingUsbDevice;
    
    public int dongleType = 0;
    private boolean isUpgradingPartition = false;
    private boolean isAutoTestMode = false;
    public HashMap<String, String> usr2Map;
    private int appStatus = -1;
    
    
    private int audioOutputFd = -1;
    private int seqAliveError = 0;
    private int aliveErrorReconnectCount = 0;

    public static class OttoDongleConnectState {}

    public void setDongleLogReport(boolean on){
        if(mConnection != null) {
            int ret = 0;
            if (dongleProtoBaseVer == 1) {
                ret = mConnection.controlTransfer(0x21, 0x11, 3, on ? 1 : 0, null, 0, 500);
                logd("EP0 setDongleLogReport d01 d02 on=" + on + "" + ret);
            } else if(dongleProtoBaseVer > 1){
                ret = mConnection.controlTransfer(0x43, 0x11, 3 | (on ? 256 : 0), 0, null, 0, 500);
                logd("EP0 setDongleLogReport "+dongleProtocolVersion + "" + ret);
            }else{
                logd("EP0 setDongleLogReport do nothing");
            }
        }
    }

    public boolean ep0SetUdevState(boolean on){
        int ret = -1;
        if(mConnection != null) {
            if( "".equals(dongleProtocolVersion)  ) {
                ret = mConnection.controlTransfer(0x21, 0x11, 4 | ((on) ? 256 : 0), 0, null, 0, 500);
                logd("EP0 SetUdevState d02 on=" + on + "" + ret);
            } else {
                if(dongleProtoBaseVer > 1) {
                    ret = mConnection.controlTransfer(0x43, 0x11, 4 | (on ? 256 : 0), 0, null, 0, 500);
                    logd("EP0 SetUdevState " + dongleProtocolVersion + "" + on + "" + ret);
                }else{
                    logd("EP0 SetUdevState do nothing");
                }
            }
        }
        return ret == 0;
    }

    public boolean ep0EnableHidReport(boolean en){

        int ret = -1;
        if(dongleProtoBaseVer >= 0x30) {
            ret = mConnection.controlTransfer(0x43, 0x11, 7 | (en ? 0x00000400 : 0), 0, null, 0, 500);
            logd("EP0 EnableHidReport " + dongleProtocolVersion + "" + en + "" + ret);
        }
        return ret == 0;
    }

    public void setDongleLogUpload(boolean on){
    	if(mConnection != null) {
    		int ret = mConnection.controlTransfer(0x21, 0x11, 3, on ? 1 : 0, null, 0, 500);
    		logd("setDongleLogUpload on="+on+""+ret);
    	}
    }

    public void ep0setDeviceMod(int mod) {
    	if(mConnection != null) {
    		int ret = mConnection.controlTransfer(0x43, 0x11, mod == 1 ? 7 | 256 : 7, 0, null, 0, 500);
    		Log.d(TAG, ""+mod+ "" + ret);
    	}
    }

    public void setAudioRecordFD(ParcelFileDescriptor pfd){
        if(pfd == null){
            audioOutputFd = -1;
        }else {
            audioOutputFd = pfd.getFd();
        }
    }

    public void setAudioRecordFD(int fd){
        audioOutputFd = fd;
    }

	private synchronized int reconnect(){
		if(extVer != null && extUrl != null){
			SmitDeviceUtils sdu = SmitDeviceUtils.getInstance(context);
			if(sdu.mDevice == null)
				return -1;
			UsbDevice device = getUsbDevice(sdu.mDevice.getDeviceId(),
					sdu.mDevice.getVendorId(),
					sdu.mDevice.getProductId());
			if(device == null) {
				Log.d(TAG, "reconnect, usb device gone, close smit device");
				sdu.closeDevice();
				return -1;
			}
			deinitDongle();
			return openSmitDevice(extUrl, extVer);
		}
		logd("reconnect device = " + mdevice + ", interface class = " + interfaceclass);
		if(mdevice == null)
			return -1;
        if(mConnection != null && DongleUtils.isDeviceNeedAttache(deviceType)) {
            detachedUsbDevice(mdevice.getDeviceId(),
                    mdevice.getVendorId(),
                    mdevice.getProductId(),
                    mConnection.getFileDescriptor());
        }
		deinitDongle();
		if(mConnection != null){
			mConnection.close();
			mConnection = null;
		}
		try {
			return initDevice(interfaceclass);
		}catch (Exception e){
			Log.w(TAG, "reconnect init exception ", e);
			return -1;
		}
	}



	public void closeUsbDevice() {
		if(isClosingUsbDevice && Thread.currentThread() == workThread){
			Log.d(TAG, "closeUsbDevice is running ignore workThread close op");
            return;
		}
		isClosingUsbDevice = true;
		closeUsbDeviceImpl();
		isClosingUsbDevice = false;
	}

	private synchronized void closeUsbDeviceImpl() {
		logd("closeUsbDevice mConnection = " + mConnection +
				", initSuccess=" + initSuccess +
				", deviceType = " + deviceType);
		boolean postStateUpdate = false;
		final Object mutex = new Object();
		if(initSuccess) {
			bleCBHandler.removeCallbacksAndMessages(null);
			workHandler.removeCallbacksAndMessages(null);
			connectOpQueue.clear();
			if (mConnection != null && mdevice != null && DongleUtils.isDeviceNeedAttache(deviceType)) {
				Log.d(TAG, "detachedUsbDevice start");
				detachedUsbDevice(mdevice.getDeviceId(),
						mdevice.getVendorId(),
						mdevice.getProductId(),
						mConnection.getFileDescriptor());
				Log.d(TAG, "detachedUsbDevice over");
			}
			Log.d(TAG, "currentThread = "+Thread.currentThread());
			if(Thread.currentThread() == workThread) {
				boolean result = deinitDongle();
				Log.d(TAG, "deinitDongle sync result = " + result);
			}else{
				workHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean result = deinitDongle();
						Log.d(TAG, "deinitDongle result = " + result);
						synchronized (mutex){
							mutex.notifyAll();
						}
					}
				});
				synchronized (mutex){
					try {
						Log.d(TAG, "wait for deinitDongle");
						mutex.wait(3000);
						Log.d(TAG, "deinitDongle done");
					}catch (Exception e){};
				}
			}
		}

		if(mConnection != null){
			postStateUpdate = true;
			mConnection.close();
			mConnection = null;
		}
		if(extUrl != null)
			postStateUpdate = true;
		extUrl = null;
		extVer = null;
		dongleProtoBaseVer = 0;
		initSuccess = false;
		mdevice = null;
		deviceType = null;
		lastRcMac = null;
		rcTodoFailed = false;
		rcStatus = 0;
		rcSspid = null;
		deviceStateMap.clear();
		rcSetSleepTimeout = 0;
        seqAliveError = 0;
        aliveErrorReconnectCount = 0;
        audioOutputFd = -1;
        
        isAutoTestMode = false;
        usr2Map = null;
        dongleUploadData = null;
        dvbgwCaInfo = null;
        dongleType = 0;
        bleTotalConnectCount = 0;
        bleSuccessConnectCount = 0;
        bleMaxConnectTime = 0;
        bleMinConnectTime = 0;
        bleTotalConnectTime = 0;
        isUpgradingPartition = false;
        
        workHandler.removeCallbacksAndMessages(null);
        
        if(postStateUpdate)
			OttoUtils.postOnUiThread(new OttoDongleConnectState());
		Log.d(TAG, "closeUsbDevice end");
	}


	public  static boolean tryQuitSafely(HandlerThread thread) {
		if (Build.VERSION.SDK_INT >= 18)
			return thread.quitSafely();
		else
			return thread.quit();
	}
	
	public UsbDevice findUsbDevice(String... type){
		logd("findUsbDevice type="+Arrays.toString(type));
		if(type == null)
			return null;
		HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
		if(map == null) 
			return null;
		
		Iterator<UsbDevice> devs = map.values().iterator();
		List<String> tl = Arrays.asList(type);
		while (devs.hasNext()){
			UsbDevice dev = devs.next();
			String t = DongleUtils.getDeviceType(dev);
			if(t != null && tl.contains(t)){
				return dev;
			}
		}
		return null;
	}

	public UsbDevice getUsbDevice(int deviceid, int vid, int pid){
		logd("getUsbDevice in did="+deviceid + ""+vid+" pid="+pid);
		HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
		if(map == null)
			return null;
		Iterator<UsbDevice> devs = map.values().iterator();
		while (devs.hasNext()){
			UsbDevice dev = devs.next();
			if((deviceid == 0 || dev.getDeviceId() == deviceid) && dev.getVendorId() == vid &&
					(pid == -1 || dev.getProductId() == pid)){
				logd("getUsbDevice find device " + dev);
				return dev;
			}
		}
		logd("can not find device for did="+deviceid + ""+vid+" pid="+pid);
		return null;
	}

	public void sendHid(final int reportid, final int modifyCode, final int hidCode){
		if(isOpened() && !isBusy()){
			workHandler.post(new Runnable() {
				@Override
				public void run() {
                    if(dongleProtoBaseVer == 0x30) {
                        sendHid(new byte[]{
                                (byte) (reportid & 0xff),
                                (byte) (modifyCode & 0xff),
                                (byte) (hidCode & 0xff),
                                (byte) ((hidCode >> 8) & 0xff)});
                    }else{
                        sendHid(new byte[]{});
                    }
				}
			});
		}
	}
        

	public boolean setMicRecordState(final boolean on){
		if(isOpened() && !isBusy()){
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean result = enableAudioRecord(on);
					logd("setMicRecordState enableAudioRecord on="+ on + ", result="+result );
				}
			});
			return true;
		}else{
			logd("setMicRecordState invalid state, on = " + on);
			return false;
		}
	}


    public boolean setRcMicEnabled(final boolean on) {
        return setRcMicEnabled(on, 0);
    }
    /**
     * 设置遥控器Mic是否开
     */
    public boolean setRcMicEnabled(final boolean on, int delay){
        if(isOpened() && !isBusy() && rcStatus != 0){
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int sample = on ? 2 : 0;
                    boolean result = enableMic(sample);
                    if(result)
                        lastRcMicState = on;
                    logd("setRcMicEnabled enableAudioRecord on="+ on + ", result="+result );
                }
            }, delay);
            return true;
        }else{
            if(isOpened() && rcStatus == 0){
                lastRcMicState = on;
                if(on){
                    logd("");
                    setWakeRC(true);
                }
            }

            logd("setRcMicEnabled failed isOpended = "+isOpened()+", rcStatus = "+rcStatus);
            return false;
        }
    }

    /**
     * 发红外码
     */
    public void sendIR(final String code){
        if(isOpened() && !isBusy()){
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendIrCode(code);
                }
            });
        }
    }


    public void setAppStatus(final int status) {
        if(status == -1) return;
        logd("setAppStatus from " + appStatus +""+status);
        appStatus = status;
        if(isOpened() && !isBusy()){
            workHandler.removeMessages(6);
            final Object mutex = new Object();
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean result = setAPPStatus(new byte[]{});
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                    logd("setAppStatus "+ status +", result=" + result);
                    if(!result){
                    	 Log.d(TAG, "try to reset appStatus");
                    	 workHandler.sendEmptyMessageDelayed(6, 3000);
                    }
                }
            });
            if(status == 0) { // reset app status to 0 must be sync
    			logd("sync set appStatus 0 start");
            	synchronized (mutex){
					try {
						mutex.wait(100);
					}catch (Exception e){}
				}
			logd("sync set appStatus 0 end");
            }
        }else{
            logd("setAppStatus skipped isOpen = " + isOpened() + ", busy = " + isBusy());
        }
    }


	public static class ImageInfo {
		public String partitionName;
		public String partitionVersion;
		public String datatype;
		public String filePath;
		public String signFilePath;
		public boolean isRom;
		public String release_id;
		public String baseline_version;
		public String pack_id;
		public int deviceType;
		public byte[] partfmt;
	}

	public interface UpgradeStateListener{

		/**
		 * 更新通知
		 * @param state -1失败 1成功
		 * @param percent 进度
		 */
		void onStateUpdate(int state, int percent, String tag);
	}


	public boolean upgradePartitions(final List<ImageInfo> partitions, final UpgradeStateListener listener){
		if(isOpened() && !isBusy() && partitions != null && !partitions.isEmpty()) {
			isUpgradingPartition = true;
			logd("upgrade partition post start");
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						doPartitionUpgrade(partitions, listener);
					} catch (Exception e) {
						Log.w(TAG, e);
                        if(listener != null)
						    listener.onStateUpdate(-1, 0, e.getLocalizedMessage());
					}finally {
						isUpgradingPartition = false;
						setAppStatus(appStatus);
					}
				}
			});
			return true;
		}
		return false;
	}

    public boolean isRecording(){
        return rcStatus == 1 && lastRcMicState;
    }


	public boolean isBusy(){
		return isUpgradingPartition || isAutoTestMode || audioOutputFd != -1;
	}

    public boolean isNoTestBusy(){
        return isUpgradingPartition || audioOutputFd != -1;
    }

    /**
     * 升级dvbgw
     */
    private void doDvbgwPartitionsUpgrade(List<ImageInfo> partitions, UpgradeStateListener listener){
        int ret = -1;
        logd("doDvbgwPartitionsUpgrade in");
        if(partitions == null || partitions.isEmpty()){
            if(listener != null)
                listener.onStateUpdate(-1, 0, "Rom not found!");
            return;
        }
        ImageInfo romInfo = null;
        int partnum =0;
        try {
            {   logd("partitions.size  "+partitions.size());   
                for (int i = 0; i < partitions.size(); i++) {
                    ImageInfo info = partitions.get(i);
                    logd("image  "+info.partitionName +" isrom "+info.isRom );
                    if (!info.isRom) {
                        partnum++;
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        IOUtils.streamCopy(new FileInputStream(info.filePath), bao);
                        byte[] data = bao.toByteArray();
                        logd("upgrade partition deviceType=" + info.deviceType + ", name=" + info.partitionName + ""
                                + info.partitionVersion + ", file=" + info.filePath + ", len=" + data.length);
                        info.partfmt = new byte[8];
                        System.arraycopy(data, 8, info.partfmt, 0, 8);
                        ret = upgradePartition(info.deviceType, info.partitionName, data, data.length, null);
                        if(ret != 0) {
                            if(listener != null)
                                listener.onStateUpdate(-1, 0, "");
                            return;
                        }
                        else 
                            Log.i(TAG, "upgrade partition result = " + ret);
                    } else {
                        if(romInfo != null){
                            if(listener != null)
                                listener.onStateUpdate(-1, 0, "");
                            return;
                        }
                        romInfo = partitions.get(i);
                    }
                }
            }
           
            //set upgrade versions
            if(partnum > 0 && !setUpgradeVerison(partitions.get(0).deviceType, partitions)) {
                if(listener != null)
                    listener.onStateUpdate(-1, 0, "更新版本号失败");
                return;
            }

            //upgrade rom
            if(romInfo != null) {

                String signatrue = null;
                if (romInfo.signFilePath != null) {
                    ByteArrayOutputStream baosig = new ByteArrayOutputStream();
                    IOUtils.streamCopy(new FileInputStream(romInfo.signFilePath), baosig);
                    signatrue = Base64.encodeToString(baosig.toByteArray(), Base64.NO_WRAP);
                }
                ret = upgradeRomImage(DEVICETYPE_DONGLE, romInfo.filePath, romInfo.partitionVersion, signatrue);
                if(ret != 0) {
                    if(listener != null)
                        listener.onStateUpdate(-1, 0, "");
                    return;
                }
            }
            
            if (listener != null && ret == 0){
            	listener.onStateUpdate(1, 0, null);
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
