/*
 * Reads a scale's weight from the manufacturer-specific advertising field, builds a packet from it
 * and posts it to the UI thread.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.BleXinHaiScalePacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XinhaiScale extends BleProtocolFactory.BaseBleProtocol {

	@Override
	public void onBleBroadcast(BleProtocolFactory.BleBroadcast bleBroadcast) {
		if (bleBroadcast.payload != null) {
			BleProtocolFactory.AdvData advData = bleBroadcast.getAdvData(0xFF);
			if (advData != null) {
				// The payload is copied one byte in, leaving a zero at index 0 so the packet
				// parser sees it from offset 1.
				byte[] data = new byte[advData.data.length + 1];
				System.arraycopy(advData.data, 0, data, 1, advData.data.length);
				final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
				bb.order(ByteOrder.BIG_ENDIAN);
				final BleXinHaiScalePacket packet = new BleXinHaiScalePacket(data, data.length, bleBroadcast.deviceType, bb);
				// Zero weight is treated as no reading and is not posted.
				if (packet.weight == 0) {
					Log.d(TAG, "drop invalid data");
					return;
				}
				packet.weightKg = packet.getWeightKg();
				this.data.data = packet;
				OttoUtils.postOnUiThread(this.data);
			}
		}
	}
}
