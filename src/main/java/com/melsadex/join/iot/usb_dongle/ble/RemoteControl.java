/*
 * Forwards remote-control advertisements. When a broadcast of type 3 has a payload, the bytes of
 * its advertising record of type 0xFF are stored in the one reused RCData object, bound to
 * data.data, and posted. Other broadcasts only get the inherited handling.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

/**
 * 遥控器
 */

public class RemoteControl extends BleProtocolFactory.BaseBleProtocol {

    public static class RCData{
        byte[] avdData;
    }
    protected RCData mData;

    public RemoteControl(){
        mData = new RCData();
    }


    @Override
    public void init(DongleProtocol dongleProtocol, DongleProtocol.BTDeviceState deviceState) {
        super.init(dongleProtocol, deviceState);
    }

    @Override
    public void onBleBroadcast(BleProtocolFactory.BleBroadcast broadcast) {
        super.onBleBroadcast(broadcast);
        if(broadcast.payload != null && broadcast.broadcastType == 3) {
            BleProtocolFactory.AdvData vdata = broadcast.getAdvData(0xFF);
            if(vdata != null){
                mData.avdData = vdata.data;
                data.data = mData;
                OttoUtils.postOnUiThread(data);
            }
            return;
        }
    }

}
